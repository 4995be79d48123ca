/*
 * Event object whose only behavior is returning a fixed greeting string.
 */
package org.bralalio.xmpp;

public class XMPPEvent {

    public String sayHello() {
        return "hello, i am from event bus";
    }
}
