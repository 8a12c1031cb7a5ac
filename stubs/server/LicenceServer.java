package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the network-measurement SDK's licence server (com.pritavex.sdk.framework), which
 * can't be had: a plain HTTP server on 127.0.0.1 that refuses every key, as a licence-server
 * stand-in must. The SDK finds it through its settings: the manifest meta-data
 * com.pritavex.sdk.framework.ServerUrl (UpdaterConfigImpl) names its base URL.
 * <ul>
 * <li>POST /register (deviceid, registrationKey or apiKey/packageName/referrer, security,
 * appVersion, sdkVersion) answers 403: no deployment key is issued for any API key.</li>
 * <li>GET /dkcheck (deploymentKey, credentialVersion, ...) answers 403 with the body "fail": no
 * deployment key passes.</li>
 * </ul>
 * Every request is kept, with its fields, for {@link #requests()}. Start it with {@link #start}
 * (port 0 takes a free one) and point the SDK at {@link #url()}; or run main with a port.
 */
public class LicenceServer {

    /** One request as it arrived: its method, path and form or query fields. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> fields;

        Request(String method, String path, Map<String, String> fields) {
            this.method = method;
            this.path = path;
            this.fields = fields;
        }
    }

    private final HttpServer http;
    private final List<Request> requests = new ArrayList<>();

    private LicenceServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    public static LicenceServer start(int port) throws IOException {
        LicenceServer server = new LicenceServer(port);
        server.http.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The requests taken so far, oldest first. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> fields = form("POST".equals(method)
                ? new String(bytes.toByteArray(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery());
        synchronized (requests) {
            requests.add(new Request(method, path, fields));
        }
        int code;
        String reply;
        if (path.endsWith("/register") && "POST".equals(method)) {
            String key = fields.containsKey("apiKey") ? fields.get("apiKey") : fields.get("registrationKey");
            code = 403;
            reply = "Registration refused: no deployment key is issued for API key " + key;
        } else if (path.endsWith("/dkcheck") && "GET".equals(method)) {
            code = 403;
            reply = "fail: the deployment key is not licensed";
        } else {
            code = 404;
            reply = "no such endpoint";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(code, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> fields = new HashMap<>();
        if (text == null || text.isEmpty()) return fields;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return fields;
    }

    public static void main(String[] args) throws Exception {
        LicenceServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8701);
        System.out.println("Licence server stand-in at " + server.url());
        Thread.currentThread().join();
    }
}
