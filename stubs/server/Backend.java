/*
 * Stand-in for the app's backend (the site R.string.website names), which is no part of this
 * project and can't be had: a small working HTTP server on this machine's loopback.
 *   app_info.php          -> {"user_id":...}: the request's id when known, else a new user
 *   balance.php           -> {"balance":...}: action=query, or action=boost to credit one ad's worth
 *   load_interstitial.php -> the next ad in turn for the request's lang, {"result":"not_yet"} when
 *                            none has that lang, the bare body null when the data file holds no ad
 *   media/...             -> the ads' images and video
 * Users and balances live in the server while it runs; ads are read from a tab-separated data file.
 * Run from the project's root: java stubs/server/Backend.java [port] [ads file]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Backend {

    /** What one watched ad credits to the user's balance. */
    static final int AD_WORTH = 10;
    static final Path MEDIA = Path.of("stubs/server/media");

    static final Map<String, Integer> balances = new HashMap<>();
    static final List<Map<String, String>> ads = new ArrayList<>();
    static int nextAd = 0;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        List<String> lines = Files.readAllLines(Path.of(args.length > 1 ? args[1] : "stubs/server/ads.tsv"));
        for (int i = 1; i < lines.size(); i++) {
            if (lines.get(i).isBlank()) continue;
            String[] names = lines.get(0).split("\t"), values = lines.get(i).split("\t");
            Map<String, String> ad = new HashMap<>();
            for (int c = 0; c < names.length; c++) ad.put(names[c], values[c]);
            ad.put("ad_id", String.valueOf(i));
            ads.add(ad);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                answer(exchange, 400, e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("Backend listening on http://localhost:" + port + "/");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/media/")) {
            Path file = MEDIA.resolve(path.substring("/media/".length()));
            if (!Files.isRegularFile(file)) {
                answer(exchange, 404, new byte[0]);
                return;
            }
            answer(exchange, 200, Files.readAllBytes(file));
            return;
        }
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String id = form.getOrDefault("id", "");
        switch (path) {
            case "/app_info.php":
                if (!balances.containsKey(id)) {
                    id = String.valueOf(balances.size() + 1);
                    balances.put(id, 0);
                }
                json(exchange, Map.of("user_id", id));
                break;
            case "/balance.php":
                if ("boost".equals(form.get("action"))) {
                    if (!balances.containsKey(id)) {
                        answer(exchange, 404, new byte[0]);
                        return;
                    }
                    balances.put(id, balances.get(id) + AD_WORTH);
                }
                json(exchange, Map.of("balance", String.valueOf(balances.getOrDefault(id, 0))));
                break;
            case "/load_interstitial.php":
                loadInterstitial(exchange, form.getOrDefault("lang", ""));
                break;
            default:
                answer(exchange, 404, new byte[0]);
        }
    }

    static void loadInterstitial(HttpExchange exchange, String lang) throws IOException {
        if (ads.isEmpty()) {
            answer(exchange, 200, "null".getBytes(StandardCharsets.UTF_8));
            return;
        }
        for (int tried = 0; tried < ads.size(); tried++) {
            Map<String, String> ad = ads.get(nextAd);
            nextAd = (nextAd + 1) % ads.size();
            if (ad.get("lang").equals(lang)) {
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
                Map<String, String> answer = new HashMap<>(ad);
                answer.put("result", "ready");
                answer.put("advr_logo", base + ad.get("advr_logo"));
                answer.put("adv_media", base + ad.get("adv_media"));
                json(exchange, answer);
                return;
            }
        }
        json(exchange, Map.of("result", "not_yet"));
    }

    static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2)
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    static void json(HttpExchange exchange, Map<String, String> fields) throws IOException {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (json.length() > 1) json.append(',');
            json.append(quote(field.getKey())).append(':').append(quote(field.getValue()));
        }
        answer(exchange, 200, json.append('}').toString().getBytes(StandardCharsets.UTF_8));
    }

    static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

}
