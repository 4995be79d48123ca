/*
 * Keeps one Jabber account, its presence state and several feature switches in a single private
 * SharedPreferences file, reached through one lazily created shared instance. Getters read with
 * fixed defaults, while setters go through small helpers that each open an editor and apply it.
 * Both passwords pass through encrypt before storage and through decrypt when read; the encryption
 * is password-based and salted with the device's ANDROID_ID, so decrypting needs the same
 * ANDROID_ID that was present at write time. saveNewAccount, updateCurrentAccount and the two
 * remove methods group these keys into whole-account changes.
 */
package org.bralalio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bralalio.xmpp.XMPPStatusMode;
import org.jivesoftware.smack.packet.Presence;
import org.linphone.mediastream.Log;

/**
 * This class manages Jabber account operations to share preferences between all the
 * application components.
 */
public class XMPPSharedPreferences {

  private static final String XMPP_PREFERENCES = "XMPPPreferences";
  private static final String PRESENCE_STATUS = "Presence_Status";
  private static final String PRESENCE_STATUS_MESSAGE = "Presence_Status_Message";
  private static final String ACCOUNT_JID = "Jabber_ID";
  private static final String ACCOUNT_PASSWORD = "Jabber_PW";
  private static final String ACCOUNT_DOMAIN = "Jabber_Domain";
  private static final String ACCOUNT_SIZE = "Account_Size";
  private static final String PSTN_VIA_SIP_PREFIX = "PSTN_Via_SIP_Prefix";
  private static final String PSTN_PREFIX = "PSTN_Prefix";
  private static final String G729 = "G729_Enabled";
  private static final String H264 = "H264_Enabled";
  private static final String XMPP = "XMPP_Enabled";
  private static final String TLS = "TLS_Enabled";
  private static final String GPS_LOCATION = "GPS_Location_Enabled";
  private static final String XMPP_FILE_SHARING = "XMPP_File_Sharing_Enabled";
  private static final String UTF8 = "utf-8";

  /**
   * Key material for both encrypt and decrypt; if it changes, every stored password can no longer
   * be decrypted and the getters throw.
   */
  private static final char[] SEKRIT = "YOUR_ENCRYPTION_SECRET".toCharArray();
  private static final String SIP_SHADOW_PASSWORD = "SIP_Shadow_Password";

  // Default dialer preferences
  private static final String ASKED_TO_BE_DEFAULT_DIALER = "Asked_To_Be_Default_Dialer";
  private static final String PREVIOUS_DEFAULT_DIALER = "Previous_Default_Dialer";

  private Context mContext;
  private SharedPreferences mSharedPreferences;
  private static XMPPSharedPreferences mInstance;

  /* Singleton Instance method */
  public static XMPPSharedPreferences instance(Context context) {
    // The first call creates the instance with whatever context it is given; later calls ignore
    // their context and return that same object, which keeps the first context.
    if (mInstance == null) {
      mInstance = new XMPPSharedPreferences(context);
    }
    return mInstance;
  }

  private XMPPSharedPreferences(Context context) {
    mContext = context;
    mSharedPreferences = mContext.getSharedPreferences(XMPP_PREFERENCES, Context.MODE_PRIVATE);
  }

  public void setPresenceStatus(int status) {
    // Stores the name of the enum constant at this ordinal, e.g. 0 stores values()[0].toString();
    // an index outside the enum's range throws ArrayIndexOutOfBoundsException before anything is
    // written.
    setString(PRESENCE_STATUS, XMPPStatusMode.values()[status].toString());
  }

  public void setPresenceStatus(String status) {
    setString(PRESENCE_STATUS, status);
  }

  public String getPresenceStatus() {
    // With nothing stored, this returns the name of Presence.Type.available, so a fresh install
    // reports the available presence type.
    return mSharedPreferences.getString(PRESENCE_STATUS, Presence.Type.available.name());
  }

  public void setPresenceStatusMessage(String status) {
    setString(PRESENCE_STATUS_MESSAGE, status);
  }

  public String getPresenceStatusMessage() {
    return mSharedPreferences.getString(PRESENCE_STATUS_MESSAGE, "");
  }

  public void setAccountID(String accountId) {
    setString(ACCOUNT_JID, accountId);
  }

  public String getAccountID() {
    return mSharedPreferences.getString(ACCOUNT_JID, null);
  }

  public void setAccountPW(String accountPW) {
    // A null password is encrypted as zero bytes, so getAccountPW later returns an empty string
    // rather than null; only a key that was never written or was removed reads back as null.
    setString(ACCOUNT_PASSWORD, encrypt(accountPW));
  }

  public String getAccountPW() {
    String ret = mSharedPreferences.getString(ACCOUNT_PASSWORD, null);
    if (ret != null) {
      // decrypt throws a RuntimeException if the stored text cannot be decoded or decrypted, for
      // example after the ANDROID_ID has changed.
      ret = decrypt(ret);
    }
    return ret;
  }

