package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the web services that the plugin asks and that can't be reached here, served on
 * this machine: /ip answers the address the request came from (the ipWebsite setting), /version
 * answers the latest version given at start (the updates.url setting).
 * Usage: WebStandIn <port> <latest version>
 */
public class WebStandIn {
    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/ip", exchange -> answer(exchange, exchange.getRemoteAddress().getAddress().getHostAddress()));
        server.createContext("/version", exchange -> answer(exchange, args[1]));
        server.start();
        System.out.println("Web stand-in listening on port " + server.getAddress().getPort() + ".");
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] body = (text + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
