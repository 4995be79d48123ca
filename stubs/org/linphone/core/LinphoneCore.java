// Stand-in for the unavailable VoIP engine, written from the app's calls: in memory, no media.
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The engine, all in memory: SIP accounts (proxy configs and auth infos) with their registration
 * state, codecs, calls with their states, a conference, mute and speaker flags, and the call logs.
 * Accounts and codec flags are saved in the core's LpConfig file. Registration never leaves the
 * device: a config with register enabled goes RegistrationProgress, then RegistrationOk. Calls carry
 * no media. Every state change is told to the listeners at once, on the calling thread.
 *
 * The far end of a call is played with farEndCallsIn, farEndAnswers and farEndHangsUp.
 */
public class LinphoneCore {

    /** Registration state of a proxy config. */
    public enum RegistrationState {
        /**
         * Only four states exist in this stub; liblinphone also has RegistrationFailed, which
         * cannot arise here because every registration in this stub succeeds.
         */
        RegistrationNone,
        RegistrationProgress,
        RegistrationOk,
        RegistrationCleared
    }

    private final LpConfig mConfig;
    private final List<LinphoneCoreListener> mListeners = new CopyOnWriteArrayList<>();
    private final List<LinphoneProxyConfig> mProxyConfigs = new CopyOnWriteArrayList<>();
    private LinphoneProxyConfig mDefaultProxyConfig;
    private final List<LinphoneAuthInfo> mAuthInfos = new CopyOnWriteArrayList<>();
    private final List<PayloadType> mAudioCodecs = new ArrayList<>();
    private final List<PayloadType> mVideoCodecs = new ArrayList<>();
    private final List<LinphoneCall> mCalls = new CopyOnWriteArrayList<>();
    private final List<LinphoneCallLog> mCallLogs = new CopyOnWriteArrayList<>();
    private boolean mInConference;
    private boolean mMicMuted;
    private boolean mSpeakerEnabled;

    /** Made by LinphoneCoreFactory.createLinphoneCore. */
    LinphoneCore(LinphoneCoreListener listener, LpConfig config) {
        mConfig = config;
        if (listener != null) {
            mListeners.add(listener);
        }
        mAudioCodecs.add(new PayloadType("opus", 48000, true));
        mAudioCodecs.add(new PayloadType("speex", 16000, true));
        mAudioCodecs.add(new PayloadType("speex", 8000, true));
        mAudioCodecs.add(new PayloadType("PCMU", 8000, true));
        mAudioCodecs.add(new PayloadType("PCMA", 8000, true));
        mAudioCodecs.add(new PayloadType("GSM", 8000, true));
        mAudioCodecs.add(new PayloadType("G722", 8000, true));
        mAudioCodecs.add(new PayloadType("G729", 8000, true));
        mVideoCodecs.add(new PayloadType("VP8", 90000, true));
        mVideoCodecs.add(new PayloadType("H264", 90000, true));
        mVideoCodecs.add(new PayloadType("MP4V-ES", 90000, true));
        loadState();
        for (LinphoneProxyConfig cfg : mProxyConfigs) {
            register(cfg);
        }
    }

    public LpConfig getConfig() {
        return mConfig;
    }

    public void addListener(LinphoneCoreListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(LinphoneCoreListener listener) {
        mListeners.remove(listener);
    }

    /** Ends every call, saves the accounts and codecs, and stops telling the listeners. */
    public void destroy() {
        terminateAllCalls();
        saveState();
        mListeners.clear();
    }

    // ---- accounts ---------------------------------------------------------------------------

    /** Takes the config, saves it, and registers it when its register flag is on. */
    public void addProxyConfig(LinphoneProxyConfig cfg) throws LinphoneCoreException {
        if (cfg == null || cfg.getIdentity() == null) {
            throw new LinphoneCoreException("proxy config without identity");
        }
        if (cfg.mCore != null && cfg.mCore != this) {
            throw new LinphoneCoreException("proxy config belongs to another core");
        }
        if (!mProxyConfigs.contains(cfg)) {
            mProxyConfigs.add(cfg);
        }
        cfg.mCore = this;
        saveState();
        register(cfg);
    }

    /** Unregisters the config (RegistrationCleared if it was registered) and forgets it. */
    public void removeProxyConfig(LinphoneProxyConfig cfg) {
        if (cfg == null || !mProxyConfigs.remove(cfg)) {
            return;
        }
        if (mDefaultProxyConfig == cfg) {
            mDefaultProxyConfig = null;
        }
        cfg.mCore = null;
        saveState();
        unregister(cfg);
    }

    public LinphoneProxyConfig[] getProxyConfigList() {
        return mProxyConfigs.toArray(new LinphoneProxyConfig[0]);
    }

    /** The config used for outgoing calls, or null; only one the core holds (or null) is taken. */
    public void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
        if (cfg != null && !mProxyConfigs.contains(cfg)) {
            return;
        }
        mDefaultProxyConfig = cfg;
        saveState();
    }

