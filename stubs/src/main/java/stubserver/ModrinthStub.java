// Stand-in for the Modrinth API: serves GET /v2/project/<slug>/version on 127.0.0.1 from the file
// <slug>.json in a folder, and 404 for a slug without one. Arguments: port, folder.
package stubserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;

public final class ModrinthStub {
    private ModrinthStub() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer http = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Modrinth stand-in on http://127.0.0.1:" + http.getAddress().getPort()
                + "/v2/project/%s/version");
    }

    /** Port 0 picks a free one. */
    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/v2/project/", exchange -> {
            // Only the path is read; query filters such as loaders and game_versions, which
            // Modrinth applies, are ignored, so the whole file is served.
            String[] parts = exchange.getRequestURI().getPath().split("/");
            Path file = folder.resolve(parts[parts.length > 3 ? 3 : 0] + ".json");
            boolean found = parts.length == 5 && parts[4].equals("version") && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        return http;
    }
}
