package com.renvinex.christmastrivia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gameserver.GameServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Runs the app the way its host would: the stand-in server, the setting, the main looper. */
final class Host {
    /** Starts the stand-in game server with a short lobby and points the app's setting at it. */
    static GameServer startServer(int lobbyMillis) throws IOException {
        // The questions path is relative to the working directory, so tests must run from the
        // project root.
        GameServer server = new GameServer(Paths.get("stubs/gameserver/questions.txt"), 0, 0);
        server.lobbyMillis = lobbyMillis;
        server.countdownSeconds = 1;
        server.pauseMillis = 50;
        server.start();
        // The app reads its server address from this system property.
        System.setProperty("christmastrivia.server", server.url());
        return server;
    }

    /** LocalBroadcastManager's instance outlives a test; earlier tests' screens must not hear this one's broadcasts. */
    static void forgetReceivers() throws ReflectiveOperationException {
        // Clearing the static singleton makes the next getInstance build one with no receivers;
        // this depends on the library's private field name.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The value of an object's private field. */
    static Object field(Object owner, String name) {
        try {
            // Only fields declared on the runtime class itself are found; an inherited field fails
            // with AssertionError.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Moves the app's clock on at ten times real time, so that the server's answers keep up. */
    static void run(long millis) {
        // Each 50 ms of looper time is followed by a 5 ms real sleep: run(1000) idles 20 steps and
        // sleeps about 100 ms.
        for (long step = 0; step < millis; step += 50) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void runUntil(String what, long maxMillis, BooleanSupplier done) {
        // The limit is app time: 3000 allows 60 steps, about 300 ms real; the final check runs
        // once more after the loop.
        for (long step = 0; step < maxMillis && !done.getAsBoolean(); step += 50) run(50);
        assertTrue("timed out waiting for " + what, done.getAsBoolean());
    }

    /** Starts the screen that the given activity started last, as the system would. */
    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(intent != null && intent.getComponent().getClassName().equals(screen.getName()));
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen as the menu's button starts it, not yet created. */
    static <T extends Activity> ActivityController<T> fromMenu(int button, Class<T> screen) {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(1600);
        menu.findViewById(button).performClick();
        // Returned uncreated, so callers choose how far to drive it.
        return Robolectric.buildActivity(screen, shadowOf(menu).getNextStartedActivity());
    }

    /** The game as the menu's Play button starts it, for a player with a nickname. */
    static ActivityController<GameActivity> startGame(String nickname) {
        // With a nickname stored Play goes straight to the game; Launch shows Play without one
        // opening the profile dialog.
        AppUtils.setPref(RuntimeEnvironment.getApplication(), "playername", nickname);
        return fromMenu(R.id.ct_playbutton, GameActivity.class).setup();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