    public LinphoneProxyConfig getDefaultProxyConfig() {
        return mDefaultProxyConfig;
    }

    /** Registers again every config whose register flag is on. */
    public void refreshRegisters() {
        for (LinphoneProxyConfig cfg : mProxyConfigs) {
            if (cfg.registerEnabled()) {
                register(cfg);
            }
        }
    }

    void proxyConfigChanged(LinphoneProxyConfig cfg) {
        if (!mProxyConfigs.contains(cfg)) {
            return;
        }
        saveState();
        if (cfg.registerEnabled()) {
            register(cfg);
        } else {
            unregister(cfg);
        }
    }

    private void register(LinphoneProxyConfig cfg) {
        if (!cfg.registerEnabled()) {
            return;
        }
        // Both states are set back to back and no registrar is contacted, so a listener sees
        // RegistrationOk before register returns; liblinphone reports Ok, or a failure, only once
        // the server has answered.
        setRegistrationState(cfg, RegistrationState.RegistrationProgress, "Registration in progress");
        setRegistrationState(cfg, RegistrationState.RegistrationOk, "Registration successful");
    }

    private void unregister(LinphoneProxyConfig cfg) {
        RegistrationState s = cfg.getState();
        if (s == RegistrationState.RegistrationOk || s == RegistrationState.RegistrationProgress) {
            setRegistrationState(cfg, RegistrationState.RegistrationCleared, "Unregistration done");
        }
    }

    private void setRegistrationState(LinphoneProxyConfig cfg, RegistrationState state, String message) {
        cfg.setState(state);
        for (LinphoneCoreListener l : mListeners) {
            l.registrationState(this, cfg, state, message);
        }
    }

    /** Keeps the credentials (replacing any with the same username and domain) and saves them. */
    public void addAuthInfo(LinphoneAuthInfo info) {
        if (info == null) {
            return;
        }
        LinphoneAuthInfo old = findAuthInfo(info.getUsername(), null, info.getDomain());
        if (old != null && same(old.getDomain(), info.getDomain())) {
            mAuthInfos.remove(old);
        }
        mAuthInfos.add(info);
        saveState();
    }

    public void removeAuthInfo(LinphoneAuthInfo info) {
        if (mAuthInfos.remove(info)) {
            saveState();
        }
    }

