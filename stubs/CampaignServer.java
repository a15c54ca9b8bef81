/*
 * Stand-in for the campaign server, which can't be had here. JDK only:
 *
 *     java stubs/CampaignServer.java [port] [key]      (127.0.0.1:8080 and the example's key by default)
 *
 * It answers what CampaignWebUrlRequest posts to campaign/webUrl, {"data": <Base64 of the request's
 * JSON params, DES/ECB/PKCS5Padding with the key>}: it decrypts data with its key and replies
 * {"code":0,"msg":"ok","data":{"url":<the rewards page for that gameId and userId>}}, or a non-zero
 * code with a message when it can't. It prints each request it answers.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class CampaignServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String key = args.length > 1 ? args[1] : "example-game-key";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/campaign/webUrl", exchange -> answer(exchange, key));
        server.start();
        System.out.println("CampaignServer on " + server.getAddress() + ", POST /campaign/webUrl");
    }

    private static void answer(HttpExchange exchange, String key) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        try {
            String params = decrypt(field(body, "data"), key);
            String gameId = field(params, "gameId");
            String userId = field(params, "userId");
            if (gameId.isEmpty() || userId.isEmpty()) {
                throw new IllegalArgumentException("gameId and userId are required");
            }
            String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/rewards?gameId="
                    + URLEncoder.encode(gameId, StandardCharsets.UTF_8) + "&userId=" + URLEncoder.encode(userId, StandardCharsets.UTF_8);
            reply = "{\"code\":0,\"msg\":\"ok\",\"data\":{\"url\":\"" + url + "\"}}";
        } catch (Exception e) {
            reply = "{\"code\":1,\"msg\":\"cannot read the request: " + (e.getMessage() + "").replaceAll("[\"\\\\]", "'") + "\"}";
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body + " -> " + reply);
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String decrypt(String data, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
        return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
    }

    /** The string value of a field of a flat JSON object, "" when it has none. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) {
            return "";
        }
        Matcher escape = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1));
        StringBuilder value = new StringBuilder();
        while (escape.find()) {
            String e = escape.group(1);
            String c = e.length() == 5 ? String.valueOf((char) Integer.parseInt(e.substring(1), 16))
                    : e.equals("n") ? "\n" : e.equals("t") ? "\t" : e.equals("r") ? "\r" : e.equals("b") ? "\b" : e.equals("f") ? "\f" : e;
            escape.appendReplacement(value, Matcher.quoteReplacement(c));
        }
        return escape.appendTail(value).toString();
    }
}
