/*
 * Stand-in for the cash-register program on the shop's PC, the only server the scanner app talks
 * to. It serves the app's endpoints over HTTPS on this machine, under the machine's host name
 * (setting pc.host, default the local host name; pc.port, default any free port), with a
 * self-signed certificate that keytool makes at each start. It prints the pairing QR's JSON on one
 * line, then each line read on standard input opens a window on the PC: sale, stock_ids, sale_ids,
 * product_barcode, or closed. Every answer is computed from its own state and the shop data file
 * (setting pc.data, default stubs/shop.json). Start: mvn -q test-compile exec:java
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves a JSON API under /api/v1/ over HTTPS, using an EC certificate made by keytool in the
 * constructor; the SHA-256 hex of that certificate is published as the pin in qr(). POST
 * /scan/pair/confirm takes the pairing code and returns a bearer token, and every other route
 * answers 401 unless the request carries one. A posted scan is stored as a "received" receipt, and
 * a single-thread executor then completes it under the same lock; GET /scan/events/{id} returns a
 * copy of that receipt. window() sets the mode, the readiness and a fresh context id that each
 * scan must match, and the read routes compute product, customer, sale and statistics views from
 * the shop JSON, five items per page. Any Refusal becomes an error reply with its own status, and
 * JSON, argument and date errors become a 400.
 */
public final class PcServer {
    /** Items a list page holds; has_more tells the app there is another page. */
    static final int PAGE_SIZE = 5;

    private static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        Refusal(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final String host;
    private final int port;
    private final JSONObject shop;
    private final SSLContext tls;
    private final String pin;
    private final SecureRandom random = new SecureRandom();
    private final String pairingCode;
    private final Map<String, String> phones = new HashMap<>();
    private final Map<String, JSONObject> events = new HashMap<>();
    /** The PC's window, which decides each scan after the app has posted it. */
    private final ExecutorService window = Executors.newSingleThreadExecutor();
    private String mode;
    private String contextId = "";
    private boolean ready;
    /** Identifiers taken so far, each with the window that took it. */
    private final Set<String> identifiers = new HashSet<>();
    private HttpsServer server;

    public PcServer(String host, int port, Path data) throws Exception {
        this.host = host;
        shop = new JSONObject(new String(Files.readAllBytes(data), StandardCharsets.UTF_8));
        Path folder = Files.createTempDirectory("pc-server");
        File store = folder.resolve("pc.p12").toFile();
        char[] password = token(18).toCharArray();
        Process keytool = new ProcessBuilder(
                Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "pc", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=" + host, "-ext", "SAN=dns:" + host, "-validity", "30",
                "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(password))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(store)) {
            keys.load(input, password);
        }
        Files.delete(store.toPath());
        Files.delete(folder);
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(keys.getCertificate("pc").getEncoded())) {
            hex.append(String.format("%02x", value));
        }
        pin = hex.toString();
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
        managers.init(keys, password);
        // The first provider that serves TLS: under Robolectric that is Conscrypt, beside which
        // SunJSSE can't start.
        tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        pairingCode = token(32);
        server = listen(port);
        this.port = server.getAddress().getPort();
    }

