/*
 * Stand-in for the company's ERP server, which can't be had here: every answer is computed from
 * the request and the data file data/data.json (users, depots, customers, products, orders,
 * locations, stock); saves are kept in memory, so later answers see them. Each screen's paths are registered by a *Routes class.
 */
package com.syrizo.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

public class ErpStub {
    public static final String DATA_DIR = System.getProperty("stub.data", "stubs/server/data");
    private static ErpStub instance;

    /** The data file as loaded, changed by the saves since the last reset. */
    public JSONObject data;
    /** What each save path has recorded, by path. */
    public final JSONObject records = new JSONObject();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<String, Function<Request, JSONObject>> routes = new HashMap<>();
    private final HttpServer server;

    /** One request: its form params, and the logged-in user (null when the token is unknown). */
    public static class Request extends HashMap<String, String> {
        public JSONObject user;

        public String get(String key, String def) {
            return containsKey(key) ? get(key) : def;
        }

        public int num(String key) {
            try {
                return (int) Double.parseDouble(get(key, "0"));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    private ErpStub(int port) throws IOException {
        reset();
        IndexRoutes.register(this);
        ProductRoutes.register(this);
        CountRoutes.register(this);
        InfoVerifyRoutes.register(this);
        InOutRoutes.register(this);
        PackMoveRoutes.register(this);
        InvDeoutRoutes.register(this);
        CbDpRoutes.register(this);
        DzRoutes.register(this);
        ShllPackRoutes.register(this);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once on 127.0.0.1:port; later calls return the running one. */
    public static synchronized ErpStub start(int port) throws IOException {
        if (instance == null) instance = new ErpStub(port);
        return instance;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        start(port);
        System.out.println("ERP stand-in listening on http://127.0.0.1:" + port);
    }

    /** Reloads the data file and forgets every save and session. */
    public synchronized void reset() throws IOException {
        data = JSON.parseObject(new String(Files.readAllBytes(new File(DATA_DIR, "data.json").toPath()), StandardCharsets.UTF_8));
        records.clear();
        sessions.clear();
    }

    public void on(String path, Function<Request, JSONObject> handler) {
        routes.put(path, handler);
    }

    public static JSONObject reply(int status, String info, Object data) {
        JSONObject jo = new JSONObject(true);
        jo.put("status", status);
        jo.put("info", info);
        jo.put("data", data);
        return jo;
    }

    public static JSONObject ok(Object data) {
        return reply(1, "", data);
    }

    public static JSONObject fail(String info) {
        return reply(0, info, null);
    }

    /** Appends an entry to what path has recorded. */
    public JSONArray record(String path, Object entry) {
        JSONArray list = records.getJSONArray(path);
        if (list == null) records.put(path, list = new JSONArray());
        list.add(entry);
        return list;
    }

    public String newSession(JSONObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, user);
        return token;
    }

    /** The first element of data[name] whose key equals value (compared as text), or null. */
    public JSONObject find(String name, String key, Object value) {
        for (Object o : data.getJSONArray(name)) {
            JSONObject jo = (JSONObject) o;
            if (String.valueOf(value).equals(jo.getString(key))) return jo;
        }
        return null;
    }

    private synchronized JSONObject dispatch(String path, Request req) {
        req.user = sessions.get(req.get("token", ""));
        Function<Request, JSONObject> route = routes.get(path);
        if (route == null) return fail("未知接口：" + path);
        if (req.user == null && !path.startsWith("Public/") && !path.startsWith("app/")) return fail("登录已失效，请重新登录");
        return route.apply(req);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
        byte[] body;
        String type = "application/json; charset=utf-8";
        File file = new File(DATA_DIR, path.replaceAll(".*/", ""));
        if (path.startsWith("Public/") && !file.getName().endsWith(".json") && file.isFile()) {
            body = Files.readAllBytes(file.toPath());
            type = "application/octet-stream";
        } else {
            Request req = new Request();
            parse(ex.getRequestURI().getRawQuery(), req);
            parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), req);
            body = dispatch(path, req).toJSONString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parse(String form, Request req) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            req.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return buf.toByteArray();
    }
}
