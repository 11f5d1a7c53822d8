// Stand-in for Discord's HTTP API (webhooks and bot role calls) on 127.0.0.1: not Discord.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Answers what the mod sends: webhook POST (with {@code wait=true} it returns the created message
 * as JSON with an id), webhook message PATCH, and the bot's role PUT/DELETE under
 * {@code /api/v10/guilds/<guild>/members/<user>/roles/<role>}. Each request is printed as one line.
 */
public final class DiscordStandIn {
    private static HttpServer server;
    private static final List<String> REQUESTS = new ArrayList<>();
    /**
     * Message ids count up from this value, unlike Discord's snowflake ids, which carry a creation
     * time.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong(100000000000000001L);

    private DiscordStandIn() {
    }

    /** Starts it (once) on the given port, 0 for a free one, and returns its base URL. */
    public static synchronized String start(int port) {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            server.setExecutor(Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "discord-stand-in");
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/", DiscordStandIn::handle);
            server.start();
        }
        return baseUrl();
    }

    public static synchronized String baseUrl() {
        return server == null ? null : "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The lines printed so far, oldest first. */
    public static List<String> requests() {
        synchronized (REQUESTS) {
            return new ArrayList<>(REQUESTS);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String line = "[discord] " + method + " " + path + (query == null ? "" : "?" + query)
                + (auth == null ? "" : " auth=" + auth) + (body.isEmpty() ? "" : " " + body.replace("\n", "\\n"));
        synchronized (REQUESTS) {
            REQUESTS.add(line);
        }
        System.out.println(line);

        String[] parts = path.split("/");
        int status;
        String reply = "";
        if (path.startsWith("/api/webhooks/") && parts.length == 5 && method.equals("POST")) {
            boolean wait = query != null && List.of(query.split("&")).contains("wait=true");
            status = wait ? 200 : 204;
            // The created message holds only an id and a type, where Discord returns the whole
            // message object; any webhook id and token are accepted.
            reply = wait ? "{\"id\":\"" + NEXT_ID.getAndIncrement() + "\",\"type\":0}" : "";
        } else if (path.startsWith("/api/webhooks/") && parts.length == 7 && parts[5].equals("messages") && method.equals("PATCH")) {
            status = 200;
            reply = "{\"id\":\"" + parts[6] + "\",\"type\":0}";
        } else if (path.matches("/api/v10/guilds/[^/]+/members/[^/]+/roles/[^/]+") && (method.equals("PUT") || method.equals("DELETE"))) {
            // Any token after "Bot " passes and nothing is checked against the guild, unlike
            // Discord, which validates the token and the bot's permissions.
            status = auth != null && auth.startsWith("Bot ") ? 204 : 401;
        } else {
            status = 404;
            reply = "{\"message\":\"Unknown route\",\"code\":0}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        if (!reply.isEmpty()) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
