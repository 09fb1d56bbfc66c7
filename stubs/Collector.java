/*
 * Stand-in for the collector at https://collector.mobile.talrezo.com, which can't be had here.
 * An HTTPS server on port 443 of this machine (port 443 needs root) with the certificate in
 * stubs/collector.p12 (SAN dns:collector.mobile.talrezo.com). The JVM that uploads reaches it
 * through -Djdk.net.hosts.file=stubs/hosts and trusts it through
 * -Djavax.net.ssl.trustStore=stubs/collector.p12 (password changeit).
 *
 * It reads the Msg field, URL-decodes, Base64-decodes and inflates it, prints the payload's JSON
 * and answers {"UID":n}: a new UID when the payload's UID is 0 or less, the same one otherwise.
 *
 * Alone, from the project root: java stubs/Collector.java
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Collector implements HttpHandler {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Pattern UID = Pattern.compile("\"UID\":(-?\\d+)");
    private static final AtomicInteger lastUid = new AtomicInteger();

    /** The payloads that arrived, in order. */
    public static final List<String> payloads = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Collector stand-in listening on 127.0.0.1:443");
    }

    public static HttpsServer start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/collector.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new Collector());
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
        String payload = decode(body);
        System.out.println(payload);
        payloads.add(payload);

        Matcher uid = UID.matcher(payload);
        int given = uid.find() ? Integer.parseInt(uid.group(1)) : 0;
        answer(exchange, "{\"UID\":" + (given > 0 ? given : lastUid.incrementAndGet()) + "}");
    }

    /** Msg=<URL-encoded Base64 of the deflated JSON> back to the JSON. */
    private static String decode(String body) throws IOException {
        String msg = body.substring(body.indexOf("Msg=") + 4);
        byte[] deflated = Base64.getDecoder().decode(URLDecoder.decode(msg, StandardCharsets.UTF_8));
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        new InflaterInputStream(new ByteArrayInputStream(deflated)).transferTo(json);
        return json.toString(StandardCharsets.UTF_8);
    }

    public static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
