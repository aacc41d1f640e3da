/*
 * Plain JVM tests, without Robolectric, of ScanDestination, built from a JSON object, and of
 * PinnedClient.validate. They check when a destination is ready and when two destinations match,
 * and which server URL and pin a session may hold. Each refused session must throw a Failure with
 * code scan_server_address.
 */
package com.zenrodor.aminavendeurscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;

/** The rules the scanning jobs rest on: where a scan may go, and which PC address is trusted. */
public class RulesTest {
    private static ScanDestination destination(String json) throws Exception {
        return new ScanDestination(new JSONObject(json));
    }

    @Test
    public void aDestinationIsReadyOnlyWithAContextAndAKnownMode() throws Exception {
        // A destination is ready only with ready true, a non-empty context_id and a known mode.
        // "stock_ids" and "sale" are known and "refund" is not. A missing mode becomes "sale".
        assertTrue(destination("{ready: true, context_id: 'a', mode: 'stock_ids'}").ready);
        assertFalse(destination("{ready: true, context_id: '', mode: 'sale'}").ready);
        assertFalse(destination("{ready: true, context_id: 'a', mode: 'refund'}").ready);
        assertFalse(destination("{ready: false, context_id: 'a', mode: 'sale'}").ready);
        ScanDestination missingMode = destination("{ready: true, context_id: 'a'}");
        assertEquals("sale", missingMode.mode);
        assertTrue(missingMode.ready);
    }

    @Test
    public void destinationsMatchOnlyWhenBothAreReadyWithTheSameContextAndMode() throws Exception {
        ScanDestination sale = destination("{ready: true, context_id: 'a', mode: 'sale'}");
        // The missing mode defaults to "sale", so it matches an explicit "sale". A different
        // context or mode, an unready side on either end, or null gives no match.
        assertTrue(sale.matches(destination("{ready: true, context_id: 'a'}")));
        assertFalse(sale.matches(destination("{ready: true, context_id: 'b', mode: 'sale'}")));
        assertFalse(sale.matches(destination("{ready: true, context_id: 'a', mode: 'sale_ids'}")));
        assertFalse(sale.matches(destination("{ready: false, context_id: 'a', mode: 'sale'}")));
        assertFalse(destination("{ready: false, context_id: 'a', mode: 'sale'}").matches(sale));
        assertFalse(sale.matches(null));
    }

    @Test
    public void onlyABareHttpsAddressOffTheLoopbackWithAFullPinIsTrusted() throws Exception {
        // The pin is 64 hexadecimal characters in mixed case. Dropping one character (63) is
        // refused, and so is a 64th character "g" that is not hexadecimal.
        String pin = "0123456789abcdefABCDEF0123456789abcdef0123456789abcdef0123456789";
        PinnedClient.validate(new JSONObject().put("url", "https://caisse.local:8443").put("pin", pin));
        // A trailing "/" is accepted, but any other path is not.
        PinnedClient.validate(new JSONObject().put("url", "https://192.168.1.20:8443/").put("pin", pin));
        for (String url : new String[] {
                "http://caisse.local:8443", "https://user@caisse.local:8443", "https://caisse.local:8443?a=1",
                "https://caisse.local:8443#top", "https://caisse.local:8443/api", "https://localhost:8443",
                "https://LOCALHOST", "https://127.0.0.2:8443", "https://[::1]:8443", "https://0.0.0.0:8443"}) {
            refused(new JSONObject().put("url", url).put("pin", pin));
        }
        refused(new JSONObject().put("url", "https://caisse.local").put("pin", pin.substring(1)));
        refused(new JSONObject().put("url", "https://caisse.local").put("pin", pin.substring(1) + "g"));
    }

    private static void refused(JSONObject session) throws Exception {
        try {
            PinnedClient.validate(session);
            fail("accepted " + session);
        } catch (PinnedClient.Failure refused) {
            // Pin errors give the same code as address errors.
            assertEquals("scan_server_address", refused.code);
        }
    }
}
