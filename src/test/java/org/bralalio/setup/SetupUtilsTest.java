/*
 * Checks SetupUtils.qrcodeStringParser, which turns a QR code's text into a map holding one
 * key:value pair per line.
 */
package org.bralalio.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;

import org.junit.Test;

public class SetupUtilsTest {

    @Test
    public void parsesOneKeyValuePairPerLine() {
        // Spaces around the colon are trimmed and the blank line is skipped; wanip shows that a
        // value keeps every colon after the first one.
        HashMap<String, String> info = SetupUtils.qrcodeStringParser(
                "vAccount: alice\nvPass:alicepw\n\nxmppDomain : localhost\nwanip:http://localhost:8082");
        // Passes only if VPN_ACCOUNT is the key vAccount.
        assertEquals("alice", info.get(QRCodeValueConstants.VPN_ACCOUNT));
        assertEquals("alicepw", info.get("vPass"));
        assertEquals("localhost", info.get("xmppDomain"));
        assertEquals("http://localhost:8082", info.get("wanip"));
        assertEquals(4, info.size());
    }

    @Test
    public void aLineWithoutColonMakesTheWholeCodeInvalid() {
        // A single bad line gives null for the whole text rather than a partial map.
        assertNull(SetupUtils.qrcodeStringParser("vAccount:alice\nnot a pair\nvPass:alicepw"));
    }
}
