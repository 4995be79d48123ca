/*
 * Keeps up to four account profiles, each a SIP account plus an XMPP account with codec choices,
 * and swaps them in and out of the live Linphone and XMPP preferences. A small preferences file
 * holds the current profile id, and one preferences file per slot holds that profile's stored
 * copy. Switching saves the live state into the current slot, records the new id, then clears the
 * live state and loads the new slot, so the helper's three steps must keep that order. When the UI
 * is running, the swap is tied to a core restart and runs from the restart listener's pre-down
 * callback.
 */
package org.bralalio;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.bralalio.xmpp.DAO.XMPPDatabaseProvider;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.PayloadType;

/**
 * Process-wide singleton; every public operation is synchronized on it, so a save-then-load swap
 * is not interleaved with another caller's reads.
 */
public class ProfileManager {

    /**
     * Created lazily by the first getInstance call; later calls reuse it and ignore their context
     * argument.
     */
    private static ProfileManager instance;
    /**
     * The context from the first getInstance call, kept for preference files and for the
     * ProfileInfo display strings.
     */
    private Context mContext;

    /**
     * Profile ids run from 0 to MAX_PROFILES - 1 and double as indexes into mProfileList and as
     * the key the XMPP database rows are grouped by.
     */
    public static final int MAX_PROFILES = 4;

    /**
     * Name of the preferences file holding only the current profile id; a missing id reads as
     * profile 0.
     */
    private static final String PROFILE_MANAGEMENT = "profile_management";
    private static final String PROFILE_MANAGEMENT_CURRENT_PROFILE = "profile_management_current_profile";

    /**
     * Base name of the per-slot files; slot i is stored in this name with i appended, giving four
     * files for ids 0 to 3.
     */
    private static final String PROFILE_PREFERENCES = "profile_preferences";
    /**
     * Flag written by saveProfileSettings; a slot counts as occupied when this or the XMPP flag is
     * true.
     */
    private static final String HAS_SIP_ACCOUNT = "has_sip_account";
    private static final String SIP_USER_NAME = "sip_user_name";
    private static final String SIP_DISPLAY_NAME = "sip_display_name";
    private static final String SIP_USER_ID = "sip_user_id";
    private static final String SIP_PASSWORD = "sip_password";
    private static final String SIP_HA1 = "sip_ha1";
    private static final String SIP_DOMAIN = "sip_domain";
    private static final String SIP_TRANSPORT = "sip_transport";
    private static final String SIP_PROXY = "sip_proxy";
    private static final String SIP_OUTBOUND_PROXY = "sip_outbound_proxy";
    private static final String SIP_EXPIRE = "sip_expire";
    private static final String SIP_PREFIX = "sip_prefix";
    private static final String SIP_AVPF = "sip_avpf";
    private static final String SIP_AVPF_INTERVAL = "sip_avpf_interval";
    private static final String SIP_VOICEMAIL_URI = "sip_voicemail_uri";
    private static final String SIP_DISABLE = "sip_disable";
    private static final String XMPP_G729 = "xmpp_g729";
    private static final String XMPP_H264 = "xmpp_h264";

    private static final String HAS_XMPP_ACCOUNT = "has_xmpp_account";
    private static final String XMPP_USER_ID = "xmpp_user_id";
    private static final String XMPP_PASSWORD = "xmpp_password";
    private static final String XMPP_DOMAIN = "xmpp_domain";
    private static final String XMPP_TLS = "xmpp_tls";
    private static final String XMPP_STATUS = "xmpp_status";
    private static final String XMPP_STATUS_MESSAGE = "xmpp_status_message";
    private static final String XMPP_FILE_SHARING = "xmpp_file_sharing";
    private static final String XMPP_GPS = "xmpp_gps";
    private static final String XMPP_PSTN_PREFIX = "xmpp_pstn_prefix";
    private static final String XMPP_PSTN_VIA_SIP_PREFIX = "xmpp_pstn_via_sip_prefix";
    private static final String XMPP_ENABLE = "xmpp_enable";

