import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Stand-in for the game's score server (the real one cannot be had). It takes the line
 * ScoreSender posts, checks that it has the form GameScreen.getLevelCode builds behind
 * "MAXX3X/R/", appends accepted lines to a file and answers as the game expects:
 * "INF/Wynik zostal wprowadzony." for an accepted line, an "ERR/..." line otherwise.
 *
 * Run: java stubs/ScoreServer.java [port] [file]   (defaults 8765, scores.txt)
 */
public final class ScoreServer {

    static final Pattern LINE = Pattern.compile(
            "MAXX3X/R/[A-Z0-9 .-]{1,12}/Yamakasi_(Adventure|Challenge|Bonus)?_\\d{1,2}/-?\\d{1,5}/\\d{1,6}/\\d{1,6}");

    private ScoreServer() {
    }

    /** Starts the server on the port (0 = any free one) and returns it running. */
    public static HttpServer start(int port, final String file) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            for (int n; (n = in.read(buffer)) > 0;) {
                body.write(buffer, 0, n);
            }
            String line = body.toString(StandardCharsets.UTF_8.name()).trim();
            String reply;
            if (LINE.matcher(line).matches()) {
                synchronized (ScoreServer.class) {
                    try (FileWriter out = new FileWriter(file, true)) {
                        out.write(line + "\n");
                    }
                }
                reply = "INF/Wynik zostal wprowadzony.";
            } else {
                reply = "ERR/Niepoprawny wynik.";
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String file = args.length > 1 ? args[1] : "scores.txt";
        start(port, file);
        System.out.println("Score server on http://localhost:" + port + "/score, lines kept in " + file);
    }
}