    /** The first credentials for that username whose realm and domain match (a null argument matches any). */
    public LinphoneAuthInfo findAuthInfo(String username, String realm, String domain) {
        for (LinphoneAuthInfo info : mAuthInfos) {
            if (same(info.getUsername(), username)
                    && (realm == null || same(info.getRealm(), realm))
                    && (domain == null || same(info.getDomain(), domain))) {
                return info;
            }
        }
        return null;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    // ---- codecs -----------------------------------------------------------------------------

    public PayloadType[] getAudioCodecs() {
        return mAudioCodecs.toArray(new PayloadType[0]);
    }

    public PayloadType[] getVideoCodecs() {
        return mVideoCodecs.toArray(new PayloadType[0]);
    }

    public void enablePayloadType(PayloadType pt, boolean enable) throws LinphoneCoreException {
        if (!mAudioCodecs.contains(pt) && !mVideoCodecs.contains(pt)) {
            throw new LinphoneCoreException("unknown payload type: " + pt);
        }
        pt.setEnabled(enable);
        saveState();
    }

    public boolean isPayloadTypeEnabled(PayloadType pt) {
        return pt != null && pt.isEnabled();
    }

    // ---- calls ------------------------------------------------------------------------------

    /** A copy of the call's params, or fresh params (no video, normal bandwidth) for a null call. */
    public LinphoneCallParams createCallParams(LinphoneCall call) {
        // For a null call liblinphone fills the params from the core's own settings, such as its
        // video policy; this stub always hands out video off and normal bandwidth, whatever the
        // core holds.
        return call == null ? new LinphoneCallParams() : call.getCurrentParamsCopy();
    }

    /**
     * Makes an address from what the user typed: a full SIP address is read as it is; a bare
     * number or name gets the default proxy config's domain.
     */
    public LinphoneAddress interpretUrl(String url) throws LinphoneCoreException {
        if (url == null || url.trim().isEmpty()) {
            throw new LinphoneCoreException("empty address");
        }
        String s = url.trim();
        if (s.contains("@") || s.toLowerCase().startsWith("sip:") || s.toLowerCase().startsWith("sips:")) {
            return LinphoneAddress.parse(s);
        }
        if (s.matches(".*\\s.*")) {
            throw new LinphoneCoreException("not a SIP user: " + url);
        }
        String domain = mDefaultProxyConfig == null ? null : mDefaultProxyConfig.getDomain();
        if (domain == null) {
            throw new LinphoneCoreException("no default proxy config to complete " + url);
        }
        // The config's dial prefix is not applied here, although it is loaded and saved;
        // liblinphone can rewrite a phone number with the default proxy config's dial prefix
        // before completing it.
        return new LinphoneAddress(s, domain, null);
    }

    public LinphoneCall invite(String destination) throws LinphoneCoreException {
        return inviteAddressWithParams(interpretUrl(destination), null);
    }

    public LinphoneCall invite(LinphoneAddress to) throws LinphoneCoreException {
        return inviteAddressWithParams(to, null);
    }

    /**
     * Starts an outgoing call: other running calls are paused, then the new call goes
     * OutgoingInit, OutgoingProgress, OutgoingRinging.
     */
    public LinphoneCall inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params) throws LinphoneCoreException {
        if (to == null) {
            throw new LinphoneCoreException("no address to call");
        }
        pauseOthers(null);
        LinphoneCallLog log = new LinphoneCallLog(UUID.randomUUID().toString(), CallDirection.Outgoing,
                localAddress(), to, System.currentTimeMillis());
        LinphoneCall call = new LinphoneCall(CallDirection.Outgoing, to, log,
                params == null ? new LinphoneCallParams() : params.copy(), LinphoneCall.State.OutgoingInit);
        mCalls.add(call);
        tell(call, LinphoneCall.State.OutgoingInit, "Starting outgoing call");
        // The three outgoing states follow one another before invite returns; in liblinphone
        // OutgoingProgress and OutgoingRinging come only as the remote side's SIP replies arrive,
        // so a real call may stop at either or fail.
        setCallState(call, LinphoneCall.State.OutgoingProgress, "Outgoing call in progress");
        setCallState(call, LinphoneCall.State.OutgoingRinging, "Remote ringing");
        return call;
    }

    /** Answers a ringing incoming call: other running calls are paused, then Connected, StreamsRunning. */
    public void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException {
        if (call == null || !mCalls.contains(call) || call.getState() != LinphoneCall.State.IncomingReceived) {
            throw new LinphoneCoreException("no ringing incoming call to accept");
        }
        pauseOthers(call);
        if (params != null) {
            call.setParams(params);
        }
        connect(call);
    }

    /** Takes new params for the call (null keeps the current ones). */
    public void updateCall(LinphoneCall call, LinphoneCallParams params) {
        if (call != null && params != null && mCalls.contains(call)) {
            call.setParams(params);
        }
    }

    /**
     * Ends the call here: CallEnd, then Released. The log says Declined for a refused incoming
     * call, Aborted for an outgoing call not yet answered, Success otherwise.
     */
    public void terminateCall(LinphoneCall call) {
        if (call == null || !mCalls.contains(call)) {
            return;
        }
        LinphoneCallLog.CallStatus status;
        if (call.getState() == LinphoneCall.State.IncomingReceived) {
            status = LinphoneCallLog.CallStatus.Declined;
        } else if (call.mConnectedAt == 0) {
            status = LinphoneCallLog.CallStatus.Aborted;
        } else {
            status = LinphoneCallLog.CallStatus.Success;
        }
        end(call, status, "Call terminated");
    }

