/*
 * Stand-in for the report server behind ReportService's https://service.example, which can't be
 * had here. A small HTTPS server on this machine: it takes /Ads/report and /Ads/dailyReport (form
 * field "report", JSON) and /Flows/reportImp and /Flows/reportClick (query pkg, vc, placement),
 * keeps what it got, and answers {"ret":200}, or {"ret":400} for a request missing those fields.
 * Runs reach it by mapping service.example to 127.0.0.1 (-Djdk.net.hosts.file) and trusting its
 * certificate (-Djavax.net.ssl.trustStore), so BASE_URL stays as written.
 */
package com.gallavik.commontools.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReportServer {

    /**
     * One request the server took: its method, path and form or query fields.
     */
    public static class Received {

        public final String method;

        public final String path;

        public final Map<String, String> fields;

        Received(String method, String path, Map<String, String> fields) {
            this.method = method;
            this.path = path;
            this.fields = fields;
        }
    }

    private static final List<String> REPORT_FIELDS = Arrays.asList("report");

    private static final List<String> FLOW_FIELDS = Arrays.asList("pkg", "vc", "placement");

    private final HttpsServer server;

    private final List<Received> received = new ArrayList<>();

    private volatile String answer = "{\"ret\":200}";

    private ReportServer(HttpsServer server) {
        this.server = server;
    }

    /**
     * Starts on 127.0.0.1:port with the key pair in a PKCS12 key store.
     */
    public static ReportServer start(String keyStorePath, char[] password, int port)
            throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream is = new FileInputStream(keyStorePath)) {
            keyStore.load(is, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ReportServer reportServer = new ReportServer(https);
        reportServer.handle("/Ads/report", REPORT_FIELDS);
        reportServer.handle("/Ads/dailyReport", REPORT_FIELDS);
        reportServer.handle("/Flows/reportImp", FLOW_FIELDS);
        reportServer.handle("/Flows/reportClick", FLOW_FIELDS);
        https.start();
        return reportServer;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The body answered to a request that has all its fields; {"ret":200} until changed.
     */
    public void setAnswer(String body) {
        answer = body;
    }

    /**
     * A copy of what the server took so far, oldest first.
     */
    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private void handle(final String path, final List<String> required) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getRawQuery();
                String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                Map<String, String> fields = parseForm(query);
                fields.putAll(parseForm(body));
                synchronized (received) {
                    received.add(new Received(exchange.getRequestMethod(), path, fields));
                }
                String reply = fields.keySet().containsAll(required) ? answer : "{\"ret\":400}";
                byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(bytes);
                }
            }
        });
    }

    private static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return fields;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            fields.put(key, value);
        }
        return fields;
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = is.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
