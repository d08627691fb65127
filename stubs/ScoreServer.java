/*
 * Stand-in for the score server that the game sends its scores to, which can't be had. It serves
 * /gamescore/addscore.asp on 127.0.0.1 at the port given on its command line; the game reaches it
 * through the JVM's proxy setting (see README). It decodes the query's values, then answers Err|2
 * for a player's name with a space, Err|6 for a score below 0, and otherwise records the entry,
 * prints it and answers OK.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ScoreServer extends Thread {

    final ServerSocket serverSocket;
    final List<Map<String, String>> entries = new Vector<Map<String, String>>();

    public ScoreServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public static void main(String[] args) throws IOException {
        ScoreServer server = new ScoreServer(Integer.parseInt(args[0]));
        System.out.println("score server on 127.0.0.1:" + server.serverSocket.getLocalPort());
        server.run();
    }

    public void run() {
        while (!serverSocket.isClosed()) {
            try (Socket client = serverSocket.accept()) {
                answer(client);
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void answer(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
        // The request line is read whole, and the target runs from its first space to its last.
        String requestLine = in.readLine();
        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
        }
        String target = requestLine.substring(requestLine.indexOf(' ') + 1, requestLine.lastIndexOf(' '));
        int query = target.indexOf('?');
        String status = "200 OK";
        String body;
        if (query < 0 || !target.substring(0, query).endsWith("/gamescore/addscore.asp")) {
            status = "404 Not Found";
            body = status;
        } else {
            body = addScore(target.substring(query + 1));
        }
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + body.length()
                + "\r\n\r\n" + body).getBytes("ISO-8859-1"));
        out.flush();
    }

    private String addScore(String query) throws IOException {
        Map<String, String> entry = new LinkedHashMap<String, String>();
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                entry.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        String name = entry.get("PlayerName");
        if (name != null && name.indexOf(' ') >= 0) {
            return "Err|2";
        }
        try {
            if (Long.parseLong(entry.get("Score")) < 0) {
                return "Err|6";
            }
        } catch (NumberFormatException e) {
            return "Err|6";
        }
        entries.add(entry);
        System.out.println("score " + entry);
        return "OK";
    }
}
