// Stand-in for the app server behind GcmReceive.asp, which can't be had: an HTTP server that takes
// POST /App/GcmReceive.asp with the form field regid, keeps each id it receives and answers.
// Start it on port 80 (as root) with: java -cp target/classes appserver.GcmReceiveServer
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GcmReceiveServer {

    /** Every registration id received, in order. */
    public static final List<String> regIds = new CopyOnWriteArrayList<String>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/App/GcmReceive.asp", GcmReceiveServer::receive);
        server.start();
        return server;
    }

    private static void receive(HttpExchange exchange) throws IOException {
        int status = 405;
        String reply = "POST only";
        if ("POST".equals(exchange.getRequestMethod())) {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            status = 400;
            reply = "no regid";
            for (String field : form.split("&")) {
                if (field.startsWith("regid=")) {
                    String regId = URLDecoder.decode(field.substring(6), StandardCharsets.UTF_8);
                    regIds.add(regId);
                    System.out.println("GcmReceive.asp: regid " + regId);
                    status = 200;
                    reply = "OK " + regId;
                }
            }
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        start(80);
    }
}
