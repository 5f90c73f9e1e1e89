/*
 * Runs the main menu: a themed scene with play, leaderboard and profile buttons, a floating button
 * that opens a navigation drawer, and about and rate dialogs. onCreate sets the layout through
 * setupBackground, then wires the drawer, menu, fab and buttons, and after 500 ms starts the music
 * and clears the question store. Opening the game or leaderboard calls markReady on the shared
 * AdManager, and opening the profile calls resetReady. Each onResume loads an ad and tries to show
 * it, so an interstitial can appear when the player comes back from one of those screens.
 */
package com.renvinex.christmastrivia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

/**
 * Main menu activity and play entry.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener
{

    /**
     * Helper sub-Class to Show Profile Dialog
     */
    private ProfileDialog iconPicker;

    /**
     * Set by initDrawer; onBackPressed reads it to close an open drawer before the default back
     * handling.
     */
    protected DrawerLayout drawer = null;

    /**
     * True from onCreate until the end of the first onResume, which makes that first ad attempt
     * wait 1500 ms.
     */
    protected boolean delayResume = false; // delay first resume ad show

    /**
     * Created on the first loadAd, so it is null until the first resume has run its ad task.
     */
    private AdManager adManager = null; // shared ad helper

    /**
     * Set by setupBackground; initButtons places the button labels only when this is non-null.
     */
    private LinearLayout sceneLayout = null; // main layout ref

/* Helper for Ad Management */

    /**
     * Shows the interstitial ad if ready.
     */
    protected void showInterstitial()
    {
        try {
            // AdManager shows nothing unless markReady was called after the last resetReady and at
            // least 75 s have passed since the last ad load.
            adManager.show(this);
        } catch (Exception ig) {}
    }

/* UI Helpers */

    /**
     * Opens the navigation drawer from fab.
     */
    protected void openDrawer(View v)
    {
        try {
            drawer.openDrawer(GravityCompat.START);
        } catch (Exception ig) {}
    }

    /**
     * Shows a long toast message on UI thread.
     */
    protected void showToast(final String toastMessage)
    {
        try
        {
            // A null or empty message shows no toast.
            if (AppUtils.isNullOrEmpty(toastMessage)) { return; }

            // Posting to the UI thread lets this be called from any thread.
            this.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    Toast.makeText(MainActivity.this, toastMessage, Toast.LENGTH_LONG).show();
                }
            });
        }
        catch (Exception ig) {}
    }

    /**
     * Shows the about dialog with optional text.
     */
    protected void showAboutDialog(boolean fromDrawer)
    {
        try
        {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.coord_about);

            // showAbout passes true and hides the text; the drawer's about item passes false, so
            // the text stays visible.
            if (fromDrawer)
            {
                TextView aboutText = (TextView) dialog.findViewById(R.id.abouttext);
                aboutText.setVisibility(View.GONE);
            }

            final Activity activity = this;
            Button contactBtn = (Button) dialog.findViewById(R.id.contact);
            contactBtn.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    try
                    {
                        // The dialog is dismissed before the feedback email is started, so it is
                        // already gone when the player comes back.
                        dialog.dismiss();
                        AppUtils.sendFeedbackEmail(activity);
                    }
                    catch (Exception ig) {}
                }
            });
            dialog.show();
        }
        catch (Exception ig) {}
    }

