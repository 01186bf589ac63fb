/*
 * Stand-in for the ElnoVik servers (test code, not part of the app): the app's own server cannot be had
 * here, so this small server answers every call the app makes, on the loopback at port 80 (HTTP) and
 * 443 (HTTPS, key from -Dstub.server.keystore, made by stubs/server/keystore.xml). The JVM hosts file
 * stubs/server/hosts points the app's hosts at 127.0.0.1. Started by the tests and by the README's
 * start launcher (main). The answers are computed by StubBackend from stubs/server/data.json and from
 * what the app sent before.
 */
package com.elnovik.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    /** JVM-wide key of the request log: Robolectric may load this class once per sandbox class loader. */
    private static final String LOG_KEY = "stub.server.requests";
    private static final char[] PASSWORD = "elnovik".toCharArray();
    private static StubServer instance;

    private final List<Map<String, String>> requests;

    private StubServer(List<Map<String, String>> requests) {
        this.requests = requests;
    }

    /** Starts the server once per JVM (binds 127.0.0.1:80 and :443) and returns it. */
    @SuppressWarnings("unchecked")
    public static StubServer start() {
        synchronized (System.getProperties()) {
            if (instance != null) {
                return instance;
            }
            List<Map<String, String>> log = (List<Map<String, String>>) System.getProperties().get(LOG_KEY);
            if (log == null) {
                log = Collections.synchronizedList(new ArrayList<>());
                bind(log);
                System.getProperties().put(LOG_KEY, log);
            }
            instance = new StubServer(log);
            return instance;
        }
    }

    /** The start launcher's entry: runs the server until the process is stopped. */
    public static void main(String[] args) {
        start();
        System.out.println("ElnoVik server stand-in listening on 127.0.0.1:80 and :443");
    }

    /**
     * Every request received, oldest first; each has "method", "host", "path" (raw, undecoded),
     * "query" and "body".
     */
    public List<Map<String, String>> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The requests whose path contains the given text. */
    public List<Map<String, String>> requests(String pathPart) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> r : requests()) {
            if (r.get("path").contains(pathPart)) {
                found.add(r);
            }
        }
        return found;
    }

    private static void bind(List<Map<String, String>> log) {
        try {
            StubBackend backend = new StubBackend(Paths.get(System.getProperty("stub.server.data", "stubs/server/data.json")));
            ExecutorService executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            });
            InetAddress loopback = InetAddress.getByName("127.0.0.1");

            HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
            http.createContext("/", ex -> handle(ex, "http", backend, log));
            http.setExecutor(executor);

            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("stub.server.keystore", "target/stub-server.p12"))) {
                keyStore.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", ex -> handle(ex, "https", backend, log));
            https.setExecutor(executor);

            http.start();
            https.start();
        } catch (Exception e) {
            throw new IllegalStateException("Server stand-in could not start", e);
        }
    }

    private static void handle(HttpExchange ex, String scheme, StubBackend backend, List<Map<String, String>> log) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "127.0.0.1" : host.replaceFirst(":\\d+$", "");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> request = new LinkedHashMap<>();
            request.put("method", ex.getRequestMethod());
            request.put("host", host);
            request.put("path", ex.getRequestURI().getRawPath());
            request.put("query", ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery());
            request.put("body", body);
            log.add(Collections.unmodifiableMap(request));

            StubBackend.Answer answer = backend.answer(ex.getRequestMethod(), scheme, host, ex.getRequestURI().getRawPath(),
                    request.get("query"), body);
            if (answer.body == null) {
                ex.sendResponseHeaders(answer.status, -1);
            } else {
                ex.getResponseHeaders().set("Content-Type", answer.contentType);
                ex.sendResponseHeaders(answer.status, answer.body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(answer.body);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }
}