    /**
     * Per-codec key built from the payload MIME name, for example PCMU gives codec_PCMU_active.
     */
    private static final String CODEC_ACTIVE_FORMAT_STRING = "codec_%s_active";

    private SharedPreferences mProfileManagement;
    /**
     * One preferences file per profile slot, filled in slot order so that get(i) is profile i.
     */
    private List<SharedPreferences> mProfileList;
    private LinphonePreferences mLinphonePreferences;

    private XMPPSharedPreferences mXmppSharedPreferences;

    private ProfileManager() {

    }

    /**
     * Builds the instance and opens all preference files on first use; the null check is not
     * synchronized, so the first call should come from one thread.
     */
    public static ProfileManager getInstance(@NonNull Context context) {

        if (instance == null) {

            instance = new ProfileManager();
            instance.mContext = context;

            // preparing for profile management
            instance.mProfileManagement = context.getSharedPreferences(PROFILE_MANAGEMENT, Context.MODE_PRIVATE);

            // preparing for every profile
            instance.mProfileList = new ArrayList<>(MAX_PROFILES);
            for (int i = 0; i < MAX_PROFILES; i ++) {
                instance.mProfileList.add(context.getSharedPreferences(PROFILE_PREFERENCES + Integer.toString(i), Context.MODE_PRIVATE));
            }
            instance.mLinphonePreferences = LinphonePreferences.instance();
            instance.mXmppSharedPreferences = XMPPSharedPreferences.instance(context);
        }

        return instance;
    }

    /**
     * Reads the live account 0 username and live XMPP id rather than the stored slot, since the
     * live state may hold edits not yet saved into the slot.
     */
    public synchronized ProfileInfo getCurrentProfile() {
        int profileId = mProfileManagement.getInt(PROFILE_MANAGEMENT_CURRENT_PROFILE, 0);
        return new ProfileInfo(profileId, (mLinphonePreferences.getAccountCount() > 0) ? mLinphonePreferences.getAccountUsername(0) : "", (mXmppSharedPreferences.getAccountSize() > 0) ? mXmppSharedPreferences.getAccountID() :  "");
    }

    /**
     * Lists the current profile plus every other slot that has a SIP or XMPP account, in id order.
     * Empty slots are skipped unless current, so with current 0 and only slot 2 filled the list
     * holds ids 0 and 2.
     */
    public synchronized List<ProfileInfo> getProfileInfo() {
        int currentProfileId = mProfileManagement.getInt(PROFILE_MANAGEMENT_CURRENT_PROFILE, 0);
        List<ProfileInfo> profileInfoList = new ArrayList<>(MAX_PROFILES);

        for (int i = 0; i < MAX_PROFILES; i ++) {
            if (i == currentProfileId) {
                profileInfoList.add(getCurrentProfile());
            } else if (mProfileList.get(i).getBoolean(HAS_SIP_ACCOUNT, false) || mProfileList.get(i).getBoolean(HAS_XMPP_ACCOUNT, false)) {
                profileInfoList.add(new ProfileInfo(i, mProfileList.get(i).getString(SIP_USER_NAME, ""), mProfileList.get(i).getString(XMPP_USER_ID, "")));
            }
        }
        return profileInfoList;
    }

    /**
     * Picks the lowest-numbered slot that is not current and has neither account, then switches to
     * it with a restart; for example with current 0 and slot 1 empty it switches to 1. Returns
     * false when every other slot is occupied.
     */
    public synchronized boolean createNewProfile() {
        for (int i = 0; i < MAX_PROFILES; i ++) {
            if (i != mProfileManagement.getInt(PROFILE_MANAGEMENT_CURRENT_PROFILE, 0) && !mProfileList.get(i).getBoolean(HAS_SIP_ACCOUNT, false) && !mProfileList.get(i).getBoolean(HAS_XMPP_ACCOUNT, false)) {
                switchProfile(i, true);
                return true;
            }
        }
        return false;
    }

    public synchronized boolean switchProfile(final int selectedProfileId) {
        return switchProfile(selectedProfileId, true);
    }

