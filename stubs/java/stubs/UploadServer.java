/*
 * Stand-in for the upload server that HttpLogUploader posts to
 * (http://upload.example:8100/Update/packageLogByType; stubs/hosts points that name here).
 * It stores each log by type in a folder, prints a line a log and answers {"status":1},
 * or {"status":0} when type or log is missing.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public class UploadServer {

    public static HttpServer start(final File folder) throws IOException {
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8100), 0);
        server.createContext("/Update/packageLogByType", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes());
            // The log part is raw, so split on the markers rather than decode the form
            int type = body.indexOf("&type=");
            int log = body.indexOf("&log=", type + 1);
            boolean stored = type >= 0 && log > type + 6;
            if (stored) {
                String name = body.substring(type + 6, log);
                String text = body.substring(log + 5);
                Files.writeString(new File(folder, name).toPath(), text,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                System.out.println("upload server: " + text.length() + " chars of log '" + name + "' from " + body.substring(0, type));
            }
            byte[] answer = ("{\"status\":" + (stored ? 1 : 0) + "}").getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "uploads");
        start(folder);
        System.out.println("upload server: on port 8100, storing logs in " + folder.getAbsolutePath());
    }
}
