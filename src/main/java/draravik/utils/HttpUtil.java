/*
 * Sends one GET request and returns the response body as UTF-8 text. The param map is URL-encoded
 * into a query string and appended to the URL, and the header map becomes request headers. A
 * status outside 200–299 ends in an IOException, and the connection is disconnected on every path,
 * including a thrown one.
 */
package draravik.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP 工具：GET 请求，参数拼成查询串，返回响应正文。
 */
public class HttpUtil {
    /**
     * Milliseconds, used for both the connect and the read timeout, so an unreachable server fails
     * after about 5 s in either phase.
     */
    private static final int TIMEOUT = 5000;

    /**
     * 发送 GET 请求。服务器不可达、超时或状态码不是 2xx 时抛出异常。
     */
    public static String doGet(String url, Map<String, String> header, Map<String, String> param) throws Exception {
        StringBuilder query = new StringBuilder();
        if (param != null) {
            for (Map.Entry<String, String> entry : param.entrySet()) {
                // Only the first pair goes without a leading &, so {mu=A B, un=1} gives
                // mu=A+B&un=1, with pairs in the map's iteration order.
                query.append(query.length() == 0 ? "" : "&")
                        .append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8))
                        .append("=")
                        .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
            }
        }
        if (query.length() > 0) {
            url += (url.contains("?") ? "&" : "?") + query;
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (header != null) {
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            // getResponseCode sends the request, so a 4xx or 5xx is reported here by its status
            // before getInputStream is reached.
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP 状态码: " + status);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                // Always decoded as UTF-8, whatever charset the response declares.
                return out.toString(StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }
}
