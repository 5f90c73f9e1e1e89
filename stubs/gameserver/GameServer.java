// Stand-in for the Christmas trivia game server, which cannot be had here. It serves what the
// app asks for, computed from what its clients send:
//   HTTP GET .../manager.php?ac=0  the game's TCP address, ["host","port"]
//                           ?ac=3  records one finished game
//                           ?ac=4  the leaderboard of today (lead=1), this month (3) or all time (4)
//   TCP "code|..." messages, each answered with JSON arrays of strings (join, roster, countdown,
//   answers, scores, ranks), questions drawn from questions.txt beside this file.
// Start it alone with: java stubs/gameserver/GameServer.java [httpPort] [tcpPort]
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class GameServer {
    /** From the first player entering a game to the countdown message. */
    public int lobbyMillis = 5000;
    /** The countdown the clients show before the first round. */
    public int countdownSeconds = 10;
    /** Between two messages to the same client, which reads until its buffer is one array. */
    public int pauseMillis = 150;

    private final List<String[]> questionBank = new ArrayList<>();
    private final List<Record> records = new ArrayList<>();
    private final Map<String, Player> players = new HashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final HttpServer http;
    private final ServerSocket tcp;
    private Game openGame;
    private int nextId = 1;

    public GameServer(Path questions, int httpPort, int tcpPort) throws IOException {
        for (String line : Files.readAllLines(questions, StandardCharsets.UTF_8)) {
            if (line.split("\\|").length == 6) questionBank.add(line.split("\\|"));
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        tcp = new ServerSocket(tcpPort, 50, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", this::serveHttp);
    }

    public void start() {
        http.start();
        Thread acceptor = new Thread(() -> {
            while (!tcp.isClosed()) {
                try {
                    Connection connection = new Connection(tcp.accept());
                    new Thread(connection::read).start();
                } catch (IOException closed) {
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The value for the app's christmastrivia.server setting. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void close() throws IOException {
        http.stop(0);
        tcp.close();
        timer.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int tcpPort = args.length > 1 ? Integer.parseInt(args[1]) : 33000;
        Path questions = Paths.get(System.getProperty("questions", "stubs/gameserver/questions.txt"));
        GameServer server = new GameServer(questions, httpPort, tcpPort);
        server.start();
        System.out.println("game server stand-in at " + server.url() + ", TCP port " + tcpPort);
    }

    // ---- HTTP ----

    private void serveHttp(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String body = null;
        if (exchange.getRequestURI().getPath().endsWith("manager.php")) {
            String action = query.getOrDefault("ac", "");
            if (action.equals("0")) {
                body = json(tcp.getInetAddress().getHostAddress(), String.valueOf(tcp.getLocalPort()));
            } else if (action.equals("3")) {
                body = record(query);
            } else if (action.equals("4")) {
                body = leaderboard(query.getOrDefault("lead", "1"));
            }
        }
        byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String record(Map<String, String> query) {
        Record record = new Record();
        record.name = query.getOrDefault("nic", "player");
        record.icon = query.getOrDefault("avat", "0");
        record.device = query.getOrDefault("mobid", "");
        record.points = number(query.get("pts"));
        record.millis = number(query.get("tim"));
        record.percent = number(query.get("rat"));
        record.day = LocalDate.now();
        records.add(record);
        return json("1");
    }

    private synchronized String leaderboard(String period) {
        LocalDate today = LocalDate.now();
        Map<String, List<Record>> byPlayer = new LinkedHashMap<>();
        for (Record record : records) {
            boolean inPeriod = period.equals("4")
                    || (period.equals("3") ? record.day.withDayOfMonth(1).equals(today.withDayOfMonth(1))
                                           : record.day.equals(today));
            if (inPeriod) byPlayer.computeIfAbsent(record.name + "|" + record.device, k -> new ArrayList<>()).add(record);
        }
        List<Object> rows = new ArrayList<>();
        for (List<Record> games : byPlayer.values()) {
            long points = 0, millis = 0, percent = 0;
            for (Record game : games) {
                points += game.points;
                millis += game.millis;
                percent += game.percent;
            }
            int count = games.size();
            Record last = games.get(count - 1);
            rows.add(new Object[] {last.name, last.icon, String.valueOf(points), decimal((double) points / count),
                    decimal((double) percent / count), decimal(millis / 1000.0 / count), String.valueOf(count), ""});
        }
        return json(rows.toArray());
    }

    // ---- TCP ----

    private synchronized void handle(Connection connection, String message) {
        String[] parts = message.trim().split("\\|");
        if (parts[0].equals("0") && parts.length >= 3) {
            join(connection, parts[1], parts[2]);
            return;
        }
        Player player = parts.length > 1 ? players.get(parts[1]) : null;
        if (player == null) return;
        // A client that reconnects is known by the id its messages carry.
        player.connection = connection;
        connection.player = player;
        Game game = player.game;
        switch (parts[0]) {
            case "1":
                if (!game.players.contains(player)) game.players.add(player);
                sendRoster(game);
                // The lobby runs from the first player who enters the game.
                if (!game.lobby) {
                    game.lobby = true;
                    timer.schedule(() -> startGame(game), lobbyMillis, TimeUnit.MILLISECONDS);
                }
                break;
            case "5":
                if (parts.length >= 4) sendOthers(player, json("5", parts[3], new Object[] {new Object[] {player.id, parts[2]}}));
                break;
            case "6":
                if (parts.length >= 5) score(player, parts[2], parts[3], parts[4]);
                break;
            case "7": {
                List<Object> entries = new ArrayList<>();
                for (Player other : game.players) entries.add(new Object[] {other.id, String.valueOf(other.roundPoints)});
                player.connection.send(json("7", String.valueOf(player.round), entries.toArray()));
                break;
            }
            case "8": {
                List<Player> ranked = new ArrayList<>(game.players);
                ranked.sort(Comparator.comparingInt((Player p) -> -p.score).thenComparingLong(p -> p.millis));
                List<Object> entries = new ArrayList<>();
                for (int i = 0; i < ranked.size(); i++) {
                    Player other = ranked.get(i);
                    entries.add(new Object[] {other.id, String.valueOf(i + 1), String.valueOf(other.score),
                            String.valueOf(other.millis), String.valueOf(other.roundPoints)});
                }
                player.connection.send(json("8", String.valueOf(player.round), entries.toArray()));
                break;
            }
            case "10":
                player.connection.send(json("10", "1"));
                break;
            case "11":
                sendOthers(player, json("11", player.id));
                break;
        }
    }

    private void join(Connection connection, String nickname, String icon) {
        if (openGame == null || openGame.started) {
            List<String[]> drawn = new ArrayList<>(questionBank);
            Collections.shuffle(drawn);
            openGame = new Game(drawn.subList(0, Math.min(5, drawn.size())));
        }
        Player player = new Player();
        player.id = String.valueOf(nextId++);
        player.nickname = nickname;
        player.icon = icon;
        player.game = openGame;
        player.connection = connection;
        connection.player = player;
        players.put(player.id, player);
        connection.send(json("0", player.id, openGame.questions.toArray(new Object[0])));
    }

    private synchronized void startGame(Game game) {
        game.started = true;
        sendAll(game, json("3", String.valueOf(countdownSeconds)));
        timer.schedule(() -> sendAll(game, json("4", "1")), countdownSeconds, TimeUnit.SECONDS);
    }

    /** 0 for a wrong answer or none; a right one earns 3 within 5 s, 2 within 10 s, else 1. */
    private void score(Player player, String answer, String round, String millis) {
        player.round = (int) number(round);
        long time = number(millis);
        int index = player.round - 1;
        boolean right = index >= 0 && index < player.game.questions.size()
                && player.game.questions.get(index)[5].equals(answer);
        player.roundPoints = !right ? 0 : time < 5000 ? 3 : time < 10000 ? 2 : 1;
        player.score += player.roundPoints;
        player.millis += time;
    }

    private synchronized void left(Connection connection) {
        connection.sender.shutdown();
        Player player = connection.player;
        if (player == null || player.connection != connection) return;
        player.connection = null;
        if (!player.game.started) player.game.players.remove(player);
        sendRoster(player.game);
    }

    private void sendRoster(Game game) {
        List<Object> roster = new ArrayList<>();
        for (Player player : game.players) {
            if (player.connection != null) roster.add(new Object[] {player.id, player.nickname, player.icon});
        }
        sendAll(game, json("2", roster.toArray()));
    }

    private synchronized void sendAll(Game game, String message) {
        for (Player player : game.players) {
            if (player.connection != null) player.connection.send(message);
        }
    }

    private void sendOthers(Player from, String message) {
        for (Player player : from.game.players) {
            if (player != from && player.connection != null) player.connection.send(message);
        }
    }

    // ---- helpers ----

    private static long number(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String decimal(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /** A JSON array of strings and nested arrays (Object[]). */
    static String json(Object... items) {
        StringBuilder out = new StringBuilder("[");
        for (Object item : items) {
            if (out.length() > 1) out.append(',');
            if (item instanceof Object[]) {
                out.append(json((Object[]) item));
                continue;
            }
            out.append('"');
            for (char c : item.toString().toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        }
        return out.append(']').toString();
    }

    private static class Record {
        String name, icon, device;
        long points, millis, percent;
        LocalDate day;
    }

    private static class Game {
        final List<String[]> questions = new ArrayList<>();
        final List<Player> players = new ArrayList<>();
        boolean lobby, started;

        Game(List<String[]> drawn) {
            questions.addAll(drawn);
        }
    }

    private static class Player {
        String id, nickname, icon;
        Game game;
        Connection connection;
        int score, roundPoints, round;
        long millis;
    }

    private class Connection {
        final Socket socket;
        final ExecutorService sender = Executors.newSingleThreadExecutor();
        Player player;

        Connection(Socket socket) {
            this.socket = socket;
        }

        /** Each client write arrives as one message. */
        void read() {
            byte[] buffer = new byte[4096];
            try (InputStream in = socket.getInputStream()) {
                for (int count; (count = in.read(buffer)) > 0; ) {
                    handle(this, new String(buffer, 0, count, StandardCharsets.UTF_8));
                }
            } catch (IOException closed) {
            }
            left(this);
        }

        void send(String message) {
            if (sender.isShutdown()) return;
            sender.execute(() -> {
                try {
                    OutputStream out = socket.getOutputStream();
                    out.write(message.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    Thread.sleep(pauseMillis);
                } catch (IOException | InterruptedException e) {
                }
            });
        }
    }
}
