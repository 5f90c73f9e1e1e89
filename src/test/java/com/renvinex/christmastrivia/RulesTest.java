/*
 * Checks, under Robolectric so Android views, activities and the main looper run on the JVM, the
 * rules behind the game screens. It covers how QuestionStore orders and reads rows, how
 * GameActivity keeps only the current round's messages, and how typing, avatars, leader lists,
 * rank boxes and score times behave. It also checks how ServerConfig rewrites requests and how
 * TcpClient splits a byte stream into JSON arrays. QuestionStore is static and is cleared where a
 * test depends on its contents, and the server setting is a system property that the after-hook
 * removes.
 */
package com.renvinex.christmastrivia;

import static org.junit.Assert.*;

import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** The rules the screens rest on: stores, ranks, formats, the wire and the setting. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @After
    public void clearSetting() {
        // Removing the property after each test keeps the redirect set in
        // settingRedirectsRequestsKeepingPathAndQuery from reaching tests that run after it,
        // whatever the order.
        System.clearProperty("christmastrivia.server");
    }

    @Test
    public void questionStoreSortsRowsByRankAndKeepsThePreviousOrder() throws Exception {
        // QuestionStore keeps static state across tests, so it is emptied first; the first setRows
        // becomes the previous order once the second call replaces it.
        QuestionStore.clearAll();
        QuestionStore.setRows(Fixtures.rows("a", "b"));
        ArrayList<ArrayList<String>> swapped = Fixtures.rows("b", "a");
        // The second list arrives as b, a, but column 6 ranks a as 1 and b as 2, so the assertions
        // expect setRows to sort by that column and not keep the order it was given.
        swapped.get(0).set(6, "2");
        swapped.get(1).set(6, "1");
        QuestionStore.setRows(swapped);
        assertEquals("a", QuestionStore.getRows().get(0).get(0));
        assertEquals("b", QuestionStore.getRows().get(1).get(0));
        assertEquals("a", QuestionStore.getPreviousRows().get(0).get(0));

        // Each question row holds a text, four choices and a last field naming the correct choice;
        // " 2 " has padding and "none" is not a number.
        QuestionStore.setQuestions(new JSONArray("[[\"Q\",\"w\",\"x\",\"y\",\"z\",\" 2 \"],[\"R\",\"a\",\"b\",\"c\",\"d\",\"none\"]]"));
        // Questions are numbered from 1, so with two rows only 1 and 2 exist, and 0 and 3 are
        // outside.
        assertTrue(QuestionStore.hasQuestion(2));
        assertFalse(QuestionStore.hasQuestion(3));
        assertFalse(QuestionStore.hasQuestion(0));
        assertEquals("w", QuestionStore.getChoice(1, 0));
        assertEquals("z", QuestionStore.getChoice(1, 3));
        // Choice indexes run from 0 to 3; index 4 is expected to give an empty string, not an
        // exception.
        assertEquals("", QuestionStore.getChoice(1, 4));
        // The padded " 2 " is read as 2, and the unreadable "none" is expected to give -1.
        assertEquals(2, QuestionStore.getCorrectIndex(1));
        assertEquals(-1, QuestionStore.getCorrectIndex(2));
    }

    @Test
    public void gameKeepsOnlyTheCurrentRoundsRanksAndScores() throws Exception {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).create().get();
        game.addPlayer(2, "Elf", "5", false);
        // The game is on question 1, so messages tagged with round 2 belong to another round and
        // are expected to be ignored.
        game.questionIndex = 1;
        game.collectAnswers(new JSONArray("[\"8\",\"2\",[[\"5\",\"1\",\"9\",\"900\",\"3\"]]]"));
        // The store is emptied so that the null check shows that the round-2 message sent next
        // stored nothing.
        QuestionStore.clearAll();
        game.collectAnswers(new JSONArray("[\"8\",\"2\",[[\"5\",\"1\",\"9\",\"900\",\"3\"]]]"));
        assertNull(QuestionStore.getRows());
        game.collectAnswers(new JSONArray("[\"8\",\"1\",[[\"5\",\"1\",\"3\",\"1200\",\"3\"]]]"));
        // The entry 5,1,3,1200,3 becomes a row of the id, the player's icon 2 and name Elf, then
        // entry fields 2, 4, 3 and 1 in that order: 3, 3, 1200, 1.
        assertEquals(Arrays.asList("5", "2", "Elf", "3", "3", "1200", "1"), QuestionStore.getRows().get(0));

        // A round-2 score message is ignored, so player 5's last result stays 0.
        game.updateScores(new JSONArray("[\"7\",\"2\",[[\"5\",\"3\"]]]"));
        assertEquals(0, game.playersById.get("5").getLastResult());
        // In round 1 the pair for player 5 gives 2, while the pair for id 9, who was never added,
        // is expected to be skipped.
        game.updateScores(new JSONArray("[\"7\",\"1\",[[\"9\",\"3\"],[\"5\",\"2\"]]]"));
        assertEquals(2, game.playersById.get("5").getLastResult());
        game.collectAnswers(new JSONArray("[\"8\",\"1\",[[\"9\",\"1\",\"3\",\"800\",\"3\"],[\"5\",\"2\",\"0\",\"1500\",\"0\"]]]"));
        // The entry for unknown id 9 is dropped and the earlier row is replaced, leaving only
        // player 5 with its fields 0, 0, 1500 and 2.
        assertEquals(Arrays.asList(Arrays.asList("5", "2", "Elf", "0", "0", "1500", "2")), QuestionStore.getRows());
    }

    @Test
    public void typingAgainCancelsTheEarlierTyping() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        TypewriterAnimator animator = new TypewriterAnimator(view, 40);
        animator.typeText("Waiting for players");
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // Only 200 ms of looper time passes before the second call, and after a further second the
        // view must hold just Hi, so the earlier typing adds nothing once the second has begun.
        animator.typeText("Hi");
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals("Hi", view.getText().toString());
    }

    @Test
    public void avatarCountsOnlyResultsFromZeroToThree() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).create().get();
        AvatarSprite sprite = new AvatarSprite(game, game.playArea, 9, 0, "1", "Holly", false);
        assertEquals(0, sprite.getAvatarIndex());
        // Only 3 and 0 fall in the accepted range of 0 to 3, so 4 and -1 are ignored. The last
        // result is therefore 0, and the two accepted results are expected to give 20 percent.
        sprite.recordResult(3);
        sprite.recordResult(0);
        sprite.recordResult(4);
        sprite.recordResult(-1);
        assertEquals(0, sprite.getLastResult());
        assertEquals(20, sprite.getScorePercent());
        sprite.setSlot(4, 1);
        assertEquals(-1, sprite.getSlot());
        assertEquals("deer_idle", AvatarSprite.idleResourceName(1));
        assertEquals("santa_idle", AvatarSprite.idleResourceName(7));
    }

    @Test
    public void leadersMovesNamesAndTheRankBoxPicksItsWords() {
        // The activity is built but not created, because moveToIndex works only on the list it is
        // given.
        Leaders leaders = Robolectric.buildActivity(Leaders.class).get();
        List<String> names = new ArrayList<>(Arrays.asList("A", "B", "C"));
        // Moving C to index 0 returns its former index 2 and shifts A and B down; D, which is not
        // in the list, is inserted at index 1 and gives -1.
        assertEquals(2, leaders.moveToIndex("C", 0, (ArrayList<String>) names));
        assertEquals(Arrays.asList("C", "A", "B"), names);
        assertEquals(-1, leaders.moveToIndex("D", 1, (ArrayList<String>) names));
        assertEquals(Arrays.asList("C", "D", "A", "B"), names);

        RankBox box = new RankBox(RuntimeEnvironment.getApplication(), null, 1, 1, 0);
        // For this box, ranks 9, 8, 6 and 5 fall in groups 1, 2, 3 and 4.
        assertEquals(1, box.rankGroup(9));
        assertEquals(2, box.rankGroup(8));
        assertEquals(3, box.rankGroup(6));
        assertEquals(4, box.rankGroup(5));
        // With 1 and 3 first, a third argument of 7 gives kind 1 and 6 gives kind 2. Raising the
        // second argument from 3 to 4 turns the case 3, 10 from kind 4 into kind 2.
        assertEquals(1, box.chooseKind(1, 3, 7));
        assertEquals(2, box.chooseKind(1, 3, 6));
        assertEquals(3, box.chooseKind(2, 3, 9));
        assertEquals(4, box.chooseKind(3, 3, 10));
        assertEquals(2, box.chooseKind(3, 4, 10));
        // Rank 6 has a word, while rank 7 gives 0, meaning there is no string.
        assertEquals(R.string.sixth, box.rankStringId(6));
        assertEquals(0, box.rankStringId(7));
    }

    @Test
    public void leadersTimesShowAsSecondsWithTwoDecimals() {
        LeadersAdapter adapter = new LeadersAdapter(null, null);
        // Milliseconds are shown as seconds with two decimals: 12345 shows as 12.34 and 5007 as
        // 5.00, and text that is not a number gives 0.
        assertEquals("12.34", adapter.formatScore("12345"));
        assertEquals("5.00", adapter.formatScore("5007"));
        assertEquals("0", adapter.formatScore("soon"));
    }

    @Test
    public void settingRedirectsRequestsKeepingPathAndQuery() {
        Request request = new Request.Builder().url("https://scores.example/trivia/manager.php?ac=4&lead=1").build();
        // With the property unset, redirect is expected to return the very same request; once it
        // is set, only the scheme, host and port change, and the path and query are kept.
        assertSame(request, ServerConfig.redirect(request));
        System.setProperty("christmastrivia.server", "http://127.0.0.1:8123");
        assertEquals("http://127.0.0.1:8123/trivia/manager.php?ac=4&lead=1", ServerConfig.redirect(request).url().toString());
    }

    @Test
    public void tcpClientReadsArraysOnlyAndGivesUpReconnectingAfterNineSeconds() throws Exception {
        List<Integer> states = new ArrayList<>();
        TcpClient client = new TcpClient((state, message) -> states.add(state));
        // Only a complete JSON array passes: a cut-off array and an object are both rejected.
        assertTrue(client.isValidJson("[\"2\",[]]"));
        assertFalse(client.isValidJson("[\"2\","));
        assertFalse(client.isValidJson("{\"a\":1}"));
        // After the clock moves ten seconds, a reconnect is expected to report state 2 to the
        // listener exactly once.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        client.reconnect();
        assertEquals(Arrays.asList(2), states);
    }

    @Test
    public void tcpClientHandsOnEachArrayOfOneRead() throws Exception {
        // A copy-on-write list lets the listener add messages while the polls below read the size
        // without locking.
        List<String> messages = new CopyOnWriteArrayList<>();
        TcpClient client = new TcpClient((state, message) -> {
            if (state == 3) messages.add(message);
        });
        // Port 0 lets the system pick a free loopback port, and a backlog of 1 is enough for the
        // single client.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            client.connect("127.0.0.1", String.valueOf(server.getLocalPort()));
            try (Socket peer = server.accept()) {
                // Sending needs a connected client, so the test waits up to 3 seconds for
                // isConnected.
                Host.runUntil("connected", 3000, client::isConnected);
                client.send("0|Holly|0");
                // The peer reads the client's join line off its input; its content is not checked.
                peer.getInputStream().read(new byte[64]);
                String long1 = "[\"2\",\"" + "x".repeat(6000) + "\"]";
                // One write carries a whole array, an array of over 6000 characters and the
                // unfinished start of a third, so only the first two may be handed on while the
                // partial one is held.
                peer.getOutputStream().write(("[\"0\",\"1\"]" + long1 + "[\"3\"").getBytes(StandardCharsets.UTF_8));
                Host.runUntil("two arrays", 3000, () -> messages.size() == 2);
                // The rest of the third array arrives in a later write, and the client must join
                // it to the held part to give ["3","10"].
                peer.getOutputStream().write(",\"10\"]".getBytes(StandardCharsets.UTF_8));
                Host.runUntil("third array", 3000, () -> messages.size() == 3);
                // Messages are compared whole, so arrays that are split or merged wrongly at read
                // boundaries fail here.
                assertEquals(Arrays.asList("[\"0\",\"1\"]", long1, "[\"3\",\"10\"]"), messages);
            }
        }
        client.close();
    }
}