  public void setAccountDomain(String accountDomain) {
    setString(ACCOUNT_DOMAIN, accountDomain);
  }

  public String getAccountDomain() {
    return mSharedPreferences.getString(ACCOUNT_DOMAIN, null);
  }

  public int getAccountSize() {
    // This count is 0 when no account has been saved; saveNewAccount sets it to 1 and the remove
    // methods lower it by one.
    return mSharedPreferences.getInt(ACCOUNT_SIZE, 0);
  }

  private void setAccountSize() {
    setInt(ACCOUNT_SIZE, getAccountSize() + 1);
  }

  public void setAccountSize(int accountSize) {
    setInt(ACCOUNT_SIZE, accountSize);
  }

  public void setH264Enabled(boolean enabled) {
    setBool(H264, enabled);
  }

  public boolean isH264Enabled() {
    return mSharedPreferences.getBoolean(H264, false);
  }

  public void setG729Enabled(boolean enabled) {
    setBool(G729, enabled);
  }

  public boolean isG729Enabled() {
    return mSharedPreferences.getBoolean(G729, false);
  }

  public String getPstnViaSipPrefix() {
    // Both PSTN prefixes default to an empty string, so callers can prepend them without a null
    // check.
    return mSharedPreferences.getString(PSTN_VIA_SIP_PREFIX, "");
  }

  public void setPstnViaSipPrefix(String pstnViaSipPrefix) {
    setString(PSTN_VIA_SIP_PREFIX, pstnViaSipPrefix );
  }

  public String getPstnPrefix() {
    return mSharedPreferences.getString(PSTN_PREFIX, "");
  }

  public void setPstnPrefix(String pstnPrefix) {
    setString(PSTN_PREFIX, pstnPrefix );
  }

  public void setXMPPEnabled(boolean enabled) {
    setBool(XMPP, enabled);
  }

  public boolean isXMPPEnabled() {
    return mSharedPreferences.getBoolean(XMPP, false);
  }

  public void setTLSEnabled(boolean enabled) {
    setBool(TLS, enabled);
  }

  public boolean isTLSEnabled() {
    return mSharedPreferences.getBoolean(TLS, false);
  }

  public void setXMPPFileSharingEnabled(boolean enabled) {
    setBool(XMPP_FILE_SHARING, enabled);
  }

  public boolean isXMPPFileSharingEnabled() {
    return mSharedPreferences.getBoolean(XMPP_FILE_SHARING, false);
  }

  public void setGPSLocationEnabled(boolean enabled) {
    setBool(GPS_LOCATION, enabled);
  }

  public boolean isGPSLocationEnabled() {
    return mSharedPreferences.getBoolean(GPS_LOCATION, false);
  }

  public void setSipShadowPassword(String password) {
    // Follows the same encrypt-on-write and decrypt-on-read path as the account password,
    // including the null-becomes-empty behaviour.
    setString(SIP_SHADOW_PASSWORD, encrypt(password));
  }

  public String getSipShadowPassword() {
    String ret = mSharedPreferences.getString(SIP_SHADOW_PASSWORD, null);
    if (ret != null) {
      ret = decrypt(ret);
    }
    return ret;
  }

  public void setAskedToBeDefaultDialer(boolean asked) {
    setBool(ASKED_TO_BE_DEFAULT_DIALER, asked);
  }

  public boolean getAskedToBeDefaultDialer() {
    return mSharedPreferences.getBoolean(ASKED_TO_BE_DEFAULT_DIALER, false);
  }

  public void setPreviousDefaultDialer(String previousDefaultDialer) {
    setString(PREVIOUS_DEFAULT_DIALER, previousDefaultDialer);
  }

  public String getPreviousDefaultDialer() {
    // This returns an empty string, not null, when no previous dialer was recorded.
    return mSharedPreferences.getString(PREVIOUS_DEFAULT_DIALER, "");
  }


  /* Initialize shared preferences after login */
  public void saveNewAccount(String accountId, String accountPW, String accountDomain) {
    // Each field is written with its own apply. The count is set to exactly 1 rather than
    // incremented, so saving twice still leaves it at 1.
    setAccountID(accountId);
    setAccountPW(accountPW);
    setAccountDomain(accountDomain);
    setAccountSize(1);
  }

  public void updateAccountConfig(boolean xmppEnabled, boolean g729Enabled, boolean h264Enabled) {
    // Unlike the single-key setters, this puts all three switches into one editor so they are
    // applied together as one write.
    SharedPreferences.Editor editor = mSharedPreferences.edit();
    editor.putBoolean(XMPP, xmppEnabled);
    editor.putBoolean(G729, g729Enabled);
    editor.putBoolean(H264, h264Enabled);
    editor.apply();
  }

