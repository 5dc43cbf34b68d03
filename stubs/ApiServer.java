/*
 * Stand-in for the analytics API server, which can't be had here. It takes the store's upload form
 * (method, compress, event), Base64-decodes event, inflates it when compress is 1, parses the JSON
 * batch, prints it on one line, keeps it in batches and answers {"return_code":0}; a body it can't
 * decode gets {"return_code":1}. Start: java stubs/ApiServer.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer {

    /** One upload: the form's method, the app key and the events, each event a map. */
    public record Batch(String method, Object appKey, List<?> events) {}

    public static final List<Batch> batches = new CopyOnWriteArrayList<>();

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|-?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?|true|false|null|[{}\\[\\]:,])");

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("API stand-in listening on http://127.0.0.1:" + args[0] + "/");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            int code = 0;
            try {
                Map<String, String> form = new HashMap<>();
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                    String[] kv = pair.split("=", 2);
                    form.put(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv[1], UTF_8));
                }
                byte[] body = Base64.getDecoder().decode(form.get("event"));
                String text = new String("1".equals(form.get("compress")) ? inflate(body) : body, UTF_8);
                Matcher json = TOKEN.matcher(text);
                Map<?, ?> data = (Map<?, ?>) value(json, token(json));
                if (!text.substring(json.regionStart()).isBlank()) {
                    throw new IllegalArgumentException("text after the JSON");
                }
                Batch batch = new Batch(form.get("method"), data.get("ak"), (List<?>) data.get("data"));
                batches.add(batch);
                System.out.println(batch);
            } catch (RuntimeException | DataFormatException e) {
                code = 1;
            }
            byte[] reply = ("{\"return_code\":" + code + "}").getBytes(UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static byte[] inflate(byte[] data) throws DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!inflater.finished()) {
            int n = inflater.inflate(buf);
            if (n == 0 && inflater.needsInput()) {
                throw new DataFormatException("truncated zlib data");
            }
            out.write(buf, 0, n);
        }
        inflater.end();
        return out.toByteArray();
    }

    private static String token(Matcher json) {
        if (!json.lookingAt()) {
            throw new IllegalArgumentException("bad JSON at " + json.regionStart());
        }
        String token = json.group(1);
        json.region(json.end(), json.regionEnd());
        return token;
    }

    /** The JSON value that begins with token t: objects become maps, arrays lists. */
    private static Object value(Matcher json, String t) {
        if ("{".equals(t) || "[".equals(t)) {
            Map<Object, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            String close = "{".equals(t) ? "}" : "]";
            for (String next = token(json); !close.equals(next); ) {
                if ("{".equals(t)) {
                    Object key = value(json, next);
                    if (!":".equals(token(json)) || !(key instanceof String)) {
                        throw new IllegalArgumentException("bad JSON key " + key);
                    }
                    map.put(key, value(json, token(json)));
                } else {
                    list.add(value(json, next));
                }
                next = token(json);
                if (",".equals(next)) {
                    next = token(json);
                } else if (!close.equals(next)) {
                    throw new IllegalArgumentException("bad JSON at " + json.regionStart());
                }
            }
            return "{".equals(t) ? map : list;
        }
        switch (t) {
            case "true": case "false": return Boolean.valueOf(t);
            case "null": return null;
        }
        if (!t.startsWith("\"")) {
            return t.matches("-?\\d+") ? (Object) Long.valueOf(t) : Double.valueOf(t);
        }
        StringBuilder b = new StringBuilder();
        for (int i = 1; i < t.length() - 1; i++) {
            char c = t.charAt(i);
            if (c == '\\') {
                c = t.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(t.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if ("bfnrt".indexOf(c) >= 0) {
                    c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                }
            }
            b.append(c);
        }
        return b.toString();
    }
}
