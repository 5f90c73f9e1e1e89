/*
 * Tests the Leaderboard screen against a local game server that setUp fills with three finished
 * games reported through the last-round Leaders screen, two of them by the same player. Each test
 * opens the board through the menu's button and waits for the spinner to hide before reading rows.
 * The tests cover the loading state, a failed load, sorting tabs with their highlighted column,
 * the period options dialog and its reload, and share followed by back.
 */
package com.renvinex.christmastrivia;

import static com.renvinex.christmastrivia.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gameserver.GameServer;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {
    private GameServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        forgetReceivers();
        server = startServer(300);
        // One game of 8 points at 80% for one player, and two games of 9 and 3 points for the
        // other, which give 12 in total and 6.0 per game.
        reportGame("Holly", "0", 8, 40000, 80);
        reportGame("Elf", "1", 9, 30000, 60);
        reportGame("Elf", "1", 3, 20000, 20);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** A finished game, reported by the last round's Leaders screen as the game opens it. */
    private void reportGame(String name, String icon, int points, long millis, int percent) {
        // Leaders reads the reporter's name, icon and id from prefs; id "7" matches the rows
        // stored below, so the screen finds the player's own row.
        AppUtils.setPref(app, "playername", name);
        AppUtils.setPref(app, "playericon", icon);
        AppUtils.setPref(app, "playerid", "7");
        // An earlier row set followed by one carrying this game's points and time, the same
        // two-set order the game leaves before its last round.
        QuestionStore.clearAll();
        QuestionStore.setRows(Fixtures.rows("7"));
        QuestionStore.setRows(new ArrayList<>(Arrays.asList(new ArrayList<>(Arrays.asList(
                "7", icon, name, String.valueOf(points), "3", String.valueOf(millis), "1")))));
        // myratio is the percent that the board later shows in its ratio column, e.g. 80 appears
        // as "80.0%".
        Intent last = new Intent(app, Leaders.class).putExtra("lastround", true).putExtra("myratio", percent).putExtra("numplayers", 1);
        Robolectric.buildActivity(Leaders.class, last).setup();
        // Allows 1.5 s for the report to reach the server before the next call overwrites the
        // prefs and rows.
        run(1500);
    }

    /** Leaderboard as the menu's leaderboard button starts it, just created. */
    private ActivityController<Leaderboard> created() {
        // Stops after create, so a test can see the screen before loading begins.
        return fromMenu(R.id.ct_leaderbutton, Leaderboard.class).create();
    }

    private Leaderboard open() {
        return created().start().postCreate(null).resume().visible().get();
    }

    /** The row at a list position; position 0 is the column headers. */
    private static View row(Leaderboard board, int position) {
        RecyclerView list = board.findViewById(R.id.leader_recycler_view);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void awaitLoad(Leaderboard board) {
        // The spinner turns invisible when loading ends, whether it succeeded or failed, and a
        // further 100 ms lets the list bind its rows.
        runUntil("scores", 5000, () -> board.findViewById(R.id.progress).getVisibility() == View.INVISIBLE);
        run(100);
    }

    @Test
    public void loadShowsTodaysPlayersByPointsPerGame() {
        ActivityController<Leaderboard> controller = created();
        Leaderboard board = controller.get();
        // Before start the spinner shows and the list is hidden.
        assertEquals(View.VISIBLE, board.findViewById(R.id.progress).getVisibility());
        assertEquals(View.INVISIBLE, board.findViewById(R.id.leader_recycler_view).getVisibility());
        controller.start().postCreate(null).resume().visible();
        awaitLoad(board);
        assertEquals(View.VISIBLE, board.findViewById(R.id.leader_recycler_view).getVisibility());
        assertEquals("Points per game", text(board.getWindow().getDecorView(), R.id.header));
        assertEquals("Today", text(board.getWindow().getDecorView(), R.id.subheader));
        View holly = row(board, 1);
        // The default tab sorts by points per game, so 8.0 ranks above 6.0 even though the second
        // player has more total points, 12 against 8.
        assertEquals("1", text(holly, R.id.rank));
        assertEquals("Holly", text(holly, R.id.name));
        assertEquals("8.0", text(holly, R.id.gamepoints));
        assertEquals("8", text(holly, R.id.totalpoints));
        assertEquals("80.0%", text(holly, R.id.ratio));
        assertEquals(R.drawable.santa_idle, shadowOf(((android.widget.ImageView) holly.findViewById(R.id.avatar)).getDrawable()).getCreatedFromResId());
        View elf = row(board, 2);
        assertEquals("Elf", text(elf, R.id.name));
        assertEquals("12", text(elf, R.id.totalpoints));
        assertEquals("6.0", text(elf, R.id.gamepoints));
    }

    @Test
    public void failedLoadShowsNoConnectionAndHidesSpinner() throws Exception {
        server.close();
        Leaderboard board = open();
        awaitLoad(board);
        assertEquals(board.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tabsSortAndHighlightTheirColumn() {
        Leaderboard board = open();
        awaitLoad(board);
        // Sorting by total points puts the 12-point player first and colours only that column with
        // the accent.
        board.tapTotal(null);
        run(100);
        assertEquals("Total points", text(board.getWindow().getDecorView(), R.id.header));
        assertEquals("Elf", text(row(board, 1), R.id.name));
        int accent = ThemeUtils.resolveThemeAttr(board, R.attr.myaccentcolor);
        assertEquals(accent, ((TextView) row(board, 1).findViewById(R.id.totalpoints)).getCurrentTextColor());
        assertNotEquals(accent, ((TextView) row(board, 1).findViewById(R.id.gamepoints)).getCurrentTextColor());
        // Each further tab sorts the list again, and the points tab restores both the first order
        // and its header.
        board.tapCorrect(null);
        run(100);
        assertEquals("Holly", text(row(board, 1), R.id.name));
        board.tapTime(null);
        run(100);
        assertEquals("Elf", text(row(board, 1), R.id.name));
        board.tapPoints(null);
        run(100);
        assertEquals("Holly", text(row(board, 1), R.id.name));
        assertEquals("Points per game", text(board.getWindow().getDecorView(), R.id.header));
    }

    @Test
    public void optionsReloadOnlyWhenThePeriodChanged() {
        Leaderboard board = open();
        awaitLoad(board);
        // The dialog opens with radio1 checked; closing it unchanged does not reload, so a game
        // reported afterwards stays off the list.
        board.tapManage(null);
        Dialog options = ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) options.findViewById(R.id.radio1)).isChecked());
        options.cancel();
        reportGame("Santa", "2", 30, 5000, 100);
        run(1000);
        assertEquals("Holly", text(row(board, 1), R.id.name));

        board.tapManage(null);
        options = ShadowDialog.getLatestDialog();
        // radio2 and radio3 store "3" and "4"; because the period changed, closing the dialog
        // reloads under "All time", where the new 30-point game leads.
        options.findViewById(R.id.radio2).performClick();
        assertEquals("3", AppUtils.getPref(app, "leaderoption"));
        options.findViewById(R.id.radio3).performClick();
        assertEquals("4", AppUtils.getPref(app, "leaderoption"));
        options.cancel();
        runUntil("reload", 5000, () -> text(board.getWindow().getDecorView(), R.id.subheader).equals("All time"));
        run(100);
        assertEquals("Santa", text(row(board, 1), R.id.name));
    }

    @Test
    public void shareOpensChooserAndBackShrinksThenLeaves() {
        Leaderboard board = open();
        // Share opens a chooser around a text intent carrying the game's link.
        board.tapShare(null);
        Intent chooser = shadowOf(board).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("http://share.example/trivia", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // Back shrinks the content first, so the screen is finishing only after 600 ms.
        board.onBackPressed();
        assertFalse(board.isFinishing());
        run(600);
        assertEquals(View.INVISIBLE, board.contentView.getVisibility());
        assertTrue(board.isFinishing());
    }
}
