package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the network-measurement SDK's (com.pritavex.sdk.framework) test and data servers,
 * which can't be had. On 127.0.0.1 it runs:
 * <ul>
 * <li>a UDP echo on port {@link #UDP_PORT} (the port the SDK's server-response test sends to):
 * every datagram goes back to its sender as it came;</li>
 * <li>an HTTP server (port 0 takes a free one, see {@link #url()}):
 * GET /speed/&lt;size label&gt; (100KB, 1MB, ... 1GB, binary units as the SDK sizes them) sends that many bytes, PUT /speed/ reads the
 * body and answers 200 (the throughput test's download and upload);
 * POST /upload stores the body it gets with its query ({@link #uploads()}), the SDK's export and
 * log upload; GET /dsc answers a configuration it can't sign with the SDK's certificate.
 * Every other path answers 404.</li>
 * </ul>
 * The SDK finds it through its settings: the manifest meta-data
 * com.pritavex.sdk.framework.ServerUrl (UpdaterConfigImpl) names {@link #url()} for /upload and
 * /dsc, and the configuration's qosServerResponseTestUrl (127.0.0.1), downloadThroughputTestUrl and
 * uploadThroughputTestUrl ({@link #url()} + "/speed/") name the test servers.
 */
public class MeasurementServer {

    public static final int UDP_PORT = 10050;

    /** One upload as it arrived: its query and its body. */
    public static final class Upload {
        public final String query;
        public final byte[] body;

        Upload(String query, byte[] body) {
            this.query = query;
            this.body = body;
        }
    }

    private final HttpServer http;
    private final DatagramSocket udp;
    private final List<Upload> uploads = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private long bytesSent;
    private long bytesReceived;
    private int echoes;

    private MeasurementServer(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        udp = new DatagramSocket(new InetSocketAddress(loopback, UDP_PORT));
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    public static MeasurementServer start(int port) throws IOException {
        final MeasurementServer server = new MeasurementServer(port);
        server.http.start();
        Thread echo = new Thread(new Runnable() {
            @Override
            public void run() {
                server.echo();
            }
        }, "udp-echo");
        echo.setDaemon(true);
        echo.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        udp.close();
        http.stop(0);
    }

    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    /** Each HTTP request as it came: method and path, e.g. "GET /dsc". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized long bytesSent() {
        return bytesSent;
    }

    public synchronized long bytesReceived() {
        return bytesReceived;
    }

    public synchronized int echoes() {
        return echoes;
    }

    private void echo() {
        byte[] buffer = new byte[2048];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
                udp.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
                synchronized (this) {
                    echoes++;
                }
            } catch (SocketException closed) {
                return;
            } catch (IOException e) {
                // a failed echo loses that packet, as a network would
            }
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = read(exchange.getRequestBody());
        synchronized (this) {
            requests.add(method + " " + path);
        }
        if (path.startsWith("/speed/") && "GET".equals(method)) {
            long size = sizeOf(path.substring("/speed/".length()));
            if (size < 0) {
                answer(exchange, 404, new byte[0]);
                return;
            }
            exchange.sendResponseHeaders(200, size);
            OutputStream out = exchange.getResponseBody();
            byte[] chunk = new byte[8192];
            for (long left = size; left > 0; left -= chunk.length) {
                int n = (int) Math.min(chunk.length, left);
                out.write(chunk, 0, n);
                synchronized (this) {
                    bytesSent += n;
                }
            }
            out.close();
        } else if (path.startsWith("/speed/") && "PUT".equals(method)) {
            answer(exchange, 200, new byte[0]);
        } else if (path.equals("/upload") && "POST".equals(method)) {
            synchronized (this) {
                uploads.add(new Upload(exchange.getRequestURI().getRawQuery(), body));
            }
            answer(exchange, 200, new byte[0]);
        } else if (path.equals("/dsc") && "GET".equals(method)) {
            long now = System.currentTimeMillis() / 1000;
            String expiry = java.util.Base64.getEncoder().encodeToString(
                    String.valueOf(now + 3600).getBytes(StandardCharsets.UTF_8));
            exchange.getResponseHeaders().add("uTimeSeconds", String.valueOf(now));
            exchange.getResponseHeaders().add("uTimeSecondsSalt", expiry);
            exchange.getResponseHeaders().add("Signature0", "unsigned");
            answer(exchange, 200, "{\"meta\":{\"updateFrequency\":\"3600\"},\"nat\":{\"default\":{}}}"
                    .getBytes(StandardCharsets.UTF_8));
        } else {
            answer(exchange, 404, new byte[0]);
        }
    }

    /** The byte count of a size label such as 100KB, 1MB or 1GB (binary units); -1 if none. */
    private static long sizeOf(String label) {
        String[] units = {"KB", "MB", "GB"};
        long[] factors = {1024L, 1024L * 1024L, 1024L * 1024L * 1024L};
        for (int i = 0; i < units.length; i++) {
            if (label.toUpperCase().endsWith(units[i])) {
                try {
                    return Long.parseLong(label.substring(0, label.length() - 2)) * factors[i];
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return -1;
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            synchronized (this) {
                bytesReceived += n;
            }
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        MeasurementServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Measurement stand-in at " + server.url() + ", UDP echo on 127.0.0.1:" + UDP_PORT);
    }
}
