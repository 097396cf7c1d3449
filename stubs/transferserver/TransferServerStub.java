package transferserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;

/**
 * Stand-in for the maker's transfer server (the routing centre), which can't be had here. It
 * answers only the two calls the library makes, on a loopback port of its own choosing:
 * POST /transfer/api/module records the module named by the body; GET /transfer/api/platforms
 * lists the platforms it was started with. Routing messages between modules is not its part.
 */
public class TransferServerStub {
    private final HttpServer server;
    private final List<String> modules = new CopyOnWriteArrayList<>();
    private final List<JSONObject> platforms = new ArrayList<>();

    private TransferServerStub(String... platformNames) throws IOException {
        for (String name : platformNames) {
            JSONObject platform = new JSONObject();
            platform.put("platformName", name);
            platforms.add(platform);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/transfer/api/module", exchange -> {
            modules.add(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
            answer(exchange, null);
        });
        server.createContext("/transfer/api/platforms", exchange -> answer(exchange, platforms));
        server.start();
    }

    public static TransferServerStub start(String... platformNames) throws IOException {
        return new TransferServerStub(platformNames);
    }

    private static void answer(HttpExchange exchange, Object data) throws IOException {
        JSONObject response = new JSONObject();
        response.put("code", 200);
        if (data != null) {
            response.put("data", data);
        }
        byte[] bytes = JSON.toJSONString(response).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * host:port, the tfServerAddr a module passes to initialize
     */
    public String getAddress() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public List<String> getModules() {
        return modules;
    }

    public void stop() {
        server.stop(0);
    }
}
