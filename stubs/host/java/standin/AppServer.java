/*
 * Stand-in for the app's server (accounts, server lists, connection configs, bench uploads and a
 * speed-test download), which can't be had here. It listens on the loopback port of the
 * manifest's root URL. Users, passwords and uploads are real state kept in memory for the run;
 * the server list is read from servers.json beside this class.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class AppServer {
    static final int ERR_USER_EXISTS = 211;
    static final int ERR_NO_USER = 212;
    static final int ERR_WRONG_PASSWORD = 213;
    private static AppServer running;

    final Gson gson = new Gson();
    final String base;
    final JsonArray servers;
    /** userName to base64 password, as the app sends it. */
    public final Map<String, String> users = new ConcurrentHashMap<>();
    public final List<JsonObject> benchResults = new CopyOnWriteArrayList<>();
    public final List<JsonObject> smartConnParams = new CopyOnWriteArrayList<>();
    static final int MIN_SPEED_TEST_BPS = 100000;
    /** Size of the speed-test download. */
    public volatile int downloadBytes = 4 * 1024 * 1024;

    private AppServer(int port) throws IOException {
        base = "http://127.0.0.1:" + port;
        servers = JsonParser.parseReader(new InputStreamReader(
                AppServer.class.getResourceAsStream("servers.json"), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonArray("servers");
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "app-server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::handle);
        http.start();
    }

    /** The one server of this process, started on the first call. */
    public static synchronized AppServer start(int port) throws IOException {
        if (running == null) {
            running = new AppServer(port);
        }
        return running;
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = params(ex);
            String path = ex.getRequestURI().getPath();
            if (path.equals("/download")) {
                download(ex);
                return;
            }
            Object answer;
            switch (path) {
                case "/user/register": answer = register(p); break;
                case "/user/changepwd": answer = changePassword(p); break;
                case "/configAiong": answer = serverList(); break;
                case "/getAiongInitCfg": answer = initCfg(); break;
                case "/connaiongcfg": answer = connCfg(p); break;
                case "/smartconnaiongcfg": answer = smartConn(p); break;
                case "/benchResult": answer = benchResult(p); break;
                default:
                    ex.sendResponseHeaders(404, -1);
                    return;
            }
            byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        } catch (IOException e) {
            // the client went away, as the app's readiness probe does
        } finally {
            ex.close();
        }
    }

    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        decode(ex.getRequestURI().getRawQuery(), p);
        decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        return p;
    }

    static void decode(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    static JsonObject result(int errCode) {
        JsonObject o = new JsonObject();
        o.addProperty("errCode", errCode);
        return o;
    }

    int checkUser(Map<String, String> p) {
        String password = users.get(String.valueOf(p.get("userName")));
        if (password == null) {
            return ERR_NO_USER;
        }
        return password.equals(p.get("password")) ? 0 : ERR_WRONG_PASSWORD;
    }

    JsonObject register(Map<String, String> p) {
        if (!"true".equals(p.get("register"))) {
            return result(checkUser(p));
        }
        return result(users.putIfAbsent(p.get("userName"), p.get("password")) == null ? 0 : ERR_USER_EXISTS);
    }

    JsonObject changePassword(Map<String, String> p) {
        int check = checkUser(p);
        if (check == 0) {
            users.put(p.get("userName"), p.get("newPassword"));
        }
        return result(check);
    }

    JsonObject serverList() {
        JsonObject list = new JsonObject();
        list.add("servers", servers);
        JsonObject o = new JsonObject();
        o.addProperty("res", Base64.getEncoder().encodeToString(gson.toJson(list).getBytes(StandardCharsets.UTF_8)));
        return o;
    }

    JsonObject initCfg() {
        JsonObject o = new JsonObject();
        o.addProperty("showPayment", true);
        return o;
    }

    static JsonObject failure(String desc) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 1);
        o.addProperty("desc", desc);
        return o;
    }

    JsonObject connCfgFor(JsonObject server) {
        String address = server.get("address").getAsString();
        JsonObject tuple = new JsonObject();
        tuple.addProperty("address", address);
        tuple.addProperty("port", 443);
        tuple.addProperty("serverIndex", 0);
        tuple.addProperty("quicPort", 8443);
        JsonArray tuples = new JsonArray();
        tuples.add(tuple);
        JsonObject cfg = new JsonObject();
        cfg.addProperty("code", 0);
        cfg.add("server", server);
        cfg.add("serverTuples", tuples);
        cfg.addProperty("connTs", System.currentTimeMillis() / 1000);
        cfg.addProperty("expireTs", System.currentTimeMillis() / 1000 + 3600);
        cfg.add("udpValid", server.get("udpValid"));
        cfg.addProperty("serverName", server.get("displayName").getAsString());
        cfg.addProperty("downloadTestFileUrl", base + "/download");
        cfg.addProperty("downloadTestHostname", "127.0.0.1");
        cfg.addProperty("downloadTestMaxBs", downloadBytes);
        return cfg;
    }

    JsonObject connCfg(Map<String, String> p) {
        if (checkUser(p) != 0) {
            return failure("用户验证失败,请重新登录");
        }
        for (JsonElement s : servers) {
            JsonObject server = s.getAsJsonObject();
            if (server.get("on").getAsBoolean() && server.get("address").getAsString().equals(p.get("nodeAddr"))) {
                return connCfgFor(server);
            }
        }
        return failure("节点不可用");
    }

    /** The servers that are on, ordered by the pings the app sent (unpinged last). */
    JsonObject smartConn(Map<String, String> p) {
        if (checkUser(p) != 0) {
            return failure("用户验证失败,请重新登录");
        }
        JsonObject param = JsonParser.parseString(p.get("smartConnParam")).getAsJsonObject();
        smartConnParams.add(param);
        Map<String, Long> pings = new HashMap<>();
        for (JsonElement b : param.getAsJsonArray("serverBenches")) {
            pings.put(b.getAsJsonObject().get("groupId").getAsString(), b.getAsJsonObject().get("speedPing").getAsLong());
        }
        List<JsonObject> on = new ArrayList<>();
        for (JsonElement s : servers) {
            if (s.getAsJsonObject().get("on").getAsBoolean()) {
                on.add(s.getAsJsonObject());
            }
        }
        on.sort(Comparator.comparingLong(s -> pings.getOrDefault(s.get("groupId").getAsString(), Long.MAX_VALUE)));
        JsonArray cfgs = new JsonArray();
        for (JsonObject server : on) {
            cfgs.add(connCfgFor(server));
        }
        JsonObject o = new JsonObject();
        o.addProperty("code", 0);
        o.add("connCfgs", cfgs);
        o.addProperty("minSpeedTestBps", MIN_SPEED_TEST_BPS);
        return o;
    }

    JsonObject benchResult(Map<String, String> p) {
        benchResults.add(JsonParser.parseString(p.get("benchResult")).getAsJsonObject());
        return result(0);
    }

    void download(HttpExchange ex) throws IOException {
        int size = downloadBytes;
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, size == 0 ? -1 : size);
        byte[] chunk = new byte[64 * 1024];
        OutputStream out = ex.getResponseBody();
        for (int sent = 0; sent < size; sent += chunk.length) {
            out.write(chunk, 0, Math.min(chunk.length, size - sent));
        }
    }
}
