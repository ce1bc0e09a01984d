/*
 * ReportServer: a small stand-in for the server that receives the app's reports (the settings
 * screen's "Send report"). It listens on loopback, prints each report it receives and answers 200.
 * The app's address for it is the string resource report_url.
 *
 * Run: java stubs/ReportServer.java [port]   (default: 8085)
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class ReportServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String report = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("report " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": " + report);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("listening on 127.0.0.1:" + port);
    }
}
