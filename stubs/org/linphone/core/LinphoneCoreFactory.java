// Stand-in for the unavailable VoIP engine, written from the app's calls: in memory, no media.
package org.linphone.core;

/** Makes the engine's objects: the core, config files, addresses, proxy configs and credentials. */
public class LinphoneCoreFactory {
    private static LinphoneCoreFactory sInstance;

    private LinphoneCoreFactory() {
    }

    public static synchronized LinphoneCoreFactory instance() {
        if (sInstance == null) {
            sInstance = new LinphoneCoreFactory();
        }
        return sInstance;
    }

    /** Reads the ini file at that path (a missing file gives an empty config). */
    public LpConfig createLpConfig(String path) {
        return new LpConfig(path);
    }

    /**
     * A core whose accounts and codec flags live in the ini file at configPath (null: not saved).
     * Saved accounts with register enabled are registered before this returns; the listener is
     * told then, with the new core as its argument.
     */
    public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, String configPath) {
        return new LinphoneCore(listener, new LpConfig(configPath));
    }

    /** Reads '"Name" <sip:user@host:port;a=b>', 'sip:user@host' or 'user@host'. */
    public LinphoneAddress createLinphoneAddress(String address) throws LinphoneCoreException {
        return LinphoneAddress.parse(address);
    }

    public LinphoneAddress createLinphoneAddress(String username, String domain, String displayName) {
        if (domain == null || domain.isEmpty()) {
            throw new IllegalArgumentException("an address needs a domain");
        }
        return new LinphoneAddress(username, domain, displayName);
    }

    /**
     * A proxy config for the identity (e.g. "sip:alice@example.org"). A null or empty proxy means
     * the identity's domain; route is the outbound proxy or null.
     */
    public LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister)
            throws LinphoneCoreException {
        LinphoneProxyConfig cfg = new LinphoneProxyConfig();
        cfg.setIdentity(identity);
        cfg.setProxy(proxy == null || proxy.isEmpty() ? "sip:" + cfg.getDomain() : proxy);
        cfg.setRoute(route);
        cfg.enableRegister(enableRegister);
        return cfg;
    }

    public LinphoneAuthInfo createAuthInfo(String username, String userid, String password, String ha1,
                                           String realm, String domain) {
        return new LinphoneAuthInfo(username, userid, password, ha1, realm, domain);
    }
}
