package gameservers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the game's ad-settings file server, which cannot be had here. It listens on
 * 127.0.0.1 and answers HTTP GET {@code /ad_settings/<name>} with the file of that name from the
 * folder it is given, or 404 when there is none.
 */
public class AdSettingsServer {
    private final HttpServer server;
    private final File folder;

    public AdSettingsServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ad_settings/", this::serve);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/ad_settings/".length());
        File file = new File(folder, name);
        boolean found = "GET".equals(exchange.getRequestMethod()) && !name.isEmpty() && !name.contains("/")
                && !name.contains("..") && file.isFile();
        byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
        exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
