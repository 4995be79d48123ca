// Stand-in for the unavailable VoIP engine, written from the app's calls: in memory, no media.
package org.linphone.core;

/**
 * One SIP account as the core sees it: identity, registrar ("proxy"), outbound route, expiry,
 * whether to register, and its registration state. Made by LinphoneCoreFactory.createProxyConfig,
 * handed to LinphoneCore.addProxyConfig. After changing one that the core already holds, call
 * done(): the core registers it again (or unregisters it) and saves it.
 */
public class LinphoneProxyConfig {
    private String mIdentity;
    private String mProxy;
    private String mRoute;
    private int mExpires = 3600;
    private boolean mRegister;
    private String mDialPrefix;
    private boolean mAvpf;
    private int mAvpfRRInterval;
    private String mRealm;
    private LinphoneCore.RegistrationState mState = LinphoneCore.RegistrationState.RegistrationNone;
    LinphoneCore mCore;

    LinphoneProxyConfig() {
    }

    /** The account's own address, e.g. "sip:alice@example.org". */
    public String getIdentity() {
        return mIdentity;
    }

    public void setIdentity(String identity) throws LinphoneCoreException {
        LinphoneAddress.parse(identity);
        mIdentity = identity;
    }

    /** The registrar address, e.g. "sip:example.org;transport=tcp". */
    public String getProxy() {
        return mProxy;
    }

    public void setProxy(String proxy) throws LinphoneCoreException {
        if (proxy != null && !proxy.isEmpty()) {
            LinphoneAddress.parse(proxy.contains("@") || proxy.toLowerCase().startsWith("sip") ? proxy : "sip:" + proxy);
        }
        mProxy = proxy;
    }

    /** The outbound proxy every request goes through, or null. */
    public String getRoute() {
        return mRoute;
    }

    public void setRoute(String route) {
        mRoute = route == null || route.isEmpty() ? null : route;
    }

    /** The domain of the identity. */
    public String getDomain() {
        try {
            return mIdentity == null ? null : LinphoneAddress.parse(mIdentity).getDomain();
        } catch (LinphoneCoreException e) {
            return null;
        }
    }

    public int getExpires() {
        return mExpires;
    }

    public void setExpires(int seconds) {
        mExpires = seconds;
    }

    public void enableRegister(boolean register) {
        mRegister = register;
    }

    public boolean registerEnabled() {
        return mRegister;
    }

    public String getDialPrefix() {
        return mDialPrefix;
    }

    public void setDialPrefix(String prefix) {
        mDialPrefix = prefix;
    }

    public void enableAvpf(boolean enable) {
        mAvpf = enable;
    }

    public boolean avpfEnabled() {
        return mAvpf;
    }

    public int getAvpfRRInterval() {
        return mAvpfRRInterval;
    }

    public void setAvpfRRInterval(int seconds) {
        mAvpfRRInterval = seconds;
    }

    public String getRealm() {
        return mRealm;
    }

    public void setRealm(String realm) {
        mRealm = realm;
    }

    public LinphoneCore.RegistrationState getState() {
        return mState;
    }

    void setState(LinphoneCore.RegistrationState state) {
        mState = state;
    }

    /** Applies changes made after the core took this config: registers again or unregisters, and saves. */
    public void done() {
        if (mCore != null) {
            mCore.proxyConfigChanged(this);
        }
    }

    /**
     * Drops the separators " -()./" from a phone number, e.g. "+1 (555) 123-4567" gives
     * "+15551234567". Anything that is not a phone number comes back unchanged; null gives null.
     */
    public String normalizePhoneNumber(String number) {
        if (number == null) {
            return null;
        }
        // This stub only strips separators and never uses mDialPrefix, whereas liblinphone's phone
        // number normalization also applies the config's dial prefix.
        String stripped = number.replaceAll("[ \\-()./]", "");
        if (stripped.matches("\\+?[0-9*#]+")) {
            return stripped;
        }
        return number;
    }
}
