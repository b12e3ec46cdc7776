/*
 * Stand-in for the debug-report server, which these machines cannot reach. It listens on this
 * machine and prints each report that WebService.debug posts. Start it by hand with
 *   java stubs/java/tw/com/quametia/atmmeter/stubs/DebugServer.java [port]
 * (port 8089 by default, as R.string.debug_url names); tests start it in-process.
 */
package tw.com.quametia.atmmeter.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

public class DebugServer {

    /** Every report received, in order. */
    public final LinkedBlockingQueue<String> reports = new LinkedBlockingQueue<String>();
    private final HttpServer server;

    public DebugServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/debug", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                String report = new String(body.toByteArray(), StandardCharsets.UTF_8);
                System.out.println("debug report: " + report);
                reports.add(report);
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        new DebugServer(port);
        System.out.println("debug server listening on http://localhost:" + port + "/debug");
    }
}
