/*
 * Reads a scan target from JSON: a context id and a mode, which defaults to sale. It is ready only
 * when the server marks it ready, the id is non-empty, and the mode is one of four known values.
 */
package com.zenrodor.aminavendeurscan;

import org.json.JSONObject;

final class ScanDestination {
    final String context;
    final String mode;
    final boolean ready;

    ScanDestination(JSONObject value) {
        context = value.optString("context_id");
        mode = value.optString("mode", "sale");
        // optString gives "" for a missing context_id, so that destination is never ready.
        ready = value.optBoolean("ready") && !context.isEmpty()
            && (mode.equals("sale") || mode.equals("stock_ids") || mode.equals("sale_ids")
                || mode.equals("product_barcode"));
    }

    /**
     * Two destinations match only if both are ready and they share the same context and mode.
     */
    boolean matches(ScanDestination other) {
        return other != null && ready && other.ready
            && context.equals(other.context) && mode.equals(other.mode);
    }

    boolean identifiers() { return mode.equals("stock_ids") || mode.equals("sale_ids"); }
    boolean barcode() { return mode.equals("product_barcode"); }
}
