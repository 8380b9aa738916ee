// Stand-in for the portal (api.portal.example:9511) that the app talks to, which can't be had here.
// It issues tokens, keeps which device codes are activated, answers the channels and current shows
// from the data files beside it, and serves the icons, images and streams that they point at.
// Run it with `java stubs/portal/Portal.java`; a viewer activates a code at /activate?code=CODE.
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Portal {
    private static final Path DATA = Path.of("stubs/portal");
    private final Map<String, String> codeOfToken = new ConcurrentHashMap<>();
    private final Set<String> activated = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        start();
    }

    public static HttpServer start() throws IOException {
        Portal portal = new Portal();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 9511), 0);
        server.createContext("/", exchange -> {
            try {
                portal.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        switch (path) {
            case "/api/GetTOKEN":
                String token = UUID.randomUUID().toString();
                codeOfToken.put(token, field(body, "key"));
                json(exchange, 200, "\"" + token + "\"");
                break;
            case "/api/ValidateRoku":
                String code = field(body, "ROKUCode");
                boolean valid = isActivated(field(body, "TOKEN"), code);
                json(exchange, 200, "\"" + valid + "\"");
                break;
            case "/api/Streams":
                String streamsToken = find(query, "TOKEN=(.*)");
                if (isActivated(streamsToken, codeOfToken.get(streamsToken))) {
                    json(exchange, 200, Files.readString(DATA.resolve("channels.json")));
                } else {
                    json(exchange, 401, "\"device not activated\"");
                }
                break;
            case "/api/GetCurrentShow":
                json(exchange, 200, shows(find(query, "EPGID=(.*)")));
                break;
            case "/activate":
                activated.add(find(query, "code=(.*)"));
                json(exchange, 200, "\"activated\"");
                break;
            case "/deactivate":
                activated.remove(find(query, "code=(.*)"));
                json(exchange, 200, "\"deactivated\"");
                break;
            default:
                Path file = DATA.resolve(path.substring(1));
                boolean found = Files.isRegularFile(file);
                byte[] bytes = found ? Files.readAllBytes(file) : new byte[0];
                exchange.sendResponseHeaders(found ? 200 : 404, found ? bytes.length : -1);
                exchange.getResponseBody().write(bytes);
        }
    }

    private boolean isActivated(String token, String code) {
        return code != null && code.equals(codeOfToken.get(token)) && activated.contains(code);
    }

    // The current shows of an EPG id from shows.tsv, or a Content that says there are none.
    private static String shows(String epgId) throws IOException {
        StringJoiner array = new StringJoiner(",", "[", "]");
        for (String line : Files.readAllLines(DATA.resolve("shows.tsv"))) {
            String[] show = line.split("\t");
            if (show[0].equals(epgId)) {
                array.add("{\"channelshortname\":\"" + show[1] + "\",\"title\":\"" + show[2]
                        + "\",\"description\":\"" + show[3] + "\",\"imageurl\":\"" + show[4] + "\"}");
            }
        }
        return array.length() > 2 ? array.toString() : "\"no show for EPGID " + epgId + "\"";
    }

    private static String field(String json, String name) {
        return find(json, "\"" + name + "\"\\s*:\\s*\"([^\"]*)\"");
    }

    private static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text == null ? "" : text);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static void json(HttpExchange exchange, int status, String content) throws IOException {
        byte[] bytes = ("{\"Content\":" + content + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
