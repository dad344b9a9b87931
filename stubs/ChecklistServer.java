/*
 * Stand-in for the checklist server, which can't be had here. It answers the app's request
 *   GET /checklist_control/files/get_checklist.php?field_production_order=ORDER
 * with the bytes of FOLDER/ORDER.pdf, and with an empty body when there is no such file. The app
 * reaches it as an HTTP proxy (http.proxyHost, http.proxyPort), so the request line may carry the
 * whole URL; only its path and query are read.
 *
 * Start: java stubs/ChecklistServer.java PORT FOLDER
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ChecklistServer {

    private static final String ORDER_PARAMETER = "field_production_order=";

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File folder = new File(args[1]);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/checklist_control/files/get_checklist.php", exchange -> answer(exchange, folder));
        server.start();
        System.out.println("Checklist server on port " + port + " serving " + folder);
    }

    private static void answer(HttpExchange exchange, File folder) throws IOException {
        byte[] body = new byte[0];
        String order = order(exchange.getRequestURI().getRawQuery());
        if (order != null) {
            File pdf = new File(folder, order + ".pdf");
            if (pdf.isFile()) {
                body = Files.readAllBytes(pdf.toPath());
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/pdf");
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String order(String query) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            if (pair.startsWith(ORDER_PARAMETER)) {
                return URLDecoder.decode(pair.substring(ORDER_PARAMETER.length()), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
