/*
 * Stand-in for the ad service that the start menu's cross-promotion grid and dialogs use. The real
 * service is not rebuilt: this is a small HTTP service on loopback that serves the list of
 * ads.json (GET /ads), the icons it names (GET /icons/NAME), and records the package names that
 * are posted to /click.
 *
 * Start it from the project's folder with
 *     java stubs/ad-service/adservice/AdService.java [port]
 * on port 8765 by default, where the app's setting AdsConfig.adServiceUrl points.
 */
package adservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdService {
    /** The package names posted to /click, in order. */
    public final List<String> clicks = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    /** Serves the files of folder on the loopback port (0 for any free one). */
    public AdService(final File folder, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ads", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, 200, Files.readAllBytes(new File(folder, "ads.json").toPath()));
            }
        });
        server.createContext("/icons/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File icon = new File(folder, "icons/" + new File(exchange.getRequestURI().getPath()).getName());
                if (icon.isFile())
                    send(exchange, 200, Files.readAllBytes(icon.toPath()));
                else
                    send(exchange, 404, new byte[0]);
            }
        });
        server.createContext("/click", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String packageName = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                clicks.add(packageName);
                System.out.println("click: " + packageName);
                send(exchange, 204, null);
            }
        });
        server.start();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    /** The service's address, with a trailing slash. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AdService service = new AdService(new File("stubs/ad-service"), args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Ad service stand-in at " + service.url());
    }
}
