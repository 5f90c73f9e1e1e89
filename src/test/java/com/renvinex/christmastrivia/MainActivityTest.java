/*
 * Tests the main menu, built fresh in @Before after storing one leader row and giving the media
 * player sixty-second media info, then idled 1.6 s so its start-up has run. It steps the main
 * looper directly rather than through Host.run, and settles the drawer by drawing the window frame
 * by frame. The tests cover the theme background, button wiring and sound at start, the
 * interstitial ad timing, drawer items, the rate, about and profile dialogs, nickname length
 * rules, and starting the game or leaderboard from a button's centre.
 */
package com.renvinex.christmastrivia;

import static android.os.Looper.getMainLooper;
import static com.renvinex.christmastrivia.Host.field;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.navigation.NavigationView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity menu;

    @Before
    public void start() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // One row is stored so the start test can show that the menu clears stored rows.
        QuestionStore.setRows(Fixtures.rows("1"));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        menu = controller.get();
        // 1.6 s lets the menu's start-up run out before a test reads views, the same wait that
        // Host.fromMenu uses.
        idle(1600);
    }

    /**
     * Idles the main looper without sleeping, since no other thread is involved in these tests.
     */
    private static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Robolectric draws no frames, so the drawer's slide is settled by drawing the window. */
    private void settleDrawer() {
        // Forty frames of 20 ms give the drawer 800 ms of looper time, with a draw after each
        // step.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 40; frame++) {
            idle(20);
            menu.getWindow().getDecorView().draw(canvas);
        }
    }

    private void click(int id) {
        menu.findViewById(id).performClick();
        idle(100);
    }

    /**
     * Opens the drawer, selects the item as the navigation view would, and checks that the drawer
     * has closed again.
     */
    private void selectDrawerItem(int id) {
        menu.openDrawer(null);
        settleDrawer();
        NavigationView navigation = menu.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(id, 0);
        settleDrawer();
        assertFalse(menu.drawer.isDrawerOpen(GravityCompat.START));
    }

    /**
     * Each call takes the next started intent from the shadow, so successive calls return
     * successive screens.
     */
    private Intent nextStarted() {
        return shadowOf(menu).getNextStartedActivity();
    }

    private static void assertMusicPaused() {
        assertFalse(SoundManager.musicPlayer.isPlaying());
    }

    @Test
    public void startPicksThemeWiresButtonsAndStartsSound() {
        LinearLayout scene = menu.findViewById(R.id.ct_myscene);
        // The background drawable is looked up by name from themeIndex, e.g. index 2 gives
        // background_2.
        int background = menu.getResources().getIdentifier("background_" + ThemeUtils.themeIndex, "drawable", menu.getPackageName());
        assertEquals(background, shadowOf(scene.getBackground()).getCreatedFromResId());
        for (int id : new int[] {R.id.ct_leaderbutton, R.id.ct_playbutton, R.id.ct_profilebutton}) {
            assertTrue(menu.findViewById(id).hasOnClickListeners());
        }
        View leaderButton = menu.findViewById(R.id.ct_leaderbutton);
        // The lead button sits at 60% of the leader button's height, within half a pixel.
        assertEquals(leaderButton.getHeight() * 0.60, menu.findViewById(R.id.leadbutton).getY(), 0.5);
        assertNotNull(SoundManager.soundPool);
        assertTrue(SoundManager.musicPlayer.isPlaying());
        // The row stored before setup has been cleared by the menu.
        assertNull(QuestionStore.getRows());
    }

    @Test
    public void adLoadsOnResumeAndShowsOnlyWhenReadyAndLate() throws Exception {
        // The interstitial is reached through the private adManager field.
        InterstitialAd ad = (InterstitialAd) field(field(menu, "adManager"), "interstitial");
        assertTrue(ad.isLoaded());
        // 76 s passes the 75 s wait after load, so resume marks the ad ready but keeps it loaded;
        // it is shown only after the next screen change and return.
        idle(76000);
        controller.pause().resume();
        assertTrue("not marked ready", ad.isLoaded());
        click(R.id.ct_leaderbutton);
        controller.pause().resume();
        assertFalse("shown", ad.isLoaded());
    }

    @Test
    public void adWaitsSeventyFiveSecondsAfterLoad() throws Exception {
        // Without 75 s of idling, going to a screen and back leaves the ad loaded and unshown.
        click(R.id.ct_leaderbutton);
        controller.pause().resume();
        InterstitialAd ad = (InterstitialAd) field(field(menu, "adManager"), "interstitial");
        assertTrue(ad.isLoaded());
    }

    @Test
    public void drawerOpensPausesMusicShowsVersionAndBackClosesIt() {
        // The floating button opens the drawer, which pauses the music and shows the version
        // "1.0".
        click(R.id.fab);
        settleDrawer();
        assertTrue(menu.drawer.isDrawerOpen(GravityCompat.START));
        assertMusicPaused();
        assertEquals("1.0", ((TextView) menu.findViewById(R.id.appversion)).getText().toString());
        // Back closes the open drawer instead of leaving the menu.
        menu.onBackPressed();
        settleDrawer();
        assertFalse(menu.drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(menu.isFinishing());
    }

    @Test
    public void drawerItemsOpenStorePagesShareAndDialogs() {
        selectDrawerItem(R.id.nav_ring);
        Intent ring = nextStarted();
        assertEquals(Intent.ACTION_VIEW, ring.getAction());
        assertTrue(ring.getDataString().contains("ringtones"));
        selectDrawerItem(R.id.nav_songs);
        Intent songs = nextStarted();
        assertEquals(Intent.ACTION_VIEW, songs.getAction());
        assertTrue(songs.getDataString().contains("music"));
        selectDrawerItem(R.id.nav_share);
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent text = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://holidaygames.example/trivia", text.getStringExtra(Intent.EXTRA_TEXT));
        // Rate opens the dialog with the five-star button, and about opens its dialog with the
        // about text visible.
        selectDrawerItem(R.id.nav_rate);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.five));
        selectDrawerItem(R.id.nav_about);
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.abouttext).getVisibility());
    }

    @Test
    public void rateFiveStarsOpensGamePageAndFewerOpensAbout() {
        // Five stars closes the dialog and opens the game's page; one to four stars opens the
        // about dialog with its text hidden and the contact button present.
        menu.showRateDialog();
        Dialog rate = ShadowDialog.getLatestDialog();
        Button five = rate.findViewById(R.id.five);
        assertEquals("5 Stars", five.getText().toString());
        assertEquals("1-4 Stars", ((Button) rate.findViewById(R.id.onefour)).getText().toString());
        five.performClick();
        assertFalse(rate.isShowing());
        assertEquals("http://holidaygames.example/trivia", nextStarted().getDataString());
        menu.showRateDialog();
        ShadowDialog.getLatestDialog().findViewById(R.id.onefour).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        assertNotNull(about.findViewById(R.id.contact));
        assertEquals(View.GONE, about.findViewById(R.id.abouttext).getVisibility());
    }

    @Test
    public void aboutContactOpensEmailToSupport() {
        menu.showAboutDialog(false);
        Dialog about = ShadowDialog.getLatestDialog();
        // Contact closes the dialog and opens a chooser around an email to the support address
        // whose subject starts with the app name and version.
        about.findViewById(R.id.contact).performClick();
        assertFalse(about.isShowing());
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@quizapp.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Christmas Trivia 1.0"));
    }

    @Test
    public void profileShowsStoredValuesPicksAvatarAndSavesTrimmedName() {
        // The stored icon 2 shows with the primary colour; picking icon 0 saves "0", moves the
        // highlight to it and plays the tick sound.
        AppUtils.setPref(menu, "playername", "Holly");
        AppUtils.setPref(menu, "playericon", "2");
        click(R.id.ct_profilebutton);
        assertMusicPaused();
        Dialog profile = ShadowDialog.getLatestDialog();
        assertTrue(profile instanceof ProfileDialog);
        EditText name = profile.findViewById(R.id.ct_namefield);
        assertEquals("Holly", name.getText().toString());
        int primary = ThemeUtils.resolveThemeAttr(menu, R.attr.myprimecolor);
        assertEquals(primary, ((ColorDrawable) profile.findViewById(R.id.ct_av2).getBackground()).getColor());
        profile.findViewById(R.id.ct_av0).performClick();
        assertEquals("0", AppUtils.getPref(menu, "playericon"));
        assertEquals(primary, ((ColorDrawable) profile.findViewById(R.id.ct_av0).getBackground()).getColor());
        assertNotEquals(primary, ((ColorDrawable) profile.findViewById(R.id.ct_av2).getBackground()).getColor());
        assertTrue(shadowOf(SoundManager.soundPool).wasResourcePlayed(R.raw.tick));
        // Closing the dialog saves the name with outer spaces trimmed, so "  Rudolph  " is stored
        // as "Rudolph".
        name.setText("  Rudolph  ");
        profile.cancel();
        idle(100);
        assertEquals("Rudolph", AppUtils.getPref(menu, "playername"));
    }

    @Test
    public void nicknameOutsideThreeToFifteenCharactersIsNotSaved() {
        click(R.id.ct_profilebutton);
        Dialog profile = ShadowDialog.getLatestDialog();
        ((EditText) profile.findViewById(R.id.ct_namefield)).setText(" ab ");
        profile.cancel();
        idle(100);
        assertNull(AppUtils.getPref(menu, "playername"));
        click(R.id.ct_profilebutton);
        profile = ShadowDialog.getLatestDialog();
        ((EditText) profile.findViewById(R.id.ct_namefield)).setText("A name far too long");
        profile.cancel();
        idle(100);
        assertNull(AppUtils.getPref(menu, "playername"));
    }

    @Test
    public void playWithoutNicknameAsksForOneAndOpensProfile() {
        // Without a nickname, Play shows a toast first, opens the profile dialog only after 1.5 s,
        // and starts no screen.
        click(R.id.ct_playbutton);
        assertEquals(menu.getString(R.string.requestnick), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        idle(1500);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProfileDialog);
        assertNull(nextStarted());
    }

    @Test
    public void playWithNicknameStartsGameFromButtonCentre() throws Exception {
        AppUtils.setPref(menu, "playername", "Holly");
        View play = menu.findViewById(R.id.ct_playbutton);
        click(R.id.ct_playbutton);
        assertStartedFrom(GameActivity.class, play);
    }

    @Test
    public void leaderboardButtonStartsLeaderboardFromButtonCentre() throws Exception {
        View leaders = menu.findViewById(R.id.ct_leaderbutton);
        click(R.id.ct_leaderbutton);
        assertStartedFrom(Leaderboard.class, leaders);
    }

    /**
     * Checks the started screen's class, xpos and ypos equal to the button's on-screen centre (a
     * 200×80 button at (40, 600) gives 140 and 640), paused music, and the ad marked ready.
     */
    private void assertStartedFrom(Class<?> screen, View button) throws Exception {
        Intent intent = nextStarted();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        int[] location = new int[2];
        button.getLocationOnScreen(location);
        assertEquals(location[0] + button.getWidth() / 2, intent.getIntExtra("xpos", -1));
        assertEquals(location[1] + button.getHeight() / 2, intent.getIntExtra("ypos", -1));
        assertMusicPaused();
        assertTrue((Boolean) field(field(menu, "adManager"), "adReady"));
    }
}