    public void terminateAllCalls() {
        for (LinphoneCall call : mCalls) {
            terminateCall(call);
        }
    }

    /** Puts a running call on hold: Pausing, then Paused. */
    public void pauseCall(LinphoneCall call) {
        if (call != null && mCalls.contains(call) && call.getState() == LinphoneCall.State.StreamsRunning) {
            setCallState(call, LinphoneCall.State.Pausing, "Pausing call");
            setCallState(call, LinphoneCall.State.Paused, "Call paused");
        }
    }

    public void pauseAllCalls() {
        for (LinphoneCall call : mCalls) {
            pauseCall(call);
        }
    }

    /** Takes a call off hold (other running calls are paused): Resuming, then StreamsRunning. */
    public void resumeCall(LinphoneCall call) {
        if (call != null && mCalls.contains(call) && call.getState() == LinphoneCall.State.Paused) {
            pauseOthers(call);
            resume(call);
        }
    }

    private void resume(LinphoneCall call) {
        setCallState(call, LinphoneCall.State.Resuming, "Resuming call");
        setCallState(call, LinphoneCall.State.StreamsRunning, "Streams running");
    }

    /** Pauses every running call outside the conference, except the given one. */
    private void pauseOthers(LinphoneCall except) {
        for (LinphoneCall c : mCalls) {
            if (c != except && !c.mInConference) {
                pauseCall(c);
            }
        }
    }

    /** The call that is being set up or running outside the conference, or null. */
    public LinphoneCall getCurrentCall() {
        for (LinphoneCall c : mCalls) {
            if (c.mInConference) {
                continue;
            }
            switch (c.getState()) {
                case OutgoingInit:
                case OutgoingProgress:
                case OutgoingRinging:
                case Connected:
                case StreamsRunning:
                case Resuming:
                    return c;
                default:
                    break;
            }
        }
        return null;
    }

    /** The calls not yet ended, oldest first. */
    public LinphoneCall[] getCalls() {
        return mCalls.toArray(new LinphoneCall[0]);
    }

    public int getCallsNb() {
        return mCalls.size();
    }

    public boolean isIncall() {
        return !mCalls.isEmpty();
    }

    private void connect(LinphoneCall call) {
        call.mConnectedAt = System.currentTimeMillis();
        setCallState(call, LinphoneCall.State.Connected, "Connected");
        setCallState(call, LinphoneCall.State.StreamsRunning, "Streams running");
    }

    private void end(LinphoneCall call, LinphoneCallLog.CallStatus status, String message) {
        call.mEndedAt = System.currentTimeMillis();
        if (call.mInConference) {
            leaveConferenceMembership(call);
        }
        mCalls.remove(call);
        call.getCallLog().finish(status, call.getDuration(), call.mWasConference);
        mCallLogs.add(0, call.getCallLog());
        setCallState(call, LinphoneCall.State.CallEnd, message);
        setCallState(call, LinphoneCall.State.Released, "Call released");
    }

    private void setCallState(LinphoneCall call, LinphoneCall.State state, String message) {
        call.setState(state);
        tell(call, state, message);
    }

    private void tell(LinphoneCall call, LinphoneCall.State state, String message) {
        // Listeners run inside whichever core method changed the state, so a listener that calls
        // back into the core nests within that call; liblinphone delivers most state callbacks
        // later, from its iterate() loop.
        for (LinphoneCoreListener l : mListeners) {
            l.callState(this, call, state, message);
        }
    }

    private LinphoneAddress localAddress() {
        if (mDefaultProxyConfig != null) {
            try {
                return LinphoneAddress.parse(mDefaultProxyConfig.getIdentity());
            } catch (LinphoneCoreException e) {
                // an unreadable identity: fall back to the anonymous address
            }
        }
        return new LinphoneAddress("anonymous", "anonymous.invalid", null);
    }

    // ---- conference -------------------------------------------------------------------------

    /** Puts an answered call into the conference (resuming it if held); this side joins too. */
    public void addToConference(LinphoneCall call) {
        if (call == null || !mCalls.contains(call) || call.mConnectedAt == 0 || call.mInConference) {
            return;
        }
        if (call.getState() == LinphoneCall.State.Paused) {
            resume(call);
        }
        call.mInConference = true;
        call.mWasConference = true;
        mInConference = true;
    }

