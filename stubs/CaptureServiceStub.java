/*
 * Stand-in for the capture service, which can't be reached here: a small server on the JDK's own
 * HTTP server. Its licence endpoint refuses every key. Its type-document endpoint reads the
 * uploaded JPEG and scores how close its width:height is to an ID-1 card's 85.6:54.
 * Start it with: java stubs/CaptureServiceStub.java PORT
 */
package stubs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class CaptureServiceStub {
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ws/mobile/sdk-licenca", exchange -> answer(exchange, 401, "{\"type\":\"error\"}"));
        server.createContext("/ws/mobile/type-document", exchange -> answer(exchange, 200, typeDocument(exchange)));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("capture service stand-in at http://127.0.0.1:" + server.getAddress().getPort());
    }

    static String typeDocument(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headersEnd > 0 && name.find() && name.start() < headersEnd) {
                fields.put(name.group(1), part.substring(headersEnd + 4, part.length() - 2));
            }
        }
        String file = fields.getOrDefault("file", "");
        BufferedImage image = file.startsWith("\u00ff\u00d8")
                ? ImageIO.read(new ByteArrayInputStream(file.getBytes(ISO_8859_1))) : null;
        if (image == null || fields.getOrDefault("key", "").isEmpty()) {
            return "{\"type\":\"error\"}";
        }
        double card = 85.6 / 54;
        double ratio = (double) image.getWidth() / image.getHeight();
        double score = Math.max(0, 1 - Math.abs(ratio - card) / card);
        return String.format(Locale.ROOT, "{\"type\":\"success\",\"data\":{\"type\":\"%s\",\"score\":\"%.2f\"}}",
                score >= 0.9 ? "cartao" : "outro", score);
    }

    static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