/* AppCompatActivity; Default */

    /**
     * Handles nav item selection from the drawer menu
     *
     * @return always true
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        try {
            // Handle navigation view item clicks here.
            int id = item.getItemId();
                   // Ids that match none of these branches only close the drawer.
                   if (id == R.id.nav_ring)  { openRingtonesStore(); }
                else if (id == R.id.nav_rate)  { showRateDialog();   }
                else if (id == R.id.nav_about) { showAboutDialog(false);	     }
                else if (id == R.id.nav_songs) { openMusicStore();   }
                else if (id == R.id.nav_share) { shareApp(); }

            // The drawer closes after every selection, including ids that start no action.
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
        } catch (Exception ig) {}
        // Returning true tells NavigationView to mark the item as selected.
        return true;
    }

    /**
     * Starts leaderboard with reveal animation.
     */
    protected void openLeaderboard(View view)
    {
        try {
            // The tapped view's center becomes the reveal origin; when it can't be found, the
            // screen center is used.
            Point pt = AppUtils.getViewCenter(view);
            if (pt == null) { pt = AppUtils.getScreenCenter(this); }

            Intent si = new Intent(this, Leaderboard.class);
            si.putExtra("xpos", pt.x);
            si.putExtra("ypos", pt.y);
            startActivity(si);
            SoundManager.pause();
            // Lets the next onResume of this activity show an interstitial once the player returns
            // from the leaderboard.
            adManager.markReady();
        } catch (Exception ig) {}
    }

    /**
     * Starts the trivia game with a reveal animation.
     */
    protected void startGame(View view)
    {
        try {
            // Without a saved player name the game does not start; the player is asked for a
            // nickname first.
            if (AppUtils.getPref(this, "playername") == null) { promptNickname(); }
            else {
                Point pt = AppUtils.getViewCenter(view);
                if (pt == null) { pt = AppUtils.getScreenCenter(this); }
                Intent si = new Intent(this, GameActivity.class);
                si.putExtra("xpos", pt.x);
                si.putExtra("ypos", pt.y);
                startActivity(si);
                SoundManager.pause();
                // Same ad permission as for the leaderboard, so returning from a game can also
                // show an ad.
                adManager.markReady();
            }
        } catch (Exception ig) {}
    }

    /**
     * Opens the about dialog with its text hidden.
     */
    protected void showAbout()
    {
        showAboutDialog(true);
    }

    /**
     * Opens the profile dialog to edit nickname and avatar.
     */
    protected void showProfile()
    {
        try {
            SoundManager.pause();
            // A new dialog is built on every call; the tapIcon handlers use the latest one.
            iconPicker = new ProfileDialog(this);
            iconPicker.show();
            // Clears the ad permission, so no interstitial shows on a later resume until a game or
            // the leaderboard is opened again.
            adManager.resetReady();
        } catch (Exception ig) {}
    }

    /**
     * Shows the rating dialog with two choices.
     */
    protected void showRateDialog()
    {
        try {
            final Dialog dialog = new Dialog(this);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.coord_rate);

            // Resolve buttons
            Button fiveStarBtn  = (Button) dialog.findViewById(R.id.five);
            Button lessStarBtn  = (Button) dialog.findViewById(R.id.onefour);

            // Build readable labels
            Resources res = this.getResources();
            String starStr = res.getString(R.string.stars);
            // Labels are built from the localized word, e.g. "5 " plus the stars string and "1-4 "
            // plus the same string.
            String fiveLabel = "5 " + starStr;
            String lessLabel = "1-4 " + starStr;

            // Set labels
            fiveStarBtn.setText(fiveLabel);
            lessStarBtn.setText(lessLabel);

            final Activity activity = this;

            fiveStarBtn.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    try
                    {
                        dialog.dismiss();
                        AppUtils.openUrl(activity, "http://holidaygames.example/trivia");
                    }
                    catch (Exception ig) {}
                }
            });
            lessStarBtn.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    try
                    {
                        dialog.dismiss();
                        // A rating below five opens the about dialog with its text hidden instead
                        // of the store link.
                        showAbout();
                    }
                    catch (Exception ig) {}
                }
            });
            dialog.show();
        } catch (Exception ig) {}
    }

    /**
     * Opens ringtones app store listing.
     */
    protected void openRingtonesStore()
    {
        try {
            AppUtils.openUrl(this, "https://play.google.com/store/apps/details?id=com.example.ringtones");
        } catch (Exception ig) {}
    }

