package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the panel servers that the app names (panel.example and
 * console.vpnprovider.example), which can't be had here. It serves, on this machine's loopback,
 * from plain files in its data folder:
 * <ul>
 * <li>GET /api/server_info: servers.json as it is;</li>
 * <li>GET /updater/edfd5c057e0ca93180cdde5ace907e: payloads.json as it is;</li>
 * <li>POST /api/reset_password (form fields email, old_pass, user_pass): checks them against
 * accounts.properties (email=password) and stores the new password there.</li>
 * </ul>
 * Run it alone with {@code java stubs/panel/stub/PanelServer.java PORT DATA_FOLDER}; tests start
 * it in-process. The app reaches it through the system property panel.url.
 */
public class PanelServer {
    private final HttpServer server;
    private final Path data;

    public PanelServer(int port, Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/server_info", exchange -> serveFile(exchange, "servers.json"));
        server.createContext("/updater/edfd5c057e0ca93180cdde5ace907e", exchange -> serveFile(exchange, "payloads.json"));
        server.createContext("/api/reset_password", this::resetPassword);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        PanelServer panel = new PanelServer(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Panel stand-in serving " + args[1] + " at " + panel.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        if (!exchange.getRequestMethod().equals("GET")) {
            send(exchange, 405, message("GET only"));
        } else {
            send(exchange, 200, Files.readString(data.resolve(name)));
        }
    }

    private synchronized void resetPassword(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            send(exchange, 405, message("POST only"));
            return;
        }
        Map<String, String> form = new HashMap<>();
        try (InputStream body = exchange.getRequestBody()) {
            for (String pair : new String(body.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] field = pair.split("=", 2);
                if (field.length == 2) {
                    form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
                }
            }
        }
        Path file = data.resolve("accounts.properties");
        Properties accounts = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            accounts.load(reader);
        }
        String email = form.getOrDefault("email", "");
        String password = accounts.getProperty(email);
        if (password == null) {
            send(exchange, 404, message("No account with this email"));
        } else if (!password.equals(form.get("old_pass"))) {
            send(exchange, 401, message("Old password is incorrect"));
        } else {
            accounts.setProperty(email, form.getOrDefault("user_pass", ""));
            try (Writer writer = Files.newBufferedWriter(file)) {
                accounts.store(writer, null);
            }
            send(exchange, 200, message("Password changed"));
        }
    }

    private static String message(String text) {
        return "{\"message\": \"" + text + "\"}";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