    private HttpsServer listen(int at) throws IOException {
        return HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host), at), 0);
    }

    private String token(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    /** Starts serving, again on the same port and with the same state after stop(). */
    public void start() throws IOException {
        if (server == null) server = listen(port);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/v1/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** The pairing QR's content, as the PC shows it. */
    public String qr() throws JSONException {
        return new JSONObject().put("type", "aminavendeur_scan").put("version", 1)
                .put("pairing_code", pairingCode).put("url", "https://" + host + ":" + port)
                .put("pin", pin).put("shop", shop.getString("shop"))
                .put("register", register()).toString();
    }

    /** The PC's own register, the first of the shop's. */
    private String register() throws JSONException {
        return shop.getJSONArray("registers").getJSONObject(0).getString("name");
    }

    /** How many scans the PC has taken. */
    public synchronized int scans() {
        return events.size();
    }

    /** Opens a window on the PC; each one gets a new context. closed leaves nothing ready. */
    public synchronized void window(String line) {
        String value = line.trim();
        boolean known = value.equals("sale") || value.equals("stock_ids") || value.equals("sale_ids")
                || value.equals("product_barcode");
        if (!known && !value.equals("closed")) throw new IllegalArgumentException(value);
        mode = known ? value : null;
        ready = known;
        contextId = known ? UUID.randomUUID().toString() : "";
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            try {
                reply = new JSONObject().put("status", "ok").put("data", answer(exchange));
            } catch (Refusal refusal) {
                status = refusal.status;
                reply = new JSONObject().put("status", "error").put("error_code", refusal.code)
                        .put("message", refusal.getMessage());
            }
        } catch (JSONException broken) {
            throw new IOException(broken);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private synchronized JSONObject answer(HttpExchange exchange) throws Refusal, IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/v1".length());
        String method = exchange.getRequestMethod();
        try {
            if (method.equals("POST") && path.equals("/scan/pair/confirm")) {
                return pair(body(exchange));
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !authorization.startsWith("Bearer ")
                    || !phones.containsKey(authorization.substring(7))) {
                throw new Refusal(401, "scan_unauthorized", "Téléphone non autorisé. Refaites l’association depuis le PC.");
            }
            if (method.equals("GET") && path.equals("/scan/status")) {
                return new JSONObject().put("ready", ready).put("context_id", contextId)
                        .put("mode", mode == null ? "sale" : mode);
            }
            if (method.equals("POST") && path.equals("/scan/events")) {
                return scan(body(exchange));
            }
            if (method.equals("GET") && path.startsWith("/scan/events/") && events.containsKey(path.substring(13))) {
                return new JSONObject(events.get(path.substring(13)).toString());
            }
            if (method.equals("GET") && path.startsWith("/scan/read/")) {
                return read(path.substring(11), query(exchange.getRequestURI().getRawQuery()));
            }
            throw new Refusal(404, "not_found", "Ressource introuvable.");
        } catch (JSONException | IllegalArgumentException | DateTimeException invalid) {
            throw new Refusal(400, "invalid_request", "Requête invalide.");
        }
    }

    private static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
        try (InputStream input = exchange.getRequestBody()) {
            return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private JSONObject pair(JSONObject request) throws Refusal, JSONException {
        String name = request.optString("name").trim();
        if (!pairingCode.equals(request.optString("pairing_code"))) {
            throw new Refusal(403, "scan_pairing_invalid", "Code d’association invalide. Affichez un nouveau QR code sur le PC.");
        }
        if (name.isEmpty()) throw new Refusal(400, "invalid_request", "Nom du téléphone manquant.");
        String scannerToken = token(32);
        phones.put(scannerToken, name);
        return new JSONObject().put("scanner_token", scannerToken).put("shop", shop.getString("shop"))
                .put("register", register());
    }

    /**
     * Takes a scan for the open window. The reply is the receipt as it stands when the event is
     * taken; the window decides it right after, and GET /scan/events/{id} then tells the result.
     */
    private JSONObject scan(JSONObject event) throws Refusal, JSONException {
        String id = event.optString("id");
        String code = event.optString("code");
        if (events.containsKey(id)) return new JSONObject(events.get(id).toString());
        if (id.isEmpty() || code.isEmpty() || code.length() > 128) {
            throw new Refusal(400, "invalid_scan", "Code scanné invalide.");
        }
        if (!ready || !contextId.equals(event.optString("context_id"))) {
            throw new Refusal(409, "scan_not_ready", "La caisse n’attend pas ce scan. Vérifiez la fenêtre ouverte sur le PC.");
        }
        boolean identifier = mode.equals("stock_ids") || mode.equals("sale_ids");
        if (identifier && !identifiers.add(contextId + " " + code)) {
            throw new Refusal(409, "invalid_scan", "Identifiant " + code + " déjà scanné dans cette fenêtre.");
        }
        JSONObject receipt = new JSONObject().put("state", "received").put("accepted", false)
                .put("message", "").put("uncertain", false);
        events.put(id, receipt);
        String windowMode = mode;
        String windowContext = contextId;
        JSONObject reply = new JSONObject(receipt.toString());
        window.execute(() -> decide(receipt, windowMode, windowContext, code));
        return reply;
    }

    private synchronized void decide(JSONObject receipt, String windowMode, String windowContext, String code) {
        try {
            String message;
            boolean accepted = true;
            if (windowMode.equals("sale")) {
                JSONObject product = find(shop.getJSONArray("products"), item -> item.optString("barcode").equals(code));
                accepted = product != null;
                message = accepted ? product.getString("name") + " ajouté à la vente."
                        : "Code-barres inconnu : " + code;
            } else if (windowMode.equals("product_barcode")) {
                message = "Code-barres " + code + " enregistré pour le produit.";
                // The PC pauses barcode entry until the cashier continues on the PC.
                if (windowContext.equals(contextId)) ready = false;
            } else {
                message = "Identifiant " + code + " enregistré.";
            }
            receipt.put("state", "complete").put("accepted", accepted).put("message", message);
        } catch (JSONException broken) {
            throw new IllegalStateException(broken);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(pair.substring(0, equals),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static JSONObject find(JSONArray items, Predicate<JSONObject> test) throws JSONException {
        for (int index = 0; index < items.length(); index++) {
            if (test.test(items.getJSONObject(index))) return items.getJSONObject(index);
        }
        return null;
    }

    private static List<JSONObject> list(JSONArray items) throws JSONException {
        List<JSONObject> values = new ArrayList<>();
        for (int index = 0; index < items.length(); index++) values.add(items.getJSONObject(index));
        return values;
    }

    private static boolean contains(String text, String search) {
        return text.toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT));
    }

    private JSONObject read(String module, Map<String, String> query) throws Refusal, JSONException {
        if (module.equals("context")) {
            JSONArray options = new JSONArray();
            for (JSONObject register : list(shop.getJSONArray("registers"))) {
                options.put(new JSONObject().put("register_id", register.getString("register_id"))
                        .put("name", register.getString("name")));
            }
            return new JSONObject().put("capabilities", shop.getJSONObject("capabilities"))
                    .put("register_filter", new JSONObject().put("can_choose", true)
                            .put("register_id", options.getJSONObject(0).getString("register_id"))
                            .put("options", options));
        }
        if (!shop.getJSONObject("capabilities").optBoolean(module)) {
            throw new Refusal(403, "scan_read_forbidden", "Consultation non autorisée pour cette caisse.");
        }
        String search = query.getOrDefault("search", "");
        int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
        List<JSONObject> items = new ArrayList<>();
        if (module.equals("products")) {
            for (JSONObject product : list(shop.getJSONArray("products"))) {
                if (contains(product.getString("name"), search) || contains(product.getString("sku"), search)
                        || contains(product.optString("barcode"), search)) {
                    long physical = product.getLong("physical_milli");
                    long reserved = product.getLong("reserved_milli");
                    items.add(new JSONObject().put("id", product.getString("id"))
                            .put("name", product.getString("name")).put("sku", product.getString("sku"))
                            .put("physical_milli", physical).put("reserved_milli", reserved)
                            .put("available_milli", physical - reserved)
                            .put("unit_price_xof", product.getLong("unit_price_xof")));
                }
            }
            return page(items, page);
        }
        if (module.equals("customers")) {
            String customerSearch = query.getOrDefault("customer_search", "");
            for (JSONObject customer : list(shop.getJSONArray("customers"))) {
                if (!contains(customer.getString("name"), customerSearch)
                        && !contains(customer.getString("phone"), customerSearch)) continue;
                long count = 0;
                long total = 0;
                long due = 0;
                for (JSONObject document : list(shop.getJSONArray("documents"))) {
                    if (!document.optString("customer_id").equals(customer.getString("id"))) continue;
                    JSONObject figures = document(document);
                    count += 1;
                    total += figures.getLong("total_xof");
                    due += figures.getLong("balance_due_xof");
                }
                items.add(new JSONObject().put("id", customer.getString("id"))
                        .put("name", customer.getString("name")).put("phone", customer.getString("phone"))
                        .put("purchase_count", count).put("total_xof", total).put("due_xof", due));
            }
            return page(items, page);
        }
        if (!module.equals("sales") && !module.equals("receivables") && !module.equals("statistics")) {
            throw new Refusal(404, "not_found", "Ressource introuvable.");
        }
        if (query.containsKey("document_id")) {
            JSONObject document = find(shop.getJSONArray("documents"),
                    item -> item.optString("id").equals(query.get("document_id")));
            if (document == null) throw new Refusal(404, "not_found", "Document introuvable.");
            return new JSONObject().put("document", document(document));
        }
        Instant from = Instant.parse(query.getOrDefault("from", ""));
        Instant to = Instant.parse(query.getOrDefault("to", ""));
        boolean allDates = module.equals("receivables") && Boolean.parseBoolean(query.get("all_dates"));
        String register = query.getOrDefault("register_id", "");
        List<JSONObject> documents = new ArrayList<>();
        for (JSONObject document : list(shop.getJSONArray("documents"))) {
            Instant at = Instant.parse(document.getString("occurred_at"));
            if ((register.isEmpty() || register.equals(document.getString("register_id")))
                    && (allDates || (!at.isBefore(from) && at.isBefore(to)))) {
                documents.add(document);
            }
        }
        if (module.equals("statistics")) return statistics(documents, from, to);
        String payment = query.getOrDefault("payment_status", "all");
        String type = query.getOrDefault("document_type", "all");
        documents.sort(Comparator.comparing((JSONObject document) -> document.optString("occurred_at")).reversed());
        for (JSONObject document : documents) {
            JSONObject figures = document(document);
            long due = figures.getLong("balance_due_xof");
            boolean found = contains(figures.getString("receipt_number"), search)
                    || contains(figures.getString("customer_name"), search);
            for (JSONObject line : list(figures.getJSONArray("lines"))) {
                found |= contains(line.getString("name"), search);
            }
            if (found && (type.equals("all") || type.equals(document.getString("type")))
                    && (payment.equals("all") || (payment.equals("paid") ? due == 0 : due > 0))
                    && (module.equals("sales") || due > 0)) {
                items.add(new JSONObject().put("id", document.getString("id"))
                        .put("receipt_number", figures.getString("receipt_number"))
                        .put("register_name", figures.getString("register_name"))
                        .put("customer_name", figures.getString("customer_name"))
                        .put("occurred_at", document.getString("occurred_at"))
                        .put("document_type", document.getString("type"))
                        .put("total_xof", figures.getLong("total_xof")).put("balance_due_xof", due));
            }
        }
        return page(items, page);
    }

    private static JSONObject page(List<JSONObject> items, int page) throws JSONException {
        JSONArray shown = new JSONArray();
        for (int index = (page - 1) * PAGE_SIZE; index < Math.min(items.size(), page * PAGE_SIZE); index++) {
            shown.put(items.get(index));
        }
        return new JSONObject().put("items", shown).put("has_more", items.size() > page * PAGE_SIZE);
    }

    /** A document with its lines, payments and the totals computed from them. */
    private JSONObject document(JSONObject document) throws JSONException {
        JSONObject customer = find(shop.getJSONArray("customers"),
                item -> item.optString("id").equals(document.optString("customer_id")));
        JSONObject register = find(shop.getJSONArray("registers"),
                item -> item.optString("register_id").equals(document.optString("register_id")));
        JSONArray lines = new JSONArray();
        long total = 0;
        for (JSONObject line : list(document.getJSONArray("lines"))) {
            JSONObject product = find(shop.getJSONArray("products"),
                    item -> item.optString("id").equals(line.optString("product_id")));
            long amount = line.getLong("quantity_milli") * line.getLong("unit_price_xof") / 1000;
            total += amount;
            lines.put(new JSONObject()
                    .put("name", product == null ? line.getString("name") : product.getString("name"))
                    .put("sku", product == null ? "" : product.getString("sku"))
                    .put("quantity_milli", line.getLong("quantity_milli"))
                    .put("unit_price_xof", line.getLong("unit_price_xof")).put("total_xof", amount));
        }
        long paid = 0;
        for (JSONObject payment : list(document.getJSONArray("payments"))) paid += payment.getLong("amount_xof");
        return new JSONObject().put("id", document.getString("id"))
                .put("receipt_number", document.getString("receipt_number"))
                .put("register_name", register == null ? "" : register.getString("name"))
                .put("customer_name", customer == null ? "" : customer.getString("name"))
                .put("customer_phone", customer == null ? "" : customer.getString("phone"))
                .put("occurred_at", document.getString("occurred_at"))
                .put("lines", lines).put("payments", document.getJSONArray("payments"))
                .put("total_xof", total).put("paid_xof", paid).put("balance_due_xof", total - paid);
    }

    private JSONObject statistics(List<JSONObject> documents, Instant from, Instant to) throws JSONException {
        long sales = 0, invoices = 0, collected = 0, saleDue = 0, invoiceDue = 0, margin = 0, saleCount = 0;
        long outgoing = 0;
        Map<String, long[]> sold = new LinkedHashMap<>();
        for (JSONObject document : documents) {
            JSONObject figures = document(document);
            boolean stockSale = document.getString("type").equals("stock_sale");
            collected += figures.getLong("paid_xof");
            if (stockSale) {
                saleCount += 1;
                sales += figures.getLong("total_xof");
                saleDue += figures.getLong("balance_due_xof");
            } else {
                invoices += figures.getLong("total_xof");
                invoiceDue += figures.getLong("balance_due_xof");
            }
            for (JSONObject line : list(document.getJSONArray("lines"))) {
                JSONObject product = find(shop.getJSONArray("products"),
                        item -> item.optString("id").equals(line.optString("product_id")));
                if (!stockSale || product == null) continue;
                long quantity = line.getLong("quantity_milli");
                long amount = quantity * line.getLong("unit_price_xof") / 1000;
                outgoing += quantity;
                if (product.has("cost_xof")) margin += amount - quantity * product.getLong("cost_xof") / 1000;
                long[] totals = sold.computeIfAbsent(product.getString("name"), name -> new long[2]);
                totals[0] += quantity;
                totals[1] += amount;
            }
        }
        long incoming = 0;
        for (JSONObject entry : list(shop.getJSONArray("stock_entries"))) {
            Instant at = Instant.parse(entry.getString("occurred_at"));
            if (!at.isBefore(from) && at.isBefore(to)) incoming += entry.getLong("quantity_milli");
        }
        List<Map.Entry<String, long[]>> ranked = new ArrayList<>(sold.entrySet());
        ranked.sort((left, right) -> Long.compare(right.getValue()[0], left.getValue()[0]));
        JSONArray top = new JSONArray();
        for (Map.Entry<String, long[]> item : ranked.subList(0, Math.min(PAGE_SIZE, ranked.size()))) {
            top.put(new JSONObject().put("name", item.getKey()).put("quantity_milli", item.getValue()[0])
                    .put("sales_xof", item.getValue()[1]));
        }
        List<JSONObject> added = new ArrayList<>();
        for (JSONObject product : list(shop.getJSONArray("products"))) {
            Instant at = Instant.parse(product.getString("added_at"));
            if (!at.isBefore(from) && at.isBefore(to)) added.add(product);
        }
        added.sort(Comparator.comparing((JSONObject product) -> product.optString("added_at")).reversed());
        JSONArray recent = new JSONArray();
        for (JSONObject product : added) {
            recent.put(new JSONObject().put("name", product.getString("name")).put("sku", product.getString("sku"))
                    .put("added_at", product.getString("added_at")).put("product_state", product.getString("state")));
        }
        return new JSONObject()
                .put("summary", new JSONObject().put("sale_count", saleCount).put("sales_xof", sales)
                        .put("invoices_xof", invoices).put("collected_xof", collected)
                        .put("sale_due_xof", saleDue).put("invoice_due_xof", invoiceDue)
                        .put("known_margin_xof", margin))
                .put("additions", new JSONObject().put("added_count", added.size()))
                .put("movements", new JSONObject().put("incoming_milli", incoming).put("outgoing_milli", outgoing))
                .put("top_products", top).put("recent_products", recent);
    }

    public static void main(String[] args) throws Exception {
        PcServer pc = new PcServer(System.getProperty("pc.host", InetAddress.getLocalHost().getHostName()),
                Integer.getInteger("pc.port", 0), Paths.get(System.getProperty("pc.data", "stubs/shop.json")));
        pc.start();
        System.out.println(pc.qr());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            try {
                pc.window(line);
                System.out.println("window: " + line.trim());
            } catch (IllegalArgumentException unknown) {
                System.out.println("sale, stock_ids, sale_ids, product_barcode or closed");
            }
        }
        pc.stop();
        System.exit(0);
    }
}
