/*
 * STAND-IN, not the real thing: a small offer-wall server for the offer-wall SDK
 * (com.renlara.sdk.offerwalllibrary), whose wall page and points server are an ad service that is
 * not rebuilt here. It serves on loopback, keeps in memory each platform's and user's balance,
 * used order ids, install notices and activations, and the offers it shows.
 *
 * GET /wall, /point, /use_point (count, order_id), /install_notice, /installed and /activate
 * (package_name), each with platform_id and user_id. Every answer but the page is the user's
 * balance, {"point":N}; a refusal is a 4xx status with {"error":"..."}.
 */
package offerwall.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OfferWallServer {

    /** One user of one platform. */
    private static class Account {
        int balance;
        final Set<String> orderIds = new HashSet<>();
        final Set<String> notices = new HashSet<>();
        final Set<String> installed = new HashSet<>();
        final Set<String> activated = new HashSet<>();
    }

    private final Map<String, Integer> offers = new LinkedHashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;

    public OfferWallServer() {
        offers.put("com.example.game", 100);
        offers.put("com.example.reader", 50);
        offers.put("com.example.music", 30);
    }

    /** Starts on 127.0.0.1 with a free port; returns the base URL. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void setBalance(String platformId, String userId, int balance) {
        account(platformId, userId).balance = balance;
    }

    public synchronized int getBalance(String platformId, String userId) {
        return account(platformId, userId).balance;
    }

    public synchronized boolean hasNotice(String platformId, String userId, String packageName) {
        return account(platformId, userId).notices.contains(packageName);
    }

    public synchronized boolean isInstalled(String platformId, String userId, String packageName) {
        return account(platformId, userId).installed.contains(packageName);
    }

    /** The paths of the requests served so far, in order. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    private Account account(String platformId, String userId) {
        return accounts.computeIfAbsent(platformId + "\n" + userId, key -> new Account());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        String platformId = query.get("platform_id");
        String userId = query.get("user_id");
        int status = 200;
        String body;
        synchronized (this) {
            requests.add(path);
            if (platformId == null || userId == null) {
                status = 400;
                body = error("platform_id and user_id are required");
            } else if (path.equals("/wall")) {
                send(exchange, 200, "text/html", wallPage());
                return;
            } else {
                Account account = account(platformId, userId);
                String packageName = query.get("package_name");
                switch (path) {
                case "/point":
                    body = balance(account);
                    break;
                case "/use_point":
                    int count = parseCount(query.get("count"));
                    String orderId = query.get("order_id");
                    if (count <= 0 || orderId == null || orderId.isEmpty()) {
                        status = 400;
                        body = error("count above 0 and order_id are required");
                    } else if (account.orderIds.contains(orderId)) {
                        status = 409;
                        body = error("order id already used");
                    } else if (count > account.balance) {
                        status = 402;
                        body = error("not enough points");
                    } else {
                        account.orderIds.add(orderId);
                        account.balance -= count;
                        body = balance(account);
                    }
                    break;
                case "/install_notice":
                case "/installed":
                case "/activate":
                    if (!offers.containsKey(packageName)) {
                        status = 404;
                        body = error("no such offer");
                    } else if (path.equals("/install_notice")) {
                        account.notices.add(packageName);
                        body = balance(account);
                    } else if (!account.notices.contains(packageName)) {
                        status = 409;
                        body = error("no install notice for this offer");
                    } else if (path.equals("/installed")) {
                        account.installed.add(packageName);
                        body = balance(account);
                    } else if (!account.activated.add(packageName)) {
                        status = 409;
                        body = error("offer already activated");
                    } else {
                        account.balance += offers.get(packageName);
                        body = balance(account);
                    }
                    break;
                default:
                    status = 404;
                    body = error("no such path");
                }
            }
        }
        send(exchange, status, "application/json", body);
    }

    private String wallPage() throws UnsupportedEncodingException {
        StringBuilder page = new StringBuilder();
        page.append("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Offer wall</title>")
                .append("<script>function sdkEventHook(json){var e=JSON.parse(json);")
                .append("document.getElementById('events').innerHTML+='<li>'+e.type+' '+e.package_name+'</li>';}")
                .append("</script></head><body><h1>Offers</h1><ul>");
        for (Map.Entry<String, Integer> offer : offers.entrySet()) {
            String data = URLEncoder.encode("{\"package_name\":\"" + offer.getKey() + "\"}", "UTF-8");
            page.append("<li>").append(offer.getKey()).append(": ").append(offer.getValue()).append(" points ")
                    .append("<a href=\"smaugBattle?act=100&em=0&data=").append(data).append("\">install</a> ")
                    .append("<a href=\"smaugBattle?act=101&em=0&data=").append(data).append("\">open</a></li>");
        }
        page.append("</ul><a href=\"smaugBattle?act=102&em=0&data=\">close</a><ul id=\"events\"></ul></body></html>");
        return page.toString();
    }

    private static int parseCount(String count) {
        try {
            return Integer.parseInt(count);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String balance(Account account) {
        return "{\"point\":" + account.balance + "}";
    }

    private static String error(String message) {
        return "{\"error\":\"" + message + "\"}";
    }

    private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> result = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    result.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return result;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
