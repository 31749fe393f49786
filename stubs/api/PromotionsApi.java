// Stand-in for the promotions API, which can't be reached from here: a small HTTP server on
// 127.0.0.1 that answers GET /promotions/ with promotions.json from the folder it is given, only
// with the right Basic credentials (401 without them), and serves every other path as a file from
// that folder (404 when there is none).
// Run: java stubs/api/PromotionsApi.java <port> <folder> <user:password>

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

public class PromotionsApi {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path folder = Paths.get(args[1]);
        String authorization = "Basic " + Base64.getEncoder().encodeToString(args[2].getBytes(StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean promotions = path.startsWith("/promotions/");
            Path file = folder.resolve(promotions ? "promotions.json" : path.substring(1));
            int status = 200;
            if (promotions && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else if (!Files.isRegularFile(file)) {
                status = 404;
            }
            byte[] body = status == 200 ? Files.readAllBytes(file) : new byte[0];
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Promotions API stand-in on http://127.0.0.1:" + port + "/ serving " + folder);
    }
}
