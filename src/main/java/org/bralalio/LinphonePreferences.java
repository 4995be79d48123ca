/*
 * Reads and changes SIP accounts and app settings through whatever core LinphoneManager holds,
 * looked up again on every call so a restarted core is picked up. An account is addressed by its
 * index n in the core's proxy config list, and its identity and auth info are derived from that
 * proxy config's identity string. App settings are booleans and strings in the "app" config
 * section, written straight through with sync. AccountBuilder collects a new account's fields, and
 * saveNewAccount turns them into an identity, a proxy config and auth info added to the core it
 * was given.
 */
package org.bralalio;

import android.content.Context;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.LpConfig;

/**
 * SIP accounts and app settings, kept by the engine core: accounts are its proxy configs, the
 * settings live in the [app] section of its .linphonerc file.
 */
public class LinphonePreferences {

    private static final String APP = "app";
    /**
     * A lazily created singleton with no state of its own; every value is read from the core when
     * asked for.
     */
    private static LinphonePreferences instance;

    public static synchronized LinphonePreferences instance() {
        if (instance == null) {
            instance = new LinphonePreferences();
        }
        return instance;
    }

    private LinphonePreferences() {
    }

    /**
     * Fetched on each use rather than kept, so calls made after a core restart reach the new core.
     */
    private LinphoneCore getLc() {
        return LinphoneManager.getLc();
    }

    private LpConfig getConfig() {
        return getLc().getConfig();
    }

    private LinphoneProxyConfig getProxyConfig(int n) {
        LinphoneProxyConfig[] proxyConfigs = getLc().getProxyConfigList();
        // An index past the end gives null instead of throwing; with two accounts, n = 2 returns
        // null.
        return n < proxyConfigs.length ? proxyConfigs[n] : null;
    }

    private LinphoneAddress getIdentity(int n) {
        try {
            // Parses the stored identity string into an address, and a parse failure yields null.
            return LinphoneCoreFactory.instance().createLinphoneAddress(getProxyConfig(n).getIdentity());
        } catch (LinphoneCoreException e) {
            return null;
        }
    }

    private LinphoneAuthInfo getAuthInfo(int n) {
        LinphoneAddress identity = getIdentity(n);
        // Auth info is matched on the identity's user name and domain, the same pair
        // saveNewAccount stores it under.
        return getLc().findAuthInfo(identity.getUserName(), null, identity.getDomain());
    }

    // App settings

    public boolean shouldShowCallOptionsDialog() {
        return getConfig().getBool(APP, "call_options_dialog", true);
    }

    public boolean isProfileSupportEnabled() {
        return getConfig().getBool(APP, "profile_support", true);
    }

    /**
     * Tells whether the permission has never been asked for; with toggle, records that it is
     * asked now.
     */
    public boolean firstTimeAskingForPermission(String permission, boolean toggle) {
        LpConfig config = getConfig();
        // The permission name itself is the key and a missing key reads as true, so the first call
        // for a permission returns true and, once a call has passed toggle, later calls return
        // false.
        boolean firstTime = config.getBool(APP, permission, true);
        if (toggle) {
            config.setBool(APP, permission, false);
            // sync writes the change to the config file right away instead of leaving it only in
            // memory.
            config.sync();
        }
        return firstTime;
    }

    public String getVoiceMailUri() {
        // Returns null when no voice mail URI has been stored.
        return getConfig().getString(APP, "voice_mail_uri", null);
    }

    public void setVoiceMailUri(String uri) {
        LpConfig config = getConfig();
        config.setString(APP, "voice_mail_uri", uri);
        config.sync();
    }

    // Accounts

    public int getAccountCount() {
        // Valid account indexes for the methods below run from 0 to this count minus one.
        return getLc().getProxyConfigList().length;
    }

    public String getAccountUsername(int n) {
        return getIdentity(n).getUserName();
    }