/* Hooks */

    @Override
    public void onBackPressed()
    {
        // An open drawer takes the first back press; only a closed drawer lets the activity handle
        // back as usual.
        if (drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        }
        else { super.onBackPressed(); }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try {
            // Must be set before the first onResume, which reads it in loadAndShowAd.
            delayResume = true;  // Set - delay first resume ad show

            AppUtils.enableFullscreen(this);

            // setupBackground reads ThemeUtils.themeIndex, so it runs after this call.
            AppUtils.init(3); // pick the theme the scene and later screens use
            // setupBackground sets the content view, so it must come before any of the
            // findViewById calls in the init methods below.
            setupBackground();
            AppUtils.lockPortrait(this);

            initDrawer();
            initNavigation();
            initFab();
            // initButtons depends on sceneLayout, which setupBackground has just stored.
            initButtons();

            // Music and the question reset wait 500 ms instead of running during onCreate.
            delayedInit();
        } catch (Exception ig) {}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    @Override
    public void onDestroy()
    {
        try {
            // Sound is released before the activity is destroyed so playback does not outlive the
            // menu.
            SoundManager.release();
        } catch (Exception ig) {}
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        try {
            // loadAndShowAd reads delayResume right away, so the flag is cleared only after it; if
            // the order were reversed, the first resume would not be delayed.
            loadAndShowAd();
            delayResume = false;
        } catch (Exception ig) {}
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Shares the app link.
     */
    protected void shareApp()
    {
        try {
            AppUtils.shareText(this, "http://holidaygames.example/trivia");
        } catch (Exception ig) {}
    }

    /**
     * Opens music store listing.
     */
    protected void openMusicStore()
    {
        try {
            AppUtils.openUrl(this, "https://play.google.com/store/apps/details?id=com.example.music");
        } catch (Exception ig) {}
    }

/* init Methods */

    /**
     * Loads an interstitial ad if not already loaded.
     */
    protected void loadAd()
    {
        try {
            // The manager and the ads SDK start up on the first call only; later calls just ask
            // for a load.
            if (adManager == null)
            {
                adManager = new AdManager();
                adManager.init(this);
            }
            adManager.load(this);
        } catch (Exception ig) {}
    }

    protected void initButtons()
    {
        try {
            // Get button ids
            int leaderId = AppUtils.getResourceId(this, "id", "ct_leaderbutton");
            int profileId = AppUtils.getResourceId(this, "id", "ct_profilebutton");
            int playId = AppUtils.getResourceId(this, "id", "ct_playbutton");

            final ImageButton leaderButton = (ImageButton) findViewById(leaderId);
            leaderButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v) { openLeaderboard(v); }
            });

            final ImageButton profileButton = (ImageButton) findViewById(profileId);
            profileButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    showProfile();
                }
            });

            ImageButton playButton = (ImageButton) findViewById(playId);
            playButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v) { startGame(v); }
            });

            // label placement needs the scene layout
            if (sceneLayout == null)  { return;  }

            // Get the leaderboard text and profile text
            int leadTextId = AppUtils.getResourceId(this, "id", "leadbutton");
            int profTextId = AppUtils.getResourceId(this, "id", "profbutton");
            final TextView leadText = (TextView) findViewById(leadTextId);
            final TextView profText = (TextView) findViewById(profTextId);

            // The label positions depend on the button heights, which are known only after layout,
            // so they are set in a global layout listener; it stays registered and runs again on
            // each layout pass.
            ViewTreeObserver treeObserver = sceneLayout.getViewTreeObserver();
            treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                public void onGlobalLayout()
                {
                    float yPosition;
                    try {
                        // Example: a 200 px tall leaderboard button puts its label at y = 120.
                        yPosition = (float) (leaderButton.getHeight() * 0.60);
                        leadText.getY();
                        if (leadText != null) { leadText.setY(yPosition); }

                        leadText.getY();

                        // Example: a 200 px tall profile button puts its label at y = 136.
                        yPosition = (float) (profileButton.getHeight() * 0.68);
                        leadText.getY();
                        if (profText != null) { profText.setY(yPosition); }

                        profText.getY();
                    } catch (Exception xx) {
                        // Layout failures are only logged, so the menu stays usable with its
                        // labels where they were.
                        Log.d("MainAct", "initButtons xx="+xx);
                    }
                }
            });

        } catch (Exception ig) {}
    }

    protected void initDrawer()
    {
        try {
            drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            final Activity activity = this;
            drawer.addDrawerListener(new DrawerLayout.DrawerListener()
            {
                @Override
                public void onDrawerOpened(View drawerView)
                {
                    try {
                        // Opening the drawer pauses the music and fills in the app version text
                        // each time.
                        SoundManager.pause();
                        TextView version = (TextView) findViewById(R.id.appversion);
                        String versionName = AppUtils.getAppVersion(activity);
                        version.setText(versionName);
                    } catch (Exception ig) {}
                }

                @Override
                public void onDrawerStateChanged(int newState) {}

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {}

                @Override
                public void onDrawerClosed(View drawerView) {}
            });
        } catch (Exception ig) {}
    }

    /**
     * Avatar taps from the profile dialog layout arrive here; iconPicker is set only after
     * showProfile has run.
     */
    public void tapIcon0(View view)
    {
        iconPicker.selectAvatar(0);
    }

    public void tapIcon1(View view)
    { iconPicker.selectAvatar(1);
    }

    public void tapIcon2(View view) { iconPicker.selectAvatar(2);
    }

    public void tapIcon3(View view)
    {
        iconPicker.selectAvatar(3);
    }

    public void tapIcon4(View view)
    {
        iconPicker.selectAvatar(4);
    }

    public void tapIcon5(View view)
    {
        iconPicker.selectAvatar(5);
    }

