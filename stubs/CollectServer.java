/*
 * Stand-in for the collection server that the library uploads its records to; not the real one.
 * Written from the uploader's side of the protocol (com.cmcm.support.report.ReportUploader): each
 * POST carries productId, appVersion, channelId and productKey as query parameters and a body of
 * the format file, the public data header and the record lines.
 *
 * Run: java stubs/CollectServer.java [port]   (default 8090, bound to 127.0.0.1)
 * It prints each upload's path, query and body, appends them to uploads.log in the folder it runs
 * in, and answers 200 with the number of body lines it stored.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class CollectServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String entry = "POST " + exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getRawQuery()
                    + "\n" + body + (body.endsWith("\n") ? "" : "\n");
            synchronized (CollectServer.class) {
                System.out.print(entry);
                System.out.flush();
                Files.writeString(Path.of("uploads.log"), entry, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            byte[] answer = String.valueOf(body.lines().count()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("collect server listening on http://127.0.0.1:" + port + "/");
    }
}