    public String getAccountUserId(int n) {
        LinphoneAuthInfo authInfo = getAuthInfo(n);
        // Returns null when the core has no auth info for the account.
        return authInfo == null ? null : authInfo.getUserId();
    }

    public String getAccountDomain(int n) {
        return getProxyConfig(n).getDomain();
    }

    public String getAccountDisplayName(int n) {
        return getIdentity(n).getDisplayName();
    }

    public LinphoneAddress.TransportType getAccountTransport(int n) {
        try {
            // The transport comes from the proxy address, not the identity; if that string can't
            // be parsed, UDP is reported, the same default AccountBuilder starts with.
            return LinphoneCoreFactory.instance().createLinphoneAddress(getProxyConfig(n).getProxy()).getTransport();
        } catch (LinphoneCoreException e) {
            return LinphoneAddress.TransportType.UDP;
        }
    }

    public String getAccountProxy(int n) {
        return getProxyConfig(n).getProxy();
    }

    public boolean isAccountOutboundProxySet(int n) {
        // Any route counts; saveNewAccount sets the route to the proxy's own URI when the outbound
        // proxy is enabled.
        return getProxyConfig(n).getRoute() != null;
    }

    public String getExpires(int n) {
        // Returned as text, so 3600 becomes "3600", the same string form that
        // AccountBuilder.setExpires takes.
        return String.valueOf(getProxyConfig(n).getExpires());
    }

    public String getPrefix(int n) {
        LinphoneProxyConfig proxyConfig = getProxyConfig(n);
        // Unlike most account getters here, an out-of-range index gives null instead of failing.
        return proxyConfig == null ? null : proxyConfig.getDialPrefix();
    }

    public void setPrefix(int n, String prefix) {
        LinphoneProxyConfig proxyConfig = getProxyConfig(n);
        proxyConfig.setDialPrefix(prefix);
        // done is called after each change to a proxy config so that the core takes the change up.
        proxyConfig.done();
    }

    public boolean avpfEnabled(int n) {
        return getProxyConfig(n).avpfEnabled();
    }

    public String getAvpfRRInterval(int n) {
        return String.valueOf(getProxyConfig(n).getAvpfRRInterval());
    }

    public boolean isAccountEnabled(int n) {
        return getProxyConfig(n).registerEnabled();
    }

    public void setAccountEnabled(int n, boolean enabled) {
        LinphoneProxyConfig proxyConfig = getProxyConfig(n);
        proxyConfig.enableRegister(enabled);
        proxyConfig.done();
    }

    public void deleteAccount(int n) {
        // Auth info is found through the proxy config's identity, so it has to be looked up and
        // removed before the proxy config goes.
        LinphoneAuthInfo authInfo = getAuthInfo(n);
        if (authInfo != null) {
            getLc().removeAuthInfo(authInfo);
        }
        getLc().removeProxyConfig(getProxyConfig(n));
    }

    /**
     * Unset fields keep their Java defaults, such as null strings, false and 0, except transport,
     * which starts at UDP.
     */
    public static class AccountBuilder {
        private final Context mContext;
        private final LinphoneCore lc;
        private String username;
        private String userId;
        private String password;
        private String domain;
        private String displayName;
        private String proxy;
        private LinphoneAddress.TransportType transport = LinphoneAddress.TransportType.UDP;
        private boolean outboundProxy;
        private String expires;
        private boolean avpfEnabled;
        private int avpfRRInterval;
        private String qualityReportingCollector;
        private boolean qualityReportingEnabled;
        private int qualityReportingInterval;
        private String realm;
        private boolean noDefault;

        public AccountBuilder(Context context, LinphoneCore lc) {
            this.mContext = context;
            this.lc = lc;
        }

        public AccountBuilder setUsername(String username) {
            this.username = username;
            return this;
        }

        public AccountBuilder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public AccountBuilder setPassword(String password) {
            this.password = password;
            return this;
        }

