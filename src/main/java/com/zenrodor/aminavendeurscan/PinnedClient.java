/*
 * Sends JSON requests over HTTPS to a local scan server, whose certificate is accepted only if it
 * matches a SHA-256 fingerprint from the session. validate checks the session's url and pin. The
 * constructor repeats that check, turns the pin's 64 hex characters into 32 bytes, and builds a
 * socket factory whose trust manager compares the server's leaf certificate with those bytes.
 * request sends one call under the api/v1 prefix. It then expects a JSON envelope whose status is
 * ok, and returns that envelope's data object.
 */
package com.zenrodor.aminavendeurscan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

final class PinnedClient {
    /**
     * Carries a short machine code next to the message, either taken from the server's error_code
     * or set locally.
     */
    static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;
        Failure(String code, String message) { super(message); this.code = code; }
    }

    private final URI base;
    private final String token;
    private final SSLSocketFactory sockets;
    // SHA-256 fingerprint of the expected server certificate.
    private final byte[] pin = new byte[32];

    /**
     * Accepts only an https URL with a host and an empty or "/" path, and with no user info, query
     * or fragment. The common loopback host names are refused. The pin must be exactly 64 hex
     * characters. Missing url or pin keys throw JSONException instead of Failure.
     */
    static void validate(JSONObject session) throws Exception {
        URI uri = new URI(session.getString("url"));
        String host = uri.getHost();
        if (!"https".equals(uri.getScheme()) || host == null || host.isEmpty()
            || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null
            || (!uri.getPath().isEmpty() && !"/".equals(uri.getPath()))
            || host.equalsIgnoreCase("localhost") || host.startsWith("127.")
            || host.equals("::1") || host.equals("[::1]") || host.equals("0.0.0.0")
            || !session.getString("pin").matches("[a-fA-F0-9]{64}")) {
            throw new Failure("scan_server_address", "Adresse ou empreinte du serveur invalide.");
        }
    }

    PinnedClient(JSONObject session, boolean authenticated) throws Exception {
        validate(session);
        base = new URI(session.getString("url"));
        // The scanner token is read only for authenticated clients. In that case, a missing key
        // throws.
        token = authenticated ? session.getString("scanner_token") : null;
        String value = session.getString("pin");
        // Each pair of hex characters becomes one byte, so "ff" parses to 255 and is stored as
        // byte -1.
        for (int index = 0; index < pin.length; ++index) {
            pin[index] = (byte) Integer.parseInt(value.substring(index * 2, index * 2 + 2), 16);
        }
        SSLContext context = SSLContext.getInstance("TLS");
        // Trust here rests only on the fingerprint. No issuer chain is checked.
        context.init(null, new TrustManager[] { new X509TrustManager() {
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException { throw new CertificateException("client_certificate_not_supported"); }
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
                // The leaf certificate must be within its validity dates, and the SHA-256 of its
                // DER encoding must equal the pin. MessageDigest.isEqual compares the digests in
                // time that does not depend on where they differ. Other failures are wrapped as
                // CertificateException, so the handshake fails.
                try {
                    if (chain == null || chain.length == 0) throw new CertificateException();
                    chain[0].checkValidity();
                    byte[] actual = MessageDigest.getInstance("SHA-256")
                        .digest(chain[0].getEncoded());
                    if (!MessageDigest.isEqual(pin, actual)) throw new CertificateException("certificate_mismatch");
                } catch (CertificateException rejected) { throw rejected; }
                catch (Exception cause) { throw new CertificateException("certificate_check_failed", cause); }
            }
        } }, null);
        sockets = context.getSocketFactory();
    }

    JSONObject request(String method, String path, JSONObject body) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) base
            .resolve("/api/v1" + path).toURL().openConnection();
        connection.setSSLSocketFactory(sockets);
        // The host name must equal the session host, ignoring case.
        connection.setHostnameVerifier((hostname, peer) -> hostname.equalsIgnoreCase(base.getHost()));
        // Redirects are not followed, so a 3xx status is treated as a failure below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(5_000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        if (token != null)
            connection.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (body != null) {
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The length is known in advance, so the body is sent in a single fixed-size
                // stream.
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }
            }
            int status = connection.getResponseCode();
            // Only a 200 status reads the normal stream. Any other status reads the error stream,
            // which may be null.
            InputStream input = status == 200 ? connection.getInputStream() : connection.getErrorStream();
            if (input == null) throw new Failure("scan_network", "Serveur local inaccessible.");
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (InputStream source = input) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = source.read(buffer)) != -1) {
                    // Reading stops with an IOException once the body would exceed 2 MiB (2 x 1024
                    // x 1024 bytes).
                    if (response.size() + count > 2_097_152) throw new IOException("response_too_large");
                    response.write(buffer, 0, count);
                }
            }
            // A body that is not valid JSON throws JSONException, not Failure.
            JSONObject value = new JSONObject(new String(response.toByteArray(), StandardCharsets.UTF_8));
            // A failure status, or a 200 without status "ok", becomes a Failure. It uses the
            // server's error_code and message when present, and local defaults otherwise.
            if (status != 200 || !"ok".equals(value.optString("status")))
                throw new Failure(
                    value.optString("error_code", "scan_network"),
                    value.optString("message", "Serveur local inaccessible.")
                );
            // A missing data object throws JSONException.
            return value.getJSONObject("data");
        } finally { connection.disconnect(); }
    }
}
