// Stand-in for the app store's latest-version answer (the store can't be had here): a small HTTP
// server that answers every GET with the version name it was started with. Point the app at it with
// the "store_url" setting in the "config" preferences, e.g. http://127.0.0.1:8089/?id=
// Run: java stubs/store/StoreVersionServer.java 8089 1.1
package store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class StoreVersionServer {

    public static HttpServer start(int port, final String versionName) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = versionName.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1]);
    }
}
