/*
 * Stand-in for the services the SDK talks to, which can't be had here: the validation service
 * (hash key), the app service (app validate) and the member endpoint. It runs on the JDK's own
 * HTTP server on loopback and answers from stand-in.properties beside it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    private static final Pattern JSON_STRING = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"");

    private final Properties data = new Properties();
    private final HttpServer server;

    private StandInServer(Path dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile)) {
            data.load(reader);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/sdk/hash-key", this::hashKey);
        server.createContext("/v1/app/validate", this::validateApp);
        server.createContext("/member/account", this::account);
        server.start();
    }

    /** Listens on a free loopback port until stop(). */
    public static StandInServer start(Path dataFile) throws IOException {
        return new StandInServer(dataFile);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The certificate SHA-1 registered for the client id, when the secret is the client's. */
    private void hashKey(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String client = "client." + form.get("client_id");
        if (known(client + ".secret", form.get("client_secret"))) {
            answer(exchange, 200, "{\"android_certificate\":\"" + data.getProperty(client + ".certificate") + "\"}");
        } else {
            answer(exchange, 401, "{\"error\":\"invalid_client\",\"error_description\":\"unknown client or wrong secret\"}");
        }
    }

    /** The app's endpoint, when the signature (sha1@package) and the X-App-Token key are the app's. */
    private void validateApp(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String app = "app." + form.get("application_id");
        if (known(app + ".signature", form.get("signature"))
                && known(app + ".key", exchange.getRequestHeaders().getFirst("X-App-Token"))) {
            answer(exchange, 200, "{\"endpoint\":\"" + url() + data.getProperty(app + ".endpoint") + "\"}");
        } else {
            answer(exchange, 403, "{}");
        }
    }

    /** Refuses an unknown token, else tells whether the account body's checksum is right. */
    private void account(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("X-App-Token");
        if (!Arrays.asList(data.getProperty("member.tokens").split(",")).contains(token)) {
            answer(exchange, 401, "{}");
            return;
        }
        Map<String, String> body = new HashMap<>();
        Matcher field = JSON_STRING.matcher(read(exchange));
        while (field.find()) {
            body.put(field.group(1), field.group(2));
        }
        String checksum = sha1(body.get("user_id") + body.get("session") + data.getProperty("member.passkey"));
        answer(exchange, 200, "{\"user_id\":\"" + body.get("user_id") + "\",\"checksum_valid\":"
                + checksum.equals(body.get("checksum")) + "}");
    }

    private boolean known(String property, String value) {
        return value != null && value.equals(data.getProperty(property));
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : read(exchange).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String sha1(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
