/*
 * Stand-in for the game's error-report service, which can't be had here. It listens on this
 * machine at the port given as its argument, numbers and prints each report POSTed as a JSON
 * object with a non-empty message to /api/error-report/create and answers 201; any other body
 * gets 400.
 */
package reportserver;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public final class ErrorReportServer {
    private ErrorReportServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        AtomicInteger reportCount = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/error-report/create", exchange -> {
            int status = 405;
            if ("POST".equals(exchange.getRequestMethod())) {
                try (InputStream body = exchange.getRequestBody()) {
                    JSONObject report = new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8));
                    status = 400;
                    if (!report.optString("message").isEmpty()) {
                        System.out.println("report " + reportCount.incrementAndGet() + ": " + report);
                        status = 201;
                    }
                } catch (JSONException e) {
                    status = 400;
                }
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Error report stand-in on http://localhost:" + port + "/api/error-report/create");
    }
}
