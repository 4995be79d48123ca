/*
 * Registers one extension provider. This must run before messages are parsed, because Smack looks
 * providers up by element name and namespace while it parses.
 */
package org.bralalio.xmpp;

import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.xevent.packet.MessageEvent;
import org.jivesoftware.smackx.xevent.provider.MessageEventProvider;

/**
 * Registers the Smack providers the XMPP engine relies on. The "photo", "voice", "video" and
 * "file" elements of http://bralalio.net get no provider, so Smack parses them as
 * DefaultExtensionElement.
 */
public class XMPPServiceProvider {

    public static void Register_XMPPServiceProviders() {
        // Message events (XEP-0022), read by MessageEventManager
        ProviderManager.addExtensionProvider(MessageEvent.ELEMENT, MessageEvent.NAMESPACE, new MessageEventProvider());
    }
}