/* Onclick Methods */

    protected void initFab()
    {
        try {
            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    // The view argument is passed along but does not change which drawer side
                    // opens.
                    openDrawer(view);
                }
            });

            // The fab is shown explicitly once its click handler is attached.
            fab.show();
        } catch (Exception ig) {}
    }

    protected void initNavigation()
    {
        try {
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            // Drawer item clicks go to onNavigationItemSelected in this activity.
            navigationView.setNavigationItemSelectedListener(this);
        } catch (Exception ig) {}
    }

    protected void delayedInit()
    {
        try {
            final Activity activity = this;
            Runnable initTask = new Runnable()
            {
                public void run()
                {
                    // The music starts and the question store is cleared 500 ms after onCreate.
                    SoundManager.start(activity);
                    QuestionStore.clearAll();
                }
            };
            Handler handler = new Handler();
            handler.postDelayed(initTask, 500); // 0.5 second
        } catch (Exception ig) {}
    }

    /**
     * Sets scene background based on theme.
     */
    protected void setupBackground()
    {
        try {
            int theme = ThemeUtils.themeIndex;

            setContentView(R.layout.ct_main);

            // Any theme index other than 0, 1 or 2 leaves backgroundId at 0, which clears the
            // scene background.
            int backgroundId = 0;
            // Any other theme index leaves backgroundId at 0, which clears the scene background.
            if (theme == 0) { backgroundId = AppUtils.getResourceId(this, "drawable", "background_0"); }
            else if (theme == 1) { backgroundId = AppUtils.getResourceId(this, "drawable", "background_1"); }
            else if (theme == 2) { backgroundId = AppUtils.getResourceId(this, "drawable", "background_2"); }

            LinearLayout scene = (LinearLayout) findViewById(R.id.ct_myscene);
            scene.setBackgroundResource(backgroundId);

            // Save
            sceneLayout = scene; // for buttons/text

        } catch (Exception ig) {}
    }

    protected void loadAndShowAd()
    {
        // Show ad if loaded
        try {
            // load returns early without touching lastLoadTime when an ad is already loaded; if it
            // builds a new ad instead, lastLoadTime becomes now and show sees 0 ms < 75000 and
            // returns. So an ad only appears on a resume when an earlier load has finished and at
            // least 75 s have passed since that load.
            Runnable adTask = new Runnable()
            {
                public void run()
                {
                    loadAd();
                    showInterstitial();
                }
            };

            // The first resume after onCreate waits 1.5 s; later resumes run the task on the UI
            // thread right away.
            if (delayResume) {
                new Handler().postDelayed(adTask, 1500);
            }
            else { runOnUiThread(adTask); }
        }
        catch (Exception ig) {}
    }

    protected void promptNickname()
    {
        try
        {
            // Show toast to set nickname
            String requestnick = getResources().getString(R.string.requestnick);
            showToast(requestnick);

            // The profile dialog opens 1.5 s after the toast asking for a nickname, and that also
            // calls resetReady on the ad manager.
            Runnable profileTask = new Runnable()
            {
                public void run()
                {
                    showProfile();
                }
            };

            // Post with small delay
            new Handler().postDelayed(profileTask, 1500); // 1500ms
        }
        catch (Exception ig) {}
    }
}
