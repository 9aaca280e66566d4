/*
 * Stand-in for the browser's update server, which cannot be had here: a plain HTTP server on this
 * machine. It serves update.json, whose versionCode is the one it is started with and whose apkUrl
 * points back at this server, and the APK file it is given. Each request is printed.
 *
 *     java stubs/UpdateServer.java <apk> <versionCode> [port]
 *
 * Port 0 takes a free one; the first line printed is the update info's URL.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServer {
    public static void main(String[] args) throws IOException {
        Path apk = Path.of(args[0]);
        int versionCode = Integer.parseInt(args[1]);
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8080;
        String apkPath = "/" + apk.getFileName();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/update.json", exchange -> {
            String apkUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + apkPath;
            String json = "{\"versionCode\": " + versionCode + ", \"apkUrl\": \"" + apkUrl + "\"}";
            send(exchange, "application/json", json.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext(apkPath, exchange -> send(exchange, "application/vnd.android.package-archive", Files.readAllBytes(apk)));
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/update.json");
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
