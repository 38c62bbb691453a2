// Stand-in for the games' score server (deepabyss and honeycave submit high scores to the JAD's URL):
// a small HTTP server on 127.0.0.1 that reads each POSTed score list, keeps the scores per game in
// memory and answers with the rank of the submitted best score among all scores it has received.
package scoreserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer implements HttpHandler {
    private static final int[] DIGIT_MAP = { 8, 9, 0, 1, 2, 3, 4, 5, 6, 7 };
    private static final String INFO_LOGIN = "Any user name and password are accepted.";
    private static final String INFO_HELP = "Your best scores are sent to the local score server.";
    private static final String INFO_MORE = "The ranks count the scores this server has received.";

    private final HttpServer server;
    /** Each submission's fields in the order sent; a request whose key does not match is kept too. */
    private final List<Map<String, String>> received = new ArrayList<Map<String, String>>();
    /** Per game name: each distinct row (serial, name, level, score) and its score. */
    private final Map<String, Map<String, Integer>> scores = new HashMap<String, Map<String, Integer>>();
    private int serials;

    private ScoreServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port, see getPort). */
    public static ScoreServer start(int port) throws IOException {
        return new ScoreServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized List<Map<String, String>> getReceived() {
        return new ArrayList<Map<String, String>>(received);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String reply = null;
        if ("POST".equals(exchange.getRequestMethod())) {
            reply = submit(new DataInputStream(exchange.getRequestBody()).readUTF());
        }
        byte[] bytes = reply == null ? new byte[0] : reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(reply == null ? 400 : 200, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Stores the rows of one request and answers the reply text, or null when the request is not valid. */
    synchronized String submit(String body) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String pair : body.split("\f")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        received.add(fields);
        int keyAt = body.lastIndexOf("key=");
        if (keyAt < 0 || !checksum(body.substring(0, keyAt)).equals(fields.get("key"))) {
            return null;
        }
        String serial = fields.get("srl");
        if (serial == null || serial.length() == 0 || serial.equals("\0")) {
            serial = "S" + (++serials);
        }
        Map<String, Integer> game = scores.get(fields.get("gn"));
        if (game == null) {
            scores.put(fields.get("gn"), game = new HashMap<String, Integer>());
        }
        int rows = Integer.parseInt(fields.get("ng"));
        int best = Integer.MIN_VALUE;
        for (int i = 0; i < rows; i++) {
            int score = Integer.parseInt(fields.get("s" + i));
            game.put(serial + "\f" + fields.get("n" + i) + "\f" + fields.get("l" + i) + "\f" + score, score);
            best = Math.max(best, score);
        }
        int pos = 1;
        for (int score : game.values()) {
            if (score > best) {
                pos++;
            }
        }
        return "pos=" + pos + "\fsrl=" + serial + "\finfLogin=" + INFO_LOGIN + "\finfHelp=" + INFO_HELP
                + "\finfMore=" + INFO_MORE + "\f";
    }

    /** The games' key: each decimal digit of the character sum after its mapped digit, led by the digits' total. */
    static String checksum(String text) {
        int sum = 0;
        for (int i = 0; i < text.length(); i++) {
            sum += text.charAt(i);
        }
        String digits = Integer.toString(sum);
        StringBuffer key = new StringBuffer();
        int total = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(i) - '0';
            key.append(DIGIT_MAP[digit]).append(digit);
            total += DIGIT_MAP[digit] + digit;
        }
        return (total < 100 ? "0" : "") + total + key;
    }

    /** Usage: ScoreServer [port] (default 8080); runs until the process ends. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("Score server on http://127.0.0.1:" + port + "/");
    }
}