    /**
     * Returns false and does nothing for an id outside 0..MAX_PROFILES-1. With save true and the
     * activity alive, the swap is bound to a core restart; otherwise it runs at once with no
     * restart.
     */
    private synchronized boolean switchProfile(final int selectedProfileId, boolean save) {
        if (selectedProfileId >= 0 && selectedProfileId < MAX_PROFILES) {
            if (save && LinphoneActivity.isInstanciated()) {
                // The SIP manager takes precedence; the XMPP restart listener is used only when no
                // SIP manager exists.
                if (LinphoneManager.isInstanciated()) {
                    // switch profile while the restarting core is about to go down
                    LinphoneManager.CoreRestartListener coreRestartListener = new LinphoneManager.CoreRestartListener() {
                        @Override
                        public void onCoreRestartBegin() {

                        }

                        @Override
                        public void onCorePreDown() {
                            // Runs the save, switch and load here so it happens while the core is
                            // going down, as the comment above states, before it comes back up.
                            switchProfileHelper(selectedProfileId);
                        }

                        @Override
                        public void onCoreRestartEnd() {
                            // Unregisters itself at restart end so the switch is not repeated on a
                            // later restart.
                            LinphoneManager.getInstance().removeCoreRestartListener(this);
                        }
                    };
                    LinphoneManager.getInstance().addCoreRestartListener(coreRestartListener);
                } else if (BralalioManager.isInstanciated()) {
                    BralalioManager.XMPPCoreRestartListener xmppCoreRestartListener = new BralalioManager.XMPPCoreRestartListener() {
                        @Override
                        public void onXMPPCoreRestartBegin() {

                        }

                        @Override
                        public void onXMPPCorePreDown() {
                            // Same deferral as the SIP branch, driven by the XMPP manager's
                            // restart callbacks.
                            switchProfileHelper(selectedProfileId);
                        }

                        @Override
                        public void onXMPPCoreRestartEnd() {
                            BralalioManager.getInstance().removeXMPPCoreRestartListener(this);
                        }
                    };
                    BralalioManager.getInstance().addXMPPCoreRestartListener(xmppCoreRestartListener);
                }
                // if no sip, xmpp or bralalio manager instance exists, directly switch profile
                else {
                    switchProfileHelper(selectedProfileId);
                }
                // Called after a listener is registered so its callbacks can see this restart; in
                // the branch without a manager the swap has already run.
                LinphoneActivity.instance().restartCores();
            } else {
                // Reached for save false, as in deleteProfile, or when no activity exists; the
                // swap is immediate and no restart is requested.
                switchProfileHelper(selectedProfileId);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Saves first so the outgoing profile keeps its live edits, then stores the new id so
     * loadProfileSettings reads the new slot. Swapping the first two steps would write the old
     * profile's state into the new slot.
     */
    private synchronized void switchProfileHelper(int selectedProfileId) {
        saveProfileSettings();
        mProfileManagement.edit().putInt(PROFILE_MANAGEMENT_CURRENT_PROFILE, selectedProfileId).apply();
        loadProfileSettings();
    }

    /**
     * Makes the doomed profile live without a restart, wipes its live state and data, then
     * restarts into a surviving profile.
     */
    public synchronized void deleteProfile(int selectedProfileId) {
        int originalProfileId = mProfileManagement.getInt(PROFILE_MANAGEMENT_CURRENT_PROFILE, 0);
        // After this call the current id equals selectedProfileId, which setDefaultSettings relies
        // on when deleting database rows.
        switchProfile(selectedProfileId,  false);
        // Passing true also removes the XMPP rosters, conferences and messages stored under the
        // profile's id.
        setDefaultSettings(true);

        // delete current profile if necessary
        if (originalProfileId == selectedProfileId) {
            // Writes the now-empty live state into the deleted slot, clearing both account flags
            // so the search below and later lists treat it as free.
            saveProfileSettings();
            // Switches to the lowest slot that still has an account; the deleted slot cannot match
            // because its flags were just cleared.
            for (int i = 0; i < MAX_PROFILES; i ++) {
                if (mProfileList.get(i).getBoolean(HAS_SIP_ACCOUNT, false) || mProfileList.get(i).getBoolean(HAS_XMPP_ACCOUNT, false)) {
                    switchProfile(i, true);
                    return;
                }
            }
            // With no accounts left in any slot, falls back to profile 0.
            switchProfile(0, true);
            return;
        }

        // return to current profile
        switchProfile(originalProfileId, true);
    }

    /**
     * Clears the live state to an empty profile: PSTN prefix, SIP account 0 and its extras, the
     * XMPP account and codec choices. isProfileBeingDeleted is false when only preparing to load
     * another profile, so stored XMPP data is kept.
     */
    private void setDefaultSettings(boolean isProfileBeingDeleted) {
        // clear sip
        mXmppSharedPreferences.setPstnPrefix("");
        // Only account index 0 is removed, matching the single SIP account a profile saves and
        // loads.
        if (mLinphonePreferences.getAccountCount() > 0) {
            mLinphonePreferences.deleteAccount(0);
            mXmppSharedPreferences.setG729Enabled(false);
            mXmppSharedPreferences.setH264Enabled(false);
            mXmppSharedPreferences.setPstnViaSipPrefix("");
        }

        // clear xmpp
        if (mXmppSharedPreferences.getAccountSize() > 0) {
            mXmppSharedPreferences.removeCurrentAccount();
            if (isProfileBeingDeleted) {
                // Deletes by the current profile id, which deleteProfile has already set to the
                // profile being removed.
                XMPPDatabaseProvider.getInstance().getXMPPRosterDAO().deleteAllRosters(mProfileManagement.getInt(PROFILE_MANAGEMENT_CURRENT_PROFILE, 0));
                XMPPDatabaseProvider.getInstance().getXMPPConferenceDAO().deleteAllConferences(mProfileManagement.getInt(PROFILE_MANAGEMENT_CURRENT_PROFILE, 0));
                XMPPDatabaseProvider.getInstance().getXMPPMessageDAO().deleteAllMessages(mProfileManagement.getInt(PROFILE_MANAGEMENT_CURRENT_PROFILE, 0));
            }
            // Disconnects only when the XMPP manager exists, since there is no connection to close
            // otherwise.
            if (BralalioManager.isInstanciated()) {
                BralalioManager.getInstance().tryToDisconnectXMPPServer();
            }
        }

        // clear codec default
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            // Each audio codec is set to its default: enabled for the names listed in
            // getDefaultCodecActiveState, disabled otherwise. A failure on one codec is logged and
            // the loop continues.
            for (final PayloadType pt : lc.getAudioCodecs()) {
                try {
                    lc.enablePayloadType(pt, getDefaultCodecActiveState(pt));
                } catch (LinphoneCoreException e) {
                    Log.e("setDefaultSettings", e.getMessage());
                }
            }

            for (final PayloadType pt : lc.getVideoCodecs()) {
                try {
                    lc.enablePayloadType(pt, getDefaultCodecActiveState(pt));
                } catch (LinphoneCoreException e) {
                    Log.e("setDefaultSettings", e.getMessage());
                }
            }
        }
    }

    /**
     * Loads the current slot into the live preferences; the caller must have already stored the
     * new current id. Clearing first means a profile without a SIP or XMPP account ends with none
     * live rather than inheriting the previous one.
     */
    private void loadProfileSettings() {
        setDefaultSettings(false);
        // Reads the id fresh from the management file, so it sees the id just written by
        // switchProfileHelper.
        SharedPreferences current = mProfileList.get(mProfileManagement.getInt(PROFILE_MANAGEMENT_CURRENT_PROFILE, 0));

        // set pstn prefix
        mXmppSharedPreferences.setPstnPrefix(current.getString(XMPP_PSTN_PREFIX, ""));

        // load sip settings
        if (current.getBoolean(HAS_SIP_ACCOUNT, false)) {
            try {
                // Builds SIP account 0 from the stored fields; the stored password is encrypted
                // and is decrypted here, matching encrypt in saveProfileSettings. Expiry defaults
                // to 3600 and the AVPF interval to 0 when absent.
                LinphonePreferences.AccountBuilder b = new LinphonePreferences.AccountBuilder(mContext, LinphoneManager.getLc())
                        .setUsername(current.getString(SIP_USER_NAME, ""))
                        .setUserId(current.getString(SIP_USER_ID, null))
                        .setDomain(current.getString(SIP_DOMAIN, ""))
                        .setDisplayName(current.getString(SIP_DISPLAY_NAME, ""))
                        .setPassword(mXmppSharedPreferences.decrypt(current.getString(SIP_PASSWORD, null)))
                        .setProxy(current.getString(SIP_PROXY, ""))
                        .setTransport(LinphoneAddress.TransportType.fromString(current.getString(SIP_TRANSPORT, "")))
                        .setOutboundProxyEnabled(current.getBoolean(SIP_OUTBOUND_PROXY, false))
                        .setExpires(current.getString(SIP_EXPIRE, "3600"))
                        .setAvpfEnabled(current.getBoolean(SIP_AVPF, false))
                        .setAvpfRRInterval(Integer.parseInt(current.getString(SIP_AVPF_INTERVAL, "0")))
                        .setQualityReportingCollector(null)
                        .setQualityReportingEnabled(true)
                        .setQualityReportingInterval(180)
                        .setRealm(null)
                        .setNoDefault(false);

                // On a LinphoneCoreException the codec and prefix extras below are skipped, but
                // the prefix, voicemail and enable settings after the catch still run.
                b.saveNewAccount();

                mXmppSharedPreferences.setG729Enabled(current.getBoolean(XMPP_G729, false));
                mXmppSharedPreferences.setH264Enabled(current.getBoolean(XMPP_H264, false));
                mXmppSharedPreferences.setPstnViaSipPrefix(current.getString(XMPP_PSTN_VIA_SIP_PREFIX, ""));
            } catch (LinphoneCoreException e) {
                Log.e("loadProfileSettings", e.getMessage());
            }
            mLinphonePreferences.setPrefix(0, current.getString(SIP_PREFIX, ""));
            mLinphonePreferences.setVoiceMailUri(current.getString(SIP_VOICEMAIL_URI, "8500"));
            // Stored as a disable flag that defaults to true, so a slot missing the key loads with
            // the account disabled.
            mLinphonePreferences.setAccountEnabled(0, !current.getBoolean(SIP_DISABLE, true));
        }

        // load xmpp settings
        if (current.getBoolean(HAS_XMPP_ACCOUNT, false)) {
            // The XMPP password is stored and restored as written, without the encrypt and decrypt
            // used for SIP.
            mXmppSharedPreferences.saveNewAccount(current.getString(XMPP_USER_ID, ""), current.getString(XMPP_PASSWORD, ""), current.getString(XMPP_DOMAIN, ""));
            mXmppSharedPreferences.setTLSEnabled(current.getBoolean(XMPP_TLS, false));
            mXmppSharedPreferences.setPresenceStatus(current.getString(XMPP_STATUS, ""));
            mXmppSharedPreferences.setPresenceStatusMessage(current.getString(XMPP_STATUS_MESSAGE, ""));
            mXmppSharedPreferences.setXMPPFileSharingEnabled(current.getBoolean(XMPP_FILE_SHARING, false));
            mXmppSharedPreferences.setGPSLocationEnabled(current.getBoolean(XMPP_GPS, false));
            // Defaults to enabled when the key is missing, unlike the SIP disable flag.
            mXmppSharedPreferences.setXMPPEnabled(current.getBoolean(XMPP_ENABLE, true));
        }

        // load codec settings
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            // audio codec
            for (final PayloadType pt : lc.getAudioCodecs()) {
                try {
                    // Uses the slot's stored choice for this codec, or the built-in default when
                    // the slot never saved it, for example on a newly created profile.
                    lc.enablePayloadType(pt, current.getBoolean(String.format(CODEC_ACTIVE_FORMAT_STRING, pt.getMime()), getDefaultCodecActiveState(pt)));
                } catch (LinphoneCoreException e) {
                    Log.e("loadProfileSettings", e.getMessage());
                }
            }

            // video codec
            for (final PayloadType pt : lc.getVideoCodecs()) {
                try {
                    lc.enablePayloadType(pt, current.getBoolean(String.format(CODEC_ACTIVE_FORMAT_STRING, pt.getMime()), getDefaultCodecActiveState(pt)));
                } catch (LinphoneCoreException e) {
                    Log.e("loadProfileSettings", e.getMessage());
                }
            }
        }
    }

    // examine by codec_name, only following cases are reckoned as true
    private boolean getDefaultCodecActiveState(PayloadType payloadType) {
        return payloadType.getMime().equals("PCMU") || payloadType.getMime().equals("PCMA") || payloadType.getMime().equals("GSM") ||
            payloadType.getMime().equals("VP8") || payloadType.getMime().equals("MP4V-ES");
    }

    /**
     * Copies the live state into the current slot in one editor and one apply, so the slot is
     * replaced as a whole. Without an account, each field is written as null or false, and a null
     * string removes the key.
     */
    private void saveProfileSettings() {
        SharedPreferences.Editor editor;
        SharedPreferences current = mProfileList.get(mProfileManagement.getInt(PROFILE_MANAGEMENT_CURRENT_PROFILE, 0));
        editor = current.edit();

        // save pstn prefix
        editor.putString(XMPP_PSTN_PREFIX, mXmppSharedPreferences.getPstnPrefix());

        // save sip settings only when there's valid sip account
        if (mLinphonePreferences.getAccountCount() > 0) {
            editor.putBoolean(HAS_SIP_ACCOUNT, true);
            editor.putString(SIP_USER_NAME, mLinphonePreferences.getAccountUsername(0));
            editor.putString(SIP_USER_ID, mLinphonePreferences.getAccountUserId(0));
            // Saves the shadow copy of the SIP password in encrypted form; loadProfileSettings
            // decrypts it back.
            editor.putString(SIP_PASSWORD, mXmppSharedPreferences.encrypt(mXmppSharedPreferences.getSipShadowPassword()));
            editor.putString(SIP_DOMAIN, mLinphonePreferences.getAccountDomain(0));
            editor.putString(SIP_DISPLAY_NAME, mLinphonePreferences.getAccountDisplayName(0));
            editor.putString(SIP_TRANSPORT, mLinphonePreferences.getAccountTransport(0).toString());
            editor.putString(SIP_PROXY, mLinphonePreferences.getAccountProxy(0));
            editor.putBoolean(SIP_OUTBOUND_PROXY, mLinphonePreferences.isAccountOutboundProxySet(0));
            editor.putString(SIP_EXPIRE, mLinphonePreferences.getExpires(0));
            editor.putString(SIP_PREFIX, mLinphonePreferences.getPrefix(0));
            editor.putBoolean(SIP_AVPF, mLinphonePreferences.avpfEnabled(0));
            editor.putString(SIP_AVPF_INTERVAL, mLinphonePreferences.getAvpfRRInterval(0));
            editor.putString(SIP_VOICEMAIL_URI, mLinphonePreferences.getVoiceMailUri());
            // Stored inverted as a disable flag to pair with the load side's default of true.
            editor.putBoolean(SIP_DISABLE, !mLinphonePreferences.isAccountEnabled(0));
            editor.putBoolean(XMPP_G729, mXmppSharedPreferences.isG729Enabled());
            editor.putBoolean(XMPP_H264, mXmppSharedPreferences.isH264Enabled());
            editor.putString(XMPP_PSTN_VIA_SIP_PREFIX, mXmppSharedPreferences.getPstnViaSipPrefix());
        } else {
            editor.putBoolean(HAS_SIP_ACCOUNT, false);
            // Clearing these keys makes a later load fall back to its defaults, and the false flag
            // keeps the slot out of the occupied checks.
            editor.putString(SIP_USER_NAME, null);
            editor.putString(SIP_USER_ID, null);
            editor.putString(SIP_PASSWORD, null);
            editor.putString(SIP_HA1, null);
            editor.putString(SIP_DOMAIN, null);
            editor.putString(SIP_DISPLAY_NAME, null);
            editor.putString(SIP_TRANSPORT, null);
            editor.putString(SIP_PROXY, null);
            editor.putBoolean(SIP_OUTBOUND_PROXY, false);
            editor.putString(SIP_EXPIRE, null);
            editor.putString(SIP_PREFIX, null);
            editor.putBoolean(SIP_AVPF, false);
            editor.putString(SIP_AVPF_INTERVAL, null);
            editor.putString(SIP_VOICEMAIL_URI, null);
            editor.putBoolean(SIP_DISABLE, true);
            editor.putBoolean(XMPP_G729, false);
            editor.putBoolean(XMPP_H264, false);
        }

        // save xmpp settings only when there's valid xmpp account
        if (mXmppSharedPreferences.getAccountSize() > 0) {
            // XMPP data is saved only when a live XMPP account exists, mirroring the SIP branch.
            editor.putBoolean(HAS_XMPP_ACCOUNT, true);
            editor.putString(XMPP_USER_ID, mXmppSharedPreferences.getAccountID());
            editor.putString(XMPP_PASSWORD, mXmppSharedPreferences.getAccountPW());
            editor.putString(XMPP_DOMAIN, mXmppSharedPreferences.getAccountDomain());
            editor.putBoolean(XMPP_TLS, mXmppSharedPreferences.isTLSEnabled());
            editor.putString(XMPP_STATUS, mXmppSharedPreferences.getPresenceStatus());
            editor.putString(XMPP_STATUS_MESSAGE, mXmppSharedPreferences.getPresenceStatusMessage());
            editor.putBoolean(XMPP_FILE_SHARING, mXmppSharedPreferences.isXMPPFileSharingEnabled());
            editor.putBoolean(XMPP_GPS, mXmppSharedPreferences.isGPSLocationEnabled());
            editor.putBoolean(XMPP_ENABLE, mXmppSharedPreferences.isXMPPEnabled());
        } else {
            editor.putBoolean(HAS_XMPP_ACCOUNT, false);
            editor.putString(XMPP_USER_ID, null);
            editor.putString(XMPP_PASSWORD, null);
            editor.putString(XMPP_DOMAIN, null);
            editor.putBoolean(XMPP_TLS, false);
            editor.putString(XMPP_STATUS, null);
            editor.putString(XMPP_STATUS_MESSAGE, null);
            editor.putBoolean(XMPP_FILE_SHARING, false);
            editor.putBoolean(XMPP_GPS, false);
            editor.putBoolean(XMPP_ENABLE, false);
        }

        // save codec settings
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            // audio codec
            for (final PayloadType pt : lc.getAudioCodecs()) {
                // Records each codec's live state under its MIME key, for example
                // codec_VP8_active.
                editor.putBoolean(String.format(CODEC_ACTIVE_FORMAT_STRING, pt.getMime()), lc.isPayloadTypeEnabled(pt));
            }

            // video codec
            for (final PayloadType pt : lc.getVideoCodecs()) {
                editor.putBoolean(String.format(CODEC_ACTIVE_FORMAT_STRING, pt.getMime()), lc.isPayloadTypeEnabled(pt));
            }
        }

        // apply writes asynchronously, but later reads through the same preferences object see the
        // new values at once, which the switch steps rely on.
        editor.apply();
    }

    // regarded as struct
    public class ProfileInfo {
        public final int profileId;
        public final String profileDisplayString;

        /**
         * Joins the SIP and XMPP names with a separator, for example s1 and x1 give "s1 | x1", s1
         * alone gives "s1", and both empty give the profile_no_account string.
         */
        ProfileInfo(int profileId, String sipName, String xmppName) {
            this.profileId = profileId;
            StringBuilder builder = new StringBuilder(sipName);
            if (!xmppName.isEmpty()) {
                if (builder.length() > 0) {
                    builder.append(" | ");
                }
                builder.append(xmppName);
            }
            if (builder.length() == 0) {
                builder.append(mContext.getString(R.string.profile_no_account));
            }
            this.profileDisplayString = builder.toString();
        }
    }
}
