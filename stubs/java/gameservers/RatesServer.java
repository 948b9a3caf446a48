package gameservers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's rates (leaderboard) server, which cannot be had here. It listens on
 * 127.0.0.1 and answers each request line
 * {@code game_rate|<device id>|<login>|<package>|<total score>|?!|!|!?|} with one line: a leading
 * field, the best places as place|name|score triples, the asker's own place last, then the marker
 * the client looks for. It keeps, per device id, the last name and score it was sent.
 */
public class RatesServer {
    static final String MARKER = "?!|!|!?|";
    private final int topPlaces;
    private final Map<String, String[]> players = new LinkedHashMap<>();
    private final ServerSocket serverSocket;

    public RatesServer(int port, int topPlaces) throws IOException {
        this.topPlaces = topPlaces;
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptAll, "RatesServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    private void acceptAll() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
                String answer = answer(reader.readLine());
                if (answer != null) {
                    writer.println(answer);
                }
            } catch (IOException e) {
                if (!serverSocket.isClosed()) e.printStackTrace();
            }
        }
    }

    /** The reply to one request line, or null when the line is not a rates request. */
    synchronized String answer(String request) {
        if (request == null || !request.startsWith("game_rate|") || !request.contains("|" + MARKER)) return null;
        String[] fields = request.split("\\|");
        if (fields.length < 5) return null;
        String deviceId = fields[1];
        int score;
        try {
            score = Integer.parseInt(fields[4]);
        } catch (NumberFormatException e) {
            return null;
        }
        players.put(deviceId, new String[]{fields[2], String.valueOf(score)});

        List<Map.Entry<String, String[]>> ranking = new ArrayList<>(players.entrySet());
        ranking.sort(Comparator.comparingInt((Map.Entry<String, String[]> e) -> Integer.parseInt(e.getValue()[1])).reversed());
        StringBuilder line = new StringBuilder("rates|");
        for (int place = 1; place <= Math.min(topPlaces, ranking.size()); place++) {
            String[] player = ranking.get(place - 1).getValue();
            line.append(place).append('|').append(player[0]).append('|').append(player[1]).append('|');
        }
        for (int place = 1; place <= ranking.size(); place++) {
            if (ranking.get(place - 1).getKey().equals(deviceId)) {
                line.append(place).append('|').append(fields[2]).append('|').append(score).append('|');
            }
        }
        return line.append(MARKER).toString();
    }
}