  public void updateCurrentAccount(String accountId, String accountPW, String accountDomain) {
    // Makes the same three writes as saveNewAccount but leaves ACCOUNT_SIZE unchanged.
    setAccountID(accountId);
    setAccountPW(accountPW);
    setAccountDomain(accountDomain);
  }

  public void removeCurrentAccount() {
    // Delegates to the full removal, which also clears the TLS, file sharing and GPS switches.
    removeAccount();
  }

  public void removeAccountWithoutSettings() {
    SharedPreferences.Editor editor = mSharedPreferences.edit();
    editor.remove(PRESENCE_STATUS);
    editor.remove(PRESENCE_STATUS_MESSAGE);
    editor.remove(ACCOUNT_JID);
    editor.remove(ACCOUNT_PASSWORD);
    editor.remove(ACCOUNT_DOMAIN);
    // The count is read before the edit and stored as one less, with no check against zero:
    // starting from 0, it stores -1.
    editor.putInt(ACCOUNT_SIZE, getAccountSize() - 1);
    // Only the XMPP switch is cleared. TLS, file sharing, GPS, codec, PSTN prefix, dialer and SIP
    // shadow password keys all survive.
    editor.remove(XMPP);

    editor.apply();
  }

  private void removeAccount() {
    SharedPreferences.Editor editor = mSharedPreferences.edit();
    editor.remove(PRESENCE_STATUS);
    editor.remove(PRESENCE_STATUS_MESSAGE);
    editor.remove(ACCOUNT_JID);
    editor.remove(ACCOUNT_PASSWORD);
    editor.remove(ACCOUNT_DOMAIN);
    editor.putInt(ACCOUNT_SIZE, getAccountSize() - 1);

    // Beyond the account and presence keys, this drops the XMPP-related switches. G729, H264, the
    // PSTN prefixes, the SIP shadow password and the dialer keys are kept.
    editor.remove(XMPP);
    editor.remove(TLS);
    editor.remove(XMPP_FILE_SHARING);
    editor.remove(GPS_LOCATION);

    editor.apply();
  }

  private void setLong(String key, long var) {
    SharedPreferences.Editor editor = mSharedPreferences.edit();
    editor.putLong(key, var);
    editor.apply();
  }

  private void setString(String key, String var) {
    // Each helper opens its own editor and calls apply, which updates the in-memory values at once
    // and writes to disk in the background; two consecutive setter calls are therefore two
    // separate commits.
    SharedPreferences.Editor editor = mSharedPreferences.edit();
    editor.putString(key, var);
    editor.apply();
  }

  private void setInt(String key, int var) {
    SharedPreferences.Editor editor = mSharedPreferences.edit();
    editor.putInt(key, var);
    editor.apply();
  }

  private void setBool(String key, boolean var) {
    SharedPreferences.Editor editor = mSharedPreferences.edit();
    editor.putBoolean(key, var);
    editor.apply();
  }

  @SuppressLint("HardwareIds")
  String encrypt(String value) {
    try {
      // A null value is encrypted as an empty byte array, which is what makes a null password read
      // back as an empty string.
      byte[] bytes = value != null ? value.getBytes(UTF8) : new byte[0];
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
      SecretKey key = keyFactory.generateSecret(new PBEKeySpec(SEKRIT));
      Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
      // The salt is the device's ANDROID_ID as UTF-8 bytes, with an iteration count of 20; decrypt
      // must use the same salt and count to recover the value.
      pbeCipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(Settings.Secure.getString(
        mContext.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes(UTF8), 20));
      // NO_WRAP keeps the Base64 output on one line, and decrypt's DEFAULT flag decodes it.
      return new String(Base64.encode(pbeCipher.doFinal(bytes), Base64.NO_WRAP), UTF8);
    } catch(Exception e) {
      Log.d("XMPPSharedPreferences", " Cannot Encrypt the value!");
      // Any failure is logged and rethrown unchecked, so a setter that calls encrypt throws and
      // stores nothing.
      throw new RuntimeException(e);
    }
  }

  @SuppressLint("HardwareIds")
  String decrypt(String value){
    try {
      // Reverses encrypt step by step: it decodes the Base64 text, then decrypts with the same
      // key, salt and iteration count. Any failure is rethrown as a RuntimeException, which
      // propagates out of both password getters.
      byte[] bytes = value != null ? Base64.decode(value, Base64.DEFAULT) : new byte[0];
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
      SecretKey key = keyFactory.generateSecret(new PBEKeySpec(SEKRIT));
      Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
      pbeCipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(Settings.Secure.getString(
        mContext.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes(UTF8), 20));
      return new String(pbeCipher.doFinal(bytes), UTF8);
    } catch(Exception e) {
        Log.d("XMPPSharedPreferences", " Cannot decrypt the value!");
      throw new RuntimeException(e);
    }
  }

}
