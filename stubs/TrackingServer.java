// Stand-in for the tracking server that receives the batches, which is not to be had here.
// Run: java stubs/TrackingServer.java [port]  (default 8080). Takes a POST on any path on localhost,
// prints the path, the Content-Type, the number of bytes and the body, and answers 200.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class TrackingServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            System.out.println(String.format("%s %s Content-Type[%s] %d bytes%n%s", exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders().getFirst("Content-Type"), body.length, new String(body, StandardCharsets.UTF_8)));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println(String.format("Tracking server on http://localhost:%d/", port));
    }
}