        public AccountBuilder setDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public AccountBuilder setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public AccountBuilder setProxy(String proxy) {
            this.proxy = proxy;
            return this;
        }

        public AccountBuilder setTransport(LinphoneAddress.TransportType transport) {
            this.transport = transport;
            return this;
        }

        public AccountBuilder setOutboundProxyEnabled(boolean enabled) {
            this.outboundProxy = enabled;
            return this;
        }

        public AccountBuilder setExpires(String expires) {
            this.expires = expires;
            return this;
        }

        public AccountBuilder setAvpfEnabled(boolean enabled) {
            this.avpfEnabled = enabled;
            return this;
        }

        public AccountBuilder setAvpfRRInterval(int interval) {
            this.avpfRRInterval = interval;
            return this;
        }

        public AccountBuilder setQualityReportingCollector(String collector) {
            this.qualityReportingCollector = collector;
            return this;
        }

        public AccountBuilder setQualityReportingEnabled(boolean enabled) {
            this.qualityReportingEnabled = enabled;
            return this;
        }

        public AccountBuilder setQualityReportingInterval(int interval) {
            this.qualityReportingInterval = interval;
            return this;
        }

        public AccountBuilder setRealm(String realm) {
            this.realm = realm;
            return this;
        }

        public AccountBuilder setNoDefault(boolean noDefault) {
            this.noDefault = noDefault;
            return this;
        }

        /**
         * Adds the account to the core, which registers it, and keeps a copy of its password for
         * the profiles.
         */
        public void saveNewAccount() throws LinphoneCoreException {
            LinphoneCoreFactory factory = LinphoneCoreFactory.instance();
            LinphoneAddress identity = factory.createLinphoneAddress("sip:" + username + "@" + domain);
            identity.setDisplayName(displayName);
            // A missing or empty proxy falls back to the domain, and a leading "sip:" is stripped
            // before it is added again, so "sip:proxy.example.org" and "proxy.example.org" give
            // the same address.
            LinphoneAddress proxyAddress = factory.createLinphoneAddress("sip:" + (proxy == null || proxy.isEmpty() ? domain : proxy.replaceFirst("^sip:", "")));
            proxyAddress.setTransport(transport);
            // With the outbound proxy on, the route is the proxy's own URI, which
            // isAccountOutboundProxySet later sees as a non-null route.
            String route = outboundProxy ? proxyAddress.asStringUriOnly() : null;

            LinphoneProxyConfig proxyConfig = factory.createProxyConfig(identity.asString(), proxyAddress.asStringUriOnly(), route, true);
            if (expires != null && !expires.isEmpty()) {
                // A missing or empty expires leaves the proxy config's own value; a non-numeric
                // string throws NumberFormatException here, before anything is added to the core.
                proxyConfig.setExpires(Integer.parseInt(expires));
            }
            proxyConfig.enableAvpf(avpfEnabled);
            proxyConfig.setAvpfRRInterval(avpfRRInterval);
            proxyConfig.setRealm(realm);

            LpConfig config = lc.getConfig();
            // These keys sit in a section of their own with no account in the key, so each new
            // account overwrites the values the previous one wrote.
            config.setString("quality_reporting", "collector", qualityReportingCollector);
            config.setBool("quality_reporting", "enabled", qualityReportingEnabled);
            config.setInt("quality_reporting", "interval", qualityReportingInterval);

            // Auth info is keyed by the same username and domain as the identity, which is how
            // getAuthInfo finds it again later.
            lc.addAuthInfo(LinphoneCoreFactory.instance().createAuthInfo(username, userId, password, null, realm, domain));
            lc.addProxyConfig(proxyConfig);
            // Unless noDefault is set, the newest account becomes the default one.
            if (!noDefault) {
                lc.setDefaultProxyConfig(proxyConfig);
            }
            // This runs last, so the password copy is stored only when every core step above
            // finished without throwing.
            XMPPSharedPreferences.instance(mContext).setSipShadowPassword(password);
        }
    }
}
