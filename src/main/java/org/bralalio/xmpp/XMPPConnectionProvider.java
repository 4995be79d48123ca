/*
 * Builds Smack TCP connections for the single XMPP account held in preferences. getInstance
 * returns the one provider, whose constructor registers the app's service providers and sets the
 * global reply timeout once. initXmppConnection reads the account and fills a configuration. It
 * sets the class-wide stream management and reconnection defaults before creating the connection
 * so that the connection picks them up, and then registers location features, entity caps and
 * version info on it. The connection is returned without being connected or logged in.
 */
package org.bralalio.xmpp;

import android.content.Context;

import org.bralalio.LinphoneUtils;
import org.bralalio.R;
import org.bralalio.XMPPSharedPreferences;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.caps.EntityCapsManager;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.iqversion.VersionManager;
import org.jxmpp.util.XmppStringUtils;

import timber.log.Timber;

public class XMPPConnectionProvider {
	//Wait for XMPP Server Response timeout in msecs
	private static final int PACKET_TIMEOUT = 12000; 
	/**
	 * Policy codes for enableAutoReconnection; any other value switches automatic reconnection
	 * off.
	 */
	private static final int RECONNECT_RANDOM_INCREASING_INTERVAL = 0x00;
	private static final int RECONNECT_FIXED_INTERVAL =  0x01;
	private static XMPPConnectionProvider instance;
	
	private XMPPSharedPreferences mXMPPAccount;
	
	public static XMPPConnectionProvider getInstance(XMPPSharedPreferences xmppAccount){
		// The constructor stores itself in instance, so only the first call's account is used and
		// later arguments are ignored.
		return (instance==null? new XMPPConnectionProvider(xmppAccount) : instance);
	}
	
	private XMPPConnectionProvider(XMPPSharedPreferences xmppAccount){
		Timber.tag(this.getClass().getName());
		mXMPPAccount = xmppAccount;
		XMPPServiceProvider.Register_XMPPServiceProviders();//Register BralaLio XMPP ServiceProviders
		// Applies to every connection Smack creates afterwards, not just to this provider's: each
		// reply is awaited for up to 12000 ms.
		SmackConfiguration.setDefaultPacketReplyTimeout(PACKET_TIMEOUT);
		instance = this;
	}
	
	public synchronized AbstractXMPPConnection initXmppConnection(Context context){
		String tempDomain = mXMPPAccount.getAccountDomain();
		String tempService = XmppStringUtils.parseDomain(mXMPPAccount.getAccountID());
		XMPPTCPConnection xmppConnection = null;

		// Returns null instead of a connection when either part is missing, so callers must check.
		if (tempDomain == null || tempService == null)
			return xmppConnection;
		
		// Configuration for xmpp communication
		XMPPTCPConnectionConfiguration.Builder configBuilder = XMPPTCPConnectionConfiguration.builder();
		configBuilder.setServiceName(tempService);
		configBuilder.setHost(tempDomain);
		// 5222 is the standard XMPP client port, and it is fixed here whatever the account says.
		configBuilder.setPort(5222);
		configBuilder.setUsernameAndPassword(XmppStringUtils.parseLocalpart(mXMPPAccount.getAccountID()), mXMPPAccount.getAccountPW())
		.setResource("BralaLio");
		
		// A host containing .google. always requires TLS, even with the TLS setting off. Every
		// other host either requires TLS or has it turned off entirely.
		if (tempDomain.contains(".google.") || mXMPPAccount.isTLSEnabled()) {
			configBuilder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		} else {
	        configBuilder.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        } 
		configBuilder.setCompressionEnabled(false);
		configBuilder.setDebuggerEnabled(false);
		
		//Enable the fully Stream Management for ALL the XMPPConnections!
		enableStreamManagementDefault(true, true);
		
		//Enable the capabilities of the auto-reconnection on connection lost!
		enableAutoReconnection(RECONNECT_FIXED_INTERVAL);
		
		ReconnectionManager.setEnabledPerDefault(true);
		xmppConnection = new XMPPTCPConnection(configBuilder.build());


		//Advertise the geolocation features
		ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(xmppConnection);
		// Tells peers through service discovery that this client handles user location and wants
		// location notifications.
		sdm.addFeature("http://jabber.org/protocol/geoloc");
		sdm.addFeature("http://jabber.org/protocol/geoloc+notify");
		
		// Initialize EntityCaps Manager
		initEntityCaps(xmppConnection);

		//Initialize VersionManager
		String appName = context.getString(R.string.app_name);
		String appVersion = LinphoneUtils.getVersionName(context);
		// Answers software version queries with the app name, its version name and android as the
		// OS.
		initVersionManager(xmppConnection, appName, appVersion);

		return xmppConnection;
	}
	
	private void initEntityCaps(AbstractXMPPConnection xmppConnection) {
		EntityCapsManager entityCapsManager = EntityCapsManager.getInstanceFor(xmppConnection);
		entityCapsManager.enableEntityCaps();
	}
	
	private void initVersionManager(AbstractXMPPConnection xmppConnection, String appName, String appVersion) {
		VersionManager vm = VersionManager.getInstanceFor(xmppConnection);
		vm.setVersion(appName, appVersion, "android");
	}
	
	private void enableStreamManagementDefault(boolean isUsed, boolean isResumed){
		// These are static defaults that change every XMPPTCPConnection created later, which is
		// why they are set before the constructor call.
		XMPPTCPConnection.setUseStreamManagementDefault(isUsed);
		XMPPTCPConnection.setUseStreamManagementResumptionDefault(isResumed);
	}
	
	private void enableAutoReconnection(int reconnectionPolicy){
		ReconnectionManager.setEnabledPerDefault(true);
		switch (reconnectionPolicy) {
        case RECONNECT_RANDOM_INCREASING_INTERVAL:
        	ReconnectionManager.setDefaultReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.RANDOM_INCREASING_DELAY);
        	break;
        case RECONNECT_FIXED_INTERVAL:
        	ReconnectionManager.setDefaultReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.FIXED_DELAY);
        	// Smack reads this delay in seconds, so a lost connection is retried every 5 seconds.
        	ReconnectionManager.setDefaultFixedDelay(5);
        	break;
        default:
        	Timber.d("Insert the wrong policy! Disable this feature");
        	// Unknown policy codes switch reconnection off by default.
        	ReconnectionManager.setEnabledPerDefault(false);
        	break;
        }
	}
	
}
