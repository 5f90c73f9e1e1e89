/*
 * Drives the game screen end to end against a locally started game server and its HTTP manager
 * page, stepping the main looper with Host.run and runUntil while real sockets work on other
 * threads. Each test starts with forgotten local broadcast receivers and a server with a 300 ms
 * lobby, and tearDown closes whichever server is current along with any HTTP server that
 * serveAddress started. The tests cover a full five-question game ending in the last-round leaders
 * screen, a second player driven through a raw TcpClient, Leaders built from stored rows,
 * connection failures that end in a toast or alert, reconnection after a dropped socket, the limit
 * on games within an hour, and leaving with back.
 */
package com.renvinex.christmastrivia;

import static com.renvinex.christmastrivia.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Some tests close this server and start another in its place, so tearDown always closes the
     * one held here.
     */
    private GameServer server;
    /**
     * Set only by serveAddress; it stays null in every other test, hence the null check in
     * tearDown.
     */
    private HttpServer fakeHttp;

    @Before
    public void setUp() throws Exception {
        // Gives every media source a 60-second duration so the shadow media player has media info
        // for whatever sounds the game plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Runs before any screen is built, so receivers registered by earlier tests' activities
        // don't hear this test's broadcasts.
        forgetReceivers();
        // A 300 ms lobby ends the waiting phase quickly, and startServer also points the app's
        // server setting at this server.
        server = startServer(300);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        if (fakeHttp != null) fakeHttp.stop(0);
    }

    /**
     * Searches from the window's decor view, so any view in the window can be read by id.
     */
    private static String text(GameActivity game, int id) {
        return Host.text(game.getWindow().getDecorView(), id);
    }

    /**
     * The reveal marks tiles by giving innerBox a ColorDrawable background, so the cast assumes
     * the tile has already been coloured.
     */
    private static int tileColor(GameActivity game, int choice) {
        return ((ColorDrawable) game.answerButtons[choice].innerBox.getBackground()).getColor();
    }

    /** A finger lifted over the tile, in screen coordinates as the touch event gives them. */
    private static void tap(GameActivity game, int choice) {
        // The event goes to the activity rather than the tile, so the activity must map screen
        // coordinates to a tile; answerView's on-screen origin plus half the box size is the
        // tile's centre, e.g. origin (20, 300) with a 140×80 box gives (90, 340).
        AnswerBox box = game.answerButtons[choice];
        int[] at = new int[2];
        box.answerView.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        // Only the lift is sent, with down time and event time both set to now.
        game.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at[0] + box.width / 2f, at[1] + box.height / 2f, 0));
    }

    /**
     * Waits up to 60 s of looper time for the "Question n / 5" header and then until the fourth
     * tile exists, because callers index tiles 0 to 3.
     */
    private static void awaitQuestion(GameActivity game, int round) {
        runUntil("question " + round, 60000, () -> text(game, R.id.questionview).equals("Question " + round + " / 5"));
        runUntil("four tiles", 5000, () -> game.answerButtons[3] != null);
    }

    /** The stand-in's all-time leaderboard, or "" while it can't be read. */
    private String leaderboard() {
        try (InputStream in = new URL(server.url() + "/trivia/manager.php?ac=4&lead=4").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Null when no dialog was ever shown or the latest one is no longer showing, which callers
     * read as "no alert".
     */
    private static String alertText() {
        Dialog alert = ShadowDialog.getLatestDialog();
        return alert == null || !alert.isShowing() ? null : Host.text(alert.getWindow().getDecorView(), R.id.alerttext);
    }

    /**
     * Plays a single-player game through all five questions, then follows it into the last-round
     * Leaders, its report to the server, share and back to the menu.
     */
    @Test
    public void wholeGameEndsInLastRoundLeadersThatCloseBackToMenu() throws Exception {
        ActivityController<GameActivity> controller = startGame("Holly");
        GameActivity game = controller.get();
        runUntil("waiting text", 10000, () -> text(game, R.id.countdownmessage).equals("Waiting for players…"));
        // Only the local player has joined, and its sprite is a child of the play area.
        assertEquals(1, game.players.size());
        assertSame(game.playArea, game.players.get(0).sprite.getParent());
        awaitQuestion(game, 1);
        int correct = QuestionStore.getCorrectIndex(1);
        for (int choice = 0; choice < 4; choice++) {
            assertEquals(QuestionStore.getChoice(1, choice), Host.text(game.answerButtons[choice].answerView, R.id.textitem));
        }
        // Tapping moves the player's avatar to the chosen slot at once, before the question text
        // has been typed out.
        tap(game, correct);
        assertEquals(correct, game.players.get(0).getSlot());
        // The header changes from "Question 1 / 5" to the full question text, after which the
        // progress bar starts to fill.
        runUntil("typed question", 10000, () -> text(game, R.id.questionview).equals(QuestionStore.getQuestionText(1)));
        runUntil("bar moving", 2000, () -> ((ProgressBar) game.findViewById(R.id.progressbar)).getProgress() > 0);
        // The reveal turns the correct tile green and each of the other three red.
        runUntil("reveal", 20000, () -> tileColor(game, correct) == Color.GREEN);
        for (int choice = 0; choice < 4; choice++) {
            if (choice != correct) assertEquals(Color.RED, tileColor(game, choice));
        }
        runUntil("points popup", 3000, () -> game.popupLayout != null && game.popupLayout.getParent() != null);
        assertEquals("+3\npoints", Host.text(game.popupLayout, R.id.startext));
        // A full pause, stop, restart and resume cycle in the middle of the game checks that play
        // carries on to the end afterwards.
        controller.pause().stop().restart().resume();

        // Allows up to 150 s of looper time for the remaining rounds; a lone player's game starts
        // Leaders only after the fifth question, flagged with the lastround extra.
        runUntil("last round", 150000, () -> shadowOf(game).peekNextStartedActivity() != null);
        assertEquals(5, game.questionIndex);
        assertTrue(shadowOf(game).peekNextStartedActivity().getBooleanExtra("lastround", false));
        // A finished game raises the gamesplayed count and stamps lastplayed, the two values the
        // hourly limit test sets by hand.
        assertEquals("1", AppUtils.getPref(game, "gamesplayed"));
        assertNotNull(AppUtils.getPref(game, "lastplayed"));
        // The game is stopped as the system would stop it while Leaders covers it, and Leaders is
        // then built from the intent the game started.
        controller.pause().stop();
        Leaders leaders = follow(game, Leaders.class);
        View mainView = leaders.findViewById(R.id.mainview);
        // The child count is taken before the rank box appears, so the wait below detects exactly
        // one added child.
        int children = ((ViewGroup) mainView).getChildCount();
        runUntil("rank box", 3000, () -> ((ViewGroup) mainView).getChildCount() == children + 1);
        // The all-time board starting with this player's row shows that Leaders reported the
        // finished game to the server.
        runUntil("game reported", 3000, () -> leaderboard().startsWith("[[\"Holly\",\"0\",\"3\""));

        // Tapping the rank box removes it again, restoring the earlier child count.
        leaders.tapRankbox(null);
        assertEquals(children, ((ViewGroup) mainView).getChildCount());
        leaders.tapShare(null);
        Intent share = shadowOf(leaders).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("http://holidaygames.example/trivia", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // Back first runs a closing animation, so 600 ms of looper time pass before Leaders counts
        // as finishing.
        leaders.onBackPressed();
        run(600);
        assertTrue(leaders.isFinishing());
        // Coming back to the game once Leaders has closed makes the game finish too, which returns
        // the player to the menu.
        controller.restart().resume();
        assertTrue(game.isFinishing());
    }

    /**
     * Runs a second player as a raw TcpClient next to the app, so answers, ranking and emotion
     * jumps can be checked from both sides.
     */
    @Test
    public void twoPlayersSeeEachOthersAnswersRanksAndEmotions() throws Exception {
        server.close();
        // A 3 s lobby leaves time for the second client to connect and join before the first
        // question.
        server = startServer(3000);
        ActivityController<GameActivity> controller = startGame("Holly");
        GameActivity game = controller.get();
        runUntil("joined", 10000, () -> game.players.size() == 1);
        // A copy-on-write list, because the client's callback adds messages on its own thread
        // while the test reads them on the main thread.
        List<String> received = new CopyOnWriteArrayList<>();
        TcpClient other = new TcpClient((state, message) -> {
            if (state == 3) received.add(message);
        });
        try (InputStream in = new URL(server.url() + "/trivia/manager.php?ac=0").openStream()) {
            String[] address = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("[\\[\\]\"]", "").split(",");
            other.connect(address[0], address[1]);
        }
        runUntil("other connected", 2000, other::isConnected);
        other.send("0|Elf|1");
        runUntil("other joined", 2000, () -> !received.isEmpty());
        // Splitting the first reply on quotes puts its second quoted value at index 3, e.g.
        // ["0","42"] splits into [, 0, ",", 42, and yields "42".
        String otherId = received.get(0).split("\"")[3];
        // A message carrying the id just received brings the other player into the game, after
        // which the app counts two players.
        other.send("1|" + otherId);
        runUntil("both in the game", 3000, () -> game.players.size() == 2);
        awaitQuestion(game, 1);
        int correct = QuestionStore.getCorrectIndex(1);
        // Wraps round the four tiles, so a correct index of 3 picks tile 0 as the wrong answer.
        int wrong = (correct + 1) % 4;
        // The type-5 message alone is enough for the app to move the other player's avatar to that
        // tile, before the type-6 message with the same fields follows.
        other.send("5|" + otherId + "|" + wrong + "|1|900");
        runUntil("other's avatar moved", 3000, () -> game.playersById.get(otherId).getSlot() == wrong);
        other.send("6|" + otherId + "|" + wrong + "|1|900");
        tap(game, correct);

        // With two players, Leaders opens after each round rather than only after the last.
        runUntil("leaders after round 1", 40000, () -> shadowOf(game).peekNextStartedActivity() != null);
        controller.pause();
        Leaders first = follow(game, Leaders.class);
        // The round's Leaders closes itself within 8 s, and the game is resumed afterwards.
        runUntil("leaders closed", 8000, first::isFinishing);
        controller.resume();

        awaitQuestion(game, 2);
        // The app player does not answer round 2 while the other player answers it correctly, so
        // by the end of the round the other player leads.
        other.send("6|" + otherId + "|" + QuestionStore.getCorrectIndex(2) + "|2|500");
        List<View> added = new CopyOnWriteArrayList<>();
        // Records every view added to the play area, because an avatar's jump adds its flyImage
        // there.
        game.playArea.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) {
                added.add(child);
            }

            public void onChildViewRemoved(View parent, View child) {}
        });
        game.findViewById(R.id.emotions).performClick();
        // The emotion button adds the player's own flyImage at once, and the other client then
        // receives a type-11 message carrying the app player's id.
        assertTrue("own avatar jumps", added.contains(game.playersById.get(AppUtils.getPref(game, "playerid")).flyImage));
        runUntil("emotion to the other", 3000, () -> received.contains("[\"11\",\"" + AppUtils.getPref(game, "playerid") + "\"]"));
        // An emotion from the other client makes that player's avatar jump in the app.
        other.send("11|" + otherId);
        runUntil("other's avatar jumps back", 3000, () -> added.contains(game.playersById.get(otherId).flyImage));

        runUntil("leaders after round 2", 40000, () -> shadowOf(game).peekNextStartedActivity() != null);
        controller.pause();
        Leaders second = follow(game, Leaders.class);
        RecyclerView rows = second.findViewById(R.id.leader_recycler_view);
        // The list first shows the previous order with the app player on top, then after 1.5 s
        // moves to the new ranking.
        assertEquals("Holly", Host.text(rows.findViewHolderForAdapterPosition(0).itemView, R.id.name));
        run(1500);
        assertEquals("Elf", Host.text(rows.findViewHolderForAdapterPosition(0).itemView, R.id.name));
        assertEquals("Holly", Host.text(rows.findViewHolderForAdapterPosition(1).itemView, R.id.name));
        runUntil("leaders closed", 8000, second::isFinishing);
        controller.resume();
        awaitQuestion(game, 3);
        // The client is closed once round 3 has started, since the test ends here.
        other.close();
    }

    @Test
    public void leadersBringInNewPlayersAndEndTheLastRoundWithoutAnEarlierList() throws Exception {
        // Two row sets are stored in turn, so the screen can move from the earlier order a, b to
        // the later c, a, b, including a player absent before.
        QuestionStore.clearAll();
        QuestionStore.setRows(Fixtures.rows("a", "b"));
        QuestionStore.setRows(Fixtures.rows("c", "a", "b"));
        Leaders round = Robolectric.buildActivity(Leaders.class).setup().get();
        run(2000);
        RecyclerView rows = round.findViewById(R.id.leader_recycler_view);
        assertEquals(3, rows.getAdapter().getItemCount());
        for (int row = 0; row < 3; row++) {
            // Fixtures names each player "P" plus its id, so rows 0 to 2 read Pc, Pa and Pb.
            assertEquals("P" + "cab".charAt(row), Host.text(rows.findViewHolderForAdapterPosition(row).itemView, R.id.name));
        }

        AppUtils.setPref(round, "playername", "Holly");
        // With only a single row set and the lastround extra, the screen still adds its rank box
        // and reports the game under the saved nickname.
        QuestionStore.clearAll();
        QuestionStore.setRows(Fixtures.rows("a"));
        Leaders last = Robolectric.buildActivity(Leaders.class, new Intent().putExtra("lastround", true)).setup().get();
        ViewGroup mainView = last.findViewById(R.id.mainview);
        int children = mainView.getChildCount();
        runUntil("rank box", 3000, () -> mainView.getChildCount() == children + 1);
        runUntil("game reported", 3000, () -> leaderboard().contains("Holly"));
    }

    @Test
    public void noHttpServerShowsNoConnectionAndLeaves() throws Exception {
        server.close();
        GameActivity game = startGame("Holly").get();
        runUntil("leaving", 5000, game::isFinishing);
        assertEquals(game.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
    }

    /** Serves ac=0 with the given TCP address, as the game's manager page would. */
    private void serveAddress(int tcpPort) throws Exception {
        // Port 0 lets the system pick a free loopback port.
        fakeHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fakeHttp.createContext("/", exchange -> {
            // Every path gets the same reply, a two-element JSON array of host and the given TCP
            // port, the shape the game reads from its ac=0 request.
            byte[] body = ("[\"127.0.0.1\",\"" + tcpPort + "\"]").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        fakeHttp.start();
        // Replaces the address that startServer set, so the app asks this server for the game
        // address.
        System.setProperty("christmastrivia.server", "http://127.0.0.1:" + fakeHttp.getAddress().getPort());
    }

    /**
     * Waits for a visible alert, checks its text, waits until the game's private gameEnded flag is
     * true, then taps OK and allows 600 ms for the game to close.
     */
    private static void assertAlertLeaves(GameActivity game, String alert) {
        runUntil("alert", 10000, () -> alertText() != null);
        assertEquals(alert, alertText());
        runUntil("game ended", 10000, () -> (Boolean) field(game, "gameEnded"));
        ShadowDialog.getLatestDialog().findViewById(R.id.alertok).performClick();
        run(600);
        assertTrue(game.isFinishing());
    }

    @Test
    public void nothingListeningAtGameAddressShowsNoGameServerAlert() throws Exception {
        // Binding to port 0 and closing straight away leaves a loopback port where nothing
        // listens, so the game's connection attempt there is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        serveAddress(closedPort);
        GameActivity game = startGame("Holly").get();
        assertAlertLeaves(game, "Error: No game server is available");
    }

    @Test
    public void joinReplyWithoutPlayerIdShowsGameServerAlert() throws Exception {
        // A one-connection TCP server reads the join, replies with an empty player id and holds
        // the link open for 5 s, so the alert comes from the reply and not from a closed socket.
        try (ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread answer = new Thread(() -> {
                try (Socket client = tcp.accept()) {
                    client.getInputStream().read(new byte[256]);
                    OutputStream out = client.getOutputStream();
                    out.write("[\"0\",\"\",[]]".getBytes(StandardCharsets.UTF_8));
                    Thread.sleep(5000);
                } catch (Exception e) {
                }
            });
            answer.start();
            serveAddress(tcp.getLocalPort());
            GameActivity game = startGame("Holly").get();
            assertAlertLeaves(game, "Error: The game server could not let you in");
        }
    }

    @Test
    public void droppedLinkReconnectsAndTheGameGoesOn() throws Exception {
        GameActivity game = startGame("Holly").get();
        runUntil("question 1", 30000, () -> text(game, R.id.questionview).equals("Question 1 / 5"));
        // The connection's private socket field is closed directly to imitate a dropped link.
        Socket dropped = (Socket) field(game.connection, "socket");
        dropped.close();
        assertFalse(game.connection.isConnected());
        // The game reconnects on its own, the connection then reports stopped, and play still
        // reaches question 2 with no alert showing.
        runUntil("reconnected", 10000, game.connection::isConnected);
        runUntil("liveness answered", 3000, game.connection::isStopped);
        awaitQuestion(game, 2);
        assertNull(alertText());
    }

    @Test
    public void fourGamesWithinAnHourMakeTheNextWait() throws Exception {
        // The first launch gives a context to write the prefs into and is destroyed before the
        // second launch reads them.
        ActivityController<GameActivity> first = startGame("Holly");
        AppUtils.setPref(first.get(), "gamesplayed", "4");
        // Four games with the last one 10 minutes ago makes the next start wait out the rest of
        // the hour, 60 − 10 = 50 minutes, without opening a connection.
        AppUtils.setPref(first.get(), "lastplayed", String.valueOf(ShadowSystem.currentTimeMillis() - 10 * 60000));
        first.pause().stop().destroy();
        GameActivity waiting = startGame("Holly").get();
        assertAlertLeaves(waiting, "Next game in 50 Minutes");
        assertNull(waiting.connection);

        // A last game 61 minutes ago lies outside the hour, so the game connects and gamesplayed
        // is reset to "0".
        AppUtils.setPref(waiting, "lastplayed", String.valueOf(ShadowSystem.currentTimeMillis() - 61 * 60000));
        GameActivity later = startGame("Holly").get();
        runUntil("game goes on", 10000, () -> later.connection != null);
        assertEquals("0", AppUtils.getPref(later, "gamesplayed"));
    }

    @Test
    public void backShrinksTheSceneThenLeaves() {
        GameActivity game = startGame("Holly").get();
        game.onBackPressed();
        assertFalse(game.isFinishing());
        run(600);
        assertEquals(View.INVISIBLE, game.gameScene.getVisibility());
        assertTrue(game.isFinishing());
    }
}