    public void addAllToConference() {
        for (LinphoneCall call : mCalls) {
            addToConference(call);
        }
    }

    /** Takes the call out of the conference; the conference ends when its last call leaves. */
    public void removeFromConference(LinphoneCall call) {
        if (call != null && call.mInConference) {
            leaveConferenceMembership(call);
        }
    }

    private void leaveConferenceMembership(LinphoneCall call) {
        call.mInConference = false;
        for (LinphoneCall c : mCalls) {
            if (c.mInConference) {
                return;
            }
        }
        mInConference = false;
    }

    /** This side leaves the conference; the remote members stay in it. */
    public void leaveConference() {
        mInConference = false;
    }

    /** Whether this side is in the conference. */
    public boolean isInConference() {
        return mInConference;
    }

    /** The calls in the conference, plus one for this side while it is in it. */
    public int getConferenceSize() {
        int n = 0;
        for (LinphoneCall c : mCalls) {
            if (c.mInConference) {
                n++;
            }
        }
        return mInConference ? n + 1 : n;
    }

    // ---- audio flags and DTMF ---------------------------------------------------------------

    public void muteMic(boolean mute) {
        // Only the flag is stored and no audio is touched; in liblinphone muting stops the
        // microphone's sound from being sent on the calls.
        mMicMuted = mute;
    }

    public boolean isMicMuted() {
        return mMicMuted;
    }

    public void enableSpeaker(boolean enable) {
        // Only the flag is stored; liblinphone also switches the call's audio output to the
        // loudspeaker.
        mSpeakerEnabled = enable;
    }

    public boolean isSpeakerEnabled() {
        return mSpeakerEnabled;
    }

    /** Records the digit in the current call (see LinphoneCall.getSentDtmfs); no tone is made. */
    public void sendDtmf(char digit) {
        LinphoneCall call = getCurrentCall();
        if (call != null) {
            call.addDtmf(digit);
        }
    }

    /** Nothing plays, so nothing has to stop. */
    public void stopDtmf() {
    }

    // ---- call logs --------------------------------------------------------------------------

    /** The logs of ended calls, newest first. */
    public LinphoneCallLog[] getCallLogs() {
        return mCallLogs.toArray(new LinphoneCallLog[0]);
    }

    public void removeCallLog(LinphoneCallLog log) {
        mCallLogs.remove(log);
    }

    // ---- the far end, for tests and tries ----------------------------------------------------

    /** A remote party calls this side: a new call in IncomingReceived. */
    public LinphoneCall farEndCallsIn(String from) throws LinphoneCoreException {
        LinphoneAddress remote = interpretUrl(from);
        LinphoneCallLog log = new LinphoneCallLog(UUID.randomUUID().toString(), CallDirection.Incoming,
                remote, localAddress(), System.currentTimeMillis());
        LinphoneCall call = new LinphoneCall(CallDirection.Incoming, remote, log, new LinphoneCallParams(),
                LinphoneCall.State.IncomingReceived);
        mCalls.add(call);
        tell(call, LinphoneCall.State.IncomingReceived, "Incoming call");
        return call;
    }

    /** The remote party answers an outgoing call: Connected, then StreamsRunning. */
    public void farEndAnswers(LinphoneCall call) {
        if (call == null || !mCalls.contains(call) || call.getDirection() != CallDirection.Outgoing
                || call.mConnectedAt != 0) {
            throw new IllegalStateException("no outgoing call waiting for an answer");
        }
        connect(call);
    }

    /**
     * The remote party hangs up: CallEnd, then Released. The log says Missed for an incoming call
     * never answered, Declined for an outgoing call never answered, Success otherwise.
     */
    public void farEndHangsUp(LinphoneCall call) {
        if (call == null || !mCalls.contains(call)) {
            return;
        }
        LinphoneCallLog.CallStatus status;
        if (call.mConnectedAt != 0) {
            status = LinphoneCallLog.CallStatus.Success;
        } else if (call.getDirection() == CallDirection.Incoming) {
            status = LinphoneCallLog.CallStatus.Missed;
        } else {
            status = LinphoneCallLog.CallStatus.Declined;
        }
        end(call, status, "Call ended by the remote party");
    }

