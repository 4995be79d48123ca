// Stand-in for the unavailable VoIP engine, written from the app's calls: in memory, no media.
package org.linphone.core;

/** Credentials for one SIP account, kept by the core next to its proxy configs. */
public class LinphoneAuthInfo {
    private String mUsername;
    private String mUserId;
    private String mPassword;
    private String mHa1;
    private String mRealm;
    private String mDomain;

    LinphoneAuthInfo(String username, String userId, String password, String ha1, String realm, String domain) {
        mUsername = username;
        mUserId = userId;
        mPassword = password;
        mHa1 = ha1;
        mRealm = realm;
        mDomain = domain;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getHa1() {
        return mHa1;
    }

    public String getRealm() {
        return mRealm;
    }

    public void setRealm(String realm) {
        mRealm = realm;
    }

    public String getDomain() {
        return mDomain;
    }

    public void setDomain(String domain) {
        mDomain = domain;
    }
}
