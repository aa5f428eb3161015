// Stand-in for the app's server (the "hub" API) and its sign-in service: a small HTTP server on
// localhost over the JSON files in data/. The app reaches it only through its server settings.
package com.beltalia.emismobile.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Starts the server: port from the argument, else -Dstub.port, else 8089 (0 picks a free one). */
public final class StubServer {
    private final HttpServer http;
    final Store store;
    private final Api api;
    private final SignIn signIn;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 8089);
        StubServer server = start(port);
        System.out.println("Server stand-in listening on " + server.baseUrl());
    }

    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    private StubServer(int port) throws IOException {
        store = new Store();
        api = new Api(store);
        signIn = new SignIn(store);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        api.port = port();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** What the app's server setting takes; ServiceClient adds "/hub". */
    public String baseUrl() {
        return "http://localhost:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        Request req = new Request(ex);
        Response res;
        try {
            synchronized (store) {
                if (req.path.startsWith("/hub/")) {
                    res = api.handle(req);
                } else if (req.path.startsWith("/s3/")) {
                    res = api.handleObjectStore(req);
                } else {
                    res = signIn.handle(req);
                }
            }
        } catch (Api.NotFound e) {
            res = Response.error(404, e.getMessage());
        } catch (BadRequest e) {
            res = Response.error(400, e.getMessage());
        } catch (RuntimeException e) {
            res = Response.error(400, "Bad request: " + e);
        }
        if (res == null) res = Response.error(404, "Not found: " + req.method + " " + req.path);
        for (Map.Entry<String, String> h : res.headers.entrySet()) ex.getResponseHeaders().add(h.getKey(), h.getValue());
        ex.getResponseHeaders().add("Content-Type", res.contentType);
        byte[] body = res.body;
        System.out.println(req.method + " " + req.path + " " + res.status);
        ex.sendResponseHeaders(res.status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    /** A request with its path (slashes collapsed), query, headers and body. */
    static final class Request {
        final String method;
        final String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final String authorization;
        final byte[] body;

        Request(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            // Slashes collapsed and a trailing one dropped: "hub//api/x/" is "hub/api/x".
            path = ex.getRequestURI().getRawPath().replaceAll("/+", "/").replaceAll("(.)/$", "$1");
            parseForm(ex.getRequestURI().getRawQuery(), query);
            authorization = ex.getRequestHeaders().getFirst("Authorization");
            try (InputStream in = ex.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                body = out.toByteArray();
            }
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as JSON; an empty or malformed body is a bad request. */
        JsonElement json() {
            try {
                JsonElement e = JsonParser.parseString(text());
                if (e.isJsonNull()) throw new BadRequest("Empty body");
                return e;
            } catch (com.google.gson.JsonParseException e) {
                throw new BadRequest("Malformed JSON body");
            }
        }

        JsonObject jsonObject() {
            JsonElement e = json();
            if (!e.isJsonObject()) throw new BadRequest("Body must be a JSON object");
            return e.getAsJsonObject();
        }

        Map<String, String> form() {
            Map<String, String> m = new LinkedHashMap<>();
            parseForm(text(), m);
            return m;
        }

        static void parseForm(String raw, Map<String, String> into) {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
    }

    static final class Response {
        final int status;
        final byte[] body;
        final String contentType;
        final Map<String, String> headers = new LinkedHashMap<>();

        Response(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        static Response json(JsonElement e) {
            return new Response(200, e.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        static Response text(int status, String s, String type) {
            return new Response(status, s.getBytes(StandardCharsets.UTF_8), type);
        }

        /** An error body in the shapes the app's error parsers read: issue[0].details.message, and details.text holding {"errorMessage"}. */
        static Response error(int status, String message) {
            JsonObject details = new JsonObject();
            details.addProperty("message", message);
            JsonObject text = new JsonObject();
            text.addProperty("errorMessage", message);
            details.addProperty("text", text.toString());
            JsonObject issue = new JsonObject();
            issue.add("details", details);
            JsonObject body = new JsonObject();
            com.google.gson.JsonArray issues = new com.google.gson.JsonArray();
            issues.add(issue);
            body.add("issue", issues);
            body.addProperty("message", message);
            Response r = json(body);
            return new Response(status, r.body, r.contentType);
        }

        static Response redirect(String location) {
            Response r = new Response(302, new byte[0], "text/plain");
            r.headers.put("Location", location);
            return r;
        }
    }

    static final class BadRequest extends RuntimeException {
        BadRequest(String message) {
            super(message);
        }
    }
}
