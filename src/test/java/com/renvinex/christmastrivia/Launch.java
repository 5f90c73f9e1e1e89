/*
 * Walks the app from its launcher intent through a first Play without a nickname, the profile
 * dialog and a second Play into a full game and its last-round Leaders, printing what each step
 * shows. It asserts nothing and uses the same Host helpers as the other tests.
 */
package com.renvinex.christmastrivia;

import static com.renvinex.christmastrivia.Host.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start in its host (mvn -B test -Dtest=Launch): the stand-in game server on
 * 127.0.0.1, the setting pointing the app at it, MainActivity from its launcher intent, and
 * the menu's Play followed into a game, printing what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        // A one-second lobby gives the game time to reach its first question quickly.
        GameServer server = startServer(1000);
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity menu = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        run(1600);
        System.out.println("Menu: theme " + ThemeUtils.themeIndex + ", version " + AppUtils.getAppVersion(menu));

        // The first Play has no nickname, so it shows a toast and then opens the profile dialog
        // that the next lines fill in.
        menu.findViewById(R.id.ct_playbutton).performClick();
        run(1600);
        System.out.println("Play: " + ShadowToast.getTextOfLatestToast());
        Dialog profile = ShadowDialog.getLatestDialog();
        ((EditText) profile.findViewById(R.id.ct_namefield)).setText("Holly");
        // Cancelling the profile dialog is what saves the typed nickname, which the next print
        // shows.
        profile.cancel();
        run(100);
        System.out.println("Profile: nickname " + AppUtils.getPref(menu, "playername"));

        menu.findViewById(R.id.ct_playbutton).performClick();
        GameActivity game = follow(menu, GameActivity.class);
        TextView question = game.findViewById(R.id.questionview);
        String shown = "";
        // Runs at most 400 steps of 500 ms, 200 s of looper time, and stops once the game starts
        // Leaders; a line prints only when the text changes to a header or to the current
        // question's full text, so partly typed text is skipped.
        for (int step = 0; step < 400 && shadowOf(game).peekNextStartedActivity() == null; step++) {
            run(500);
            String now = question.getText().toString();
            if (!now.equals(shown) && (now.startsWith("Question") || now.equals(QuestionStore.getQuestionText(game.questionIndex)))) {
                System.out.println("Game: " + now);
            }
            shown = now;
        }
        Leaders leaders = follow(game, Leaders.class);
        run(2000);
        TextView rank = leaders.findViewById(R.id.textitem);
        // The rank box may be absent, giving an empty string, and its newlines become spaces to
        // keep the output on one line.
        System.out.println("Last round: " + (rank == null ? "" : rank.getText().toString().replace('\n', ' ')));
        server.close();
    }
}
