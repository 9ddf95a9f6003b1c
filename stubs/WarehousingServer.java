/*
 * Stand-in for the warehousing web service, which can't be had here. Listens on 127.0.0.1 only
 * and keeps the devices it registers in memory:
 *
 *     java -cp target/classes stubs/WarehousingServer.java 8089
 *
 * GET /api/equipment/warehousing?mu=..&un=.. with the header s-key = AESUtil.encrypt(mu) answers
 * {"rescode":200,"data":{"deviceId":"SB…","muid":"<mu>"}}, the same deviceId again for a known mu;
 * rescode 400 when mu or un is missing or empty, 401 when s-key does not match.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import draravik.utils.AESUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class WarehousingServer {
    private static final Map<String, String> devices = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/equipment/warehousing", WarehousingServer::warehousing);
        server.start();
        System.out.println("warehousing server on http://127.0.0.1:" + port + "/api/equipment/warehousing");
    }

    private static void warehousing(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        String mu = query.get("mu");
        String un = query.get("un");

        String body;
        if (mu == null || mu.isEmpty() || un == null || un.isEmpty()) {
            body = "{\"rescode\":400,\"msg\":\"mu and un are required\"}";
        } else if (!sKey(mu).equals(exchange.getRequestHeaders().getFirst("s-key"))) {
            body = "{\"rescode\":401,\"msg\":\"bad s-key\"}";
        } else {
            String deviceId;
            synchronized (devices) {
                deviceId = devices.computeIfAbsent(mu, k -> String.format("SB%09d", devices.size() + 1));
            }
            String muid = mu.replace("\\", "\\\\").replace("\"", "\\\"");
            body = "{\"rescode\":200,\"data\":{\"deviceId\":\"" + deviceId + "\",\"muid\":\"" + muid + "\"}}";
        }
        System.out.println(exchange.getRequestURI() + " -> " + body);

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String sKey(String mu) throws IOException {
        try {
            return AESUtil.encrypt(mu);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
