// Part of the stand-in for the platform server: reads a call, lets a subclass answer it, and
// sends the reply.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

abstract class StubHandler implements HttpHandler {

    /** One call: its method, its decoded path segments, its query and its body. */
    static final class Call {
        final String method;
        final List<String> path = new ArrayList<>();
        final Map<String, String> query = new HashMap<>();
        final String body;

        Call(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            // Segments are decoded as the hub commands encode them, with URLEncoder: "+" is a space.
            for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
                if (!segment.isEmpty()) {
                    path.add(decode(segment));
                }
            }
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
        }

        /** Path segment i, or null past the end. */
        String seg(int i) {
            return i < path.size() ? path.get(i) : null;
        }

        /** The path from segment i on, joined by "/", e.g. "streams/graphs/counts". */
        String route(int from) {
            return String.join("/", path.subList(Math.min(from, path.size()), path.size()));
        }

        boolean is(String method, String route, int from) {
            return this.method.equals(method) && route(from).equals(route);
        }

        private static String decode(String text) throws UnsupportedEncodingException {
            return URLDecoder.decode(text, "UTF-8");
        }
    }

    /** The status, body and content type to send back. */
    static final class Reply {
        final int status;
        final String body;
        final String type;

        Reply(int status, String body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        static Reply json(Object json) {
            return new Reply(200, String.valueOf(json), "application/json");
        }

        static Reply text(String text) {
            return new Reply(200, text, "text/plain");
        }

        static Reply error(int status, String message) {
            return new Reply(status, message, "text/plain");
        }

        /** The hub services' wrapper: {"success":true,"result":...}. */
        static Reply hub(Object result) {
            return json(new JSONObject().put("success", true).put("result", result));
        }

        /** The hub services' failure: {"success":false,"Error":"..."}. */
        static Reply hubError(String message) {
            return json(new JSONObject().put("success", false).put("Error", message));
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = answer(new Call(exchange));
            if (reply == null) {
                reply = Reply.error(404, "No such call: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            }
        } catch (Exception e) {
            reply = Reply.error(500, String.valueOf(e));
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type + ";charset=UTF-8");
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The reply to a call, or null for a call this handler does not serve. */
    abstract Reply answer(Call call) throws Exception;
}
