// Stand-in for the ad server: serves the ads in a folder (default stubs/ads).
// Run: java stubs/adserver/AdServer.java [port] [folder]
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class AdServer {
    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, Path.of(args.length > 1 ? args[1] : "stubs/ads"));
    }

    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring(1);
            if (path.equals("video")) {
                // GET /video?placementId=P answers P.json, with ${base} set to this server's address
                String id = String.valueOf(exchange.getRequestURI().getQuery()).replaceAll("^(.*&)?placementId=([^&]*).*$|.*", "$2");
                Path file = folder.resolve(id + ".json");
                if (Files.isRegularFile(file))
                    send(exchange, 200, Files.readString(file).replace("${base}", "http://localhost:" + port + "/").getBytes());
                else
                    send(exchange, 404, ("{\"error\":\"no ad for placement " + id + "\"}").getBytes());
            } else {
                Path file = folder.resolve(path);
                send(exchange, Files.isRegularFile(file) ? 200 : 404, Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0]);
            }
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