    // ---- saving to the config file ----------------------------------------------------------

    private void loadState() {
        for (int i = 0; mConfig.hasSection("proxy_" + i); i++) {
            String s = "proxy_" + i;
            LinphoneProxyConfig cfg = new LinphoneProxyConfig();
            try {
                cfg.setIdentity(mConfig.getString(s, "identity", null));
                cfg.setProxy(mConfig.getString(s, "proxy", null));
            } catch (LinphoneCoreException e) {
                continue;
            }
            cfg.setRoute(mConfig.getString(s, "route", null));
            cfg.setExpires(mConfig.getInt(s, "expires", 3600));
            cfg.enableRegister(mConfig.getBool(s, "register", false));
            cfg.setDialPrefix(mConfig.getString(s, "dial_prefix", null));
            cfg.enableAvpf(mConfig.getBool(s, "avpf", false));
            cfg.setAvpfRRInterval(mConfig.getInt(s, "avpf_rr_interval", 0));
            cfg.setRealm(mConfig.getString(s, "realm", null));
            cfg.mCore = this;
            mProxyConfigs.add(cfg);
        }
        int def = mConfig.getInt("sip", "default_proxy", -1);
        if (def >= 0 && def < mProxyConfigs.size()) {
            mDefaultProxyConfig = mProxyConfigs.get(def);
        }
        for (int i = 0; mConfig.hasSection("auth_info_" + i); i++) {
            String s = "auth_info_" + i;
            mAuthInfos.add(new LinphoneAuthInfo(mConfig.getString(s, "username", null),
                    mConfig.getString(s, "userid", null), mConfig.getString(s, "password", null),
                    mConfig.getString(s, "ha1", null), mConfig.getString(s, "realm", null),
                    mConfig.getString(s, "domain", null)));
        }
        for (PayloadType pt : mAudioCodecs) {
            pt.setEnabled(mConfig.getBool("audio_codecs", pt.toString(), pt.isEnabled()));
        }
        for (PayloadType pt : mVideoCodecs) {
            pt.setEnabled(mConfig.getBool("video_codecs", pt.toString(), pt.isEnabled()));
        }
    }

    private void saveState() {
        for (int i = 0; mConfig.hasSection("proxy_" + i); i++) {
            mConfig.cleanSection("proxy_" + i);
        }
        for (int i = 0; i < mProxyConfigs.size(); i++) {
            LinphoneProxyConfig cfg = mProxyConfigs.get(i);
            String s = "proxy_" + i;
            mConfig.setString(s, "identity", cfg.getIdentity());
            mConfig.setString(s, "proxy", cfg.getProxy());
            mConfig.setString(s, "route", cfg.getRoute());
            mConfig.setInt(s, "expires", cfg.getExpires());
            mConfig.setBool(s, "register", cfg.registerEnabled());
            mConfig.setString(s, "dial_prefix", cfg.getDialPrefix());
            mConfig.setBool(s, "avpf", cfg.avpfEnabled());
            mConfig.setInt(s, "avpf_rr_interval", cfg.getAvpfRRInterval());
            mConfig.setString(s, "realm", cfg.getRealm());
        }
        mConfig.setInt("sip", "default_proxy", mProxyConfigs.indexOf(mDefaultProxyConfig));
        for (int i = 0; mConfig.hasSection("auth_info_" + i); i++) {
            mConfig.cleanSection("auth_info_" + i);
        }
        for (int i = 0; i < mAuthInfos.size(); i++) {
            LinphoneAuthInfo info = mAuthInfos.get(i);
            String s = "auth_info_" + i;
            mConfig.setString(s, "username", info.getUsername());
            mConfig.setString(s, "userid", info.getUserId());
            mConfig.setString(s, "password", info.getPassword());
            mConfig.setString(s, "ha1", info.getHa1());
            mConfig.setString(s, "realm", info.getRealm());
            mConfig.setString(s, "domain", info.getDomain());
        }
        for (PayloadType pt : mAudioCodecs) {
            mConfig.setBool("audio_codecs", pt.toString(), pt.isEnabled());
        }
        for (PayloadType pt : mVideoCodecs) {
            mConfig.setBool("video_codecs", pt.toString(), pt.isEnabled());
        }
        mConfig.sync();
    }
}
