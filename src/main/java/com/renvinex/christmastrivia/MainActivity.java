package com.renvinex.christmastrivia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
     * Set in initDrawer; onBackPressed reads it without a null check.
     */
    protected DrawerLayout drawer = null;

    /**
     * True only from onCreate until the first onResume, so the first ad attempt waits 1.5 s.
     */
    protected boolean delayResume = false; // delay first resume ad show

    private AdManager adManager = null; // shared ad helper

    private LinearLayout sceneLayout = null; // main layout ref

/* Helper for Ad Management */

    /**
     * Shows the interstitial ad if ready.
     */
    protected void showInterstitial()
    {
        try {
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
            drawer.openDrawer(GravityCompat.START); // 1) open drawer
        } catch (Exception ig) {}
    }

    /**
     * Shows a long toast message on UI thread.
     */
    protected void showToast(final String toastMessage)
    {
        try
        {
            if (AppUtils.isNullOrEmpty(toastMessage)) { return; } // 1) no message

            final Context activity = this; // 2) hold ref
            this.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // runOnUiThread lets callers show the toast from any thread.
                    Toast.makeText((Activity) activity, toastMessage, Toast.LENGTH_LONG).show(); // 3) show toast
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
            final Dialog dialog = new Dialog(this); // 1) new dialog
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // 2) remove title bar
            dialog.setContentView(R.layout.coord_about); // 3) inflate layout

            // From the drawer the text part is hidden; from the menu it shows in full.
            if (fromDrawer)
            {
                TextView aboutText = (TextView) dialog.findViewById(R.id.abouttext);
                aboutText.setVisibility(View.GONE); // 4) hide text
            }

            final Activity activity = this;
            Button contactBtn = (Button) dialog.findViewById(R.id.contact);
            contactBtn.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v) // 5) on tap
                {
                    try
                    {
                        dialog.dismiss(); // 6) close dialog
                        AppUtils.sendFeedbackEmail((Context) activity); // 7) contact
                    }
                    catch (Exception ig) {}
                }
            });
            dialog.show(); // 8) show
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
                   if (id == R.id.nav_ring)  { openRingtonesStore(); }
                else if (id == R.id.nav_rate)  { showRateDialog();   }
                else if (id == R.id.nav_about) { showAboutDialog(false);	     }
                else if (id == R.id.nav_songs) { openMusicStore();   }
                else if (id == R.id.nav_share) { shareApp(); }

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            // Closes the drawer after any item, even one not matched above.
            drawer.closeDrawer(GravityCompat.START); // 11) close drawer
        } catch (Exception ig) {}
        return true;
    }

    /**
     * Starts leaderboard with reveal animation.
     */
    protected void openLeaderboard(View view)
    {
        try {
            Point pt = AppUtils.getViewCenter(view); // 1) get view center
            // Falls back to the screen centre when the view has no usable position.
            if (pt == null) { pt = AppUtils.getScreenCenter(this); } // 2) fallback

            Intent si = new Intent(this, Leaderboard.class); // 3) new intent
            si.putExtra("xpos", pt.x); // 4) x
            si.putExtra("ypos", pt.y); // 5) y
            startActivity(si); // 6) go
            SoundManager.pause(); // 7) pause music
            // Allows an ad when this screen resumes after the leaderboard returns.
            adManager.markReady(); // 8) allow ad on return
        } catch (Exception ig) {}
    }

    /**
     * Starts the trivia game with a reveal animation.
     */
    protected void startGame(View view)
    {
        try {
            // No stored nickname sends the player to the profile dialog instead of the game.
            if (AppUtils.getPref(this, "playername") == null) { promptNickname(); } // 1) ask nick
            else {
                Point pt = AppUtils.getViewCenter(view); // 2) point
                if (pt == null) { pt = AppUtils.getScreenCenter(this); } // 3) fallback
                Intent si = new Intent(this, GameActivity.class); // 4) new intent
                si.putExtra("xpos", pt.x); // 5) x
                si.putExtra("ypos", pt.y); // 6) y
                startActivity(si); // 7) start
                SoundManager.pause(); // 8) pause music
                adManager.markReady(); // 9) allow ad on return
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
            SoundManager.pause(); // 1) pause music
            iconPicker = new ProfileDialog(this);
            iconPicker.show(); // 2) show dialog
            // Returning from the profile dialog shows no ad.
            adManager.resetReady(); // 3) reset ad flag
        } catch (Exception ig) {}
    }

    /**
     * Shows the rating dialog with two choices.
     */
    protected void showRateDialog()
    {
        try {
            final Dialog dialog = new Dialog(this);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // 1) remove title bar
            dialog.setContentView(R.layout.coord_rate); // 2) inflate layout

            // Resolve buttons
            Button fiveStarBtn  = (Button) dialog.findViewById(R.id.five);
            Button lessStarBtn  = (Button) dialog.findViewById(R.id.onefour);

            // Build readable labels
            Resources res = this.getResources(); // 5) resources
            String starStr = res.getString(R.string.stars); // 6) "Stars"
            String fiveLabel = "5 " + starStr; // 7) label
            String lessLabel = "1-4 " + starStr; // 8) label

            // Set labels
            fiveStarBtn.setText(fiveLabel); // 9) set text
            lessStarBtn.setText(lessLabel); // 10) set text

            final Activity activity = this;

            fiveStarBtn.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    try
                    {
                        dialog.dismiss(); // 11) close
                        AppUtils.openUrl((Activity) activity, "http://holidaygames.example/trivia"); // 12) open page
                    }
                    catch (Exception ig) {}
                }
            });
            // Any rating below five opens the about page with contact details instead of the store
            // page.
            lessStarBtn.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    try
                    {
                        dialog.dismiss(); // 13) close
                        showAbout(); // 14) open about
                    }
                    catch (Exception ig) {}
                }
            });
            dialog.show(); // 15) show
        } catch (Exception ig) {}
    }

    /**
     * Opens ringtones app store listing.
     */
    protected void openRingtonesStore()
    {
        try {
            AppUtils.openUrl(this, "https://play.google.com/store/apps/details?id=com.example.ringtones"); // 1) open
        } catch (Exception ig) {}
    }

/* Hooks */

    @Override
    public void onBackPressed()
    {
        // When the drawer is open, back only closes it.
        if (drawer.isDrawerOpen(GravityCompat.START)) // 1) drawer open
        {
            drawer.closeDrawer(GravityCompat.START); // 2) close drawer
        }
        else { super.onBackPressed(); } // 3) default
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try {
            // Must be set before onResume, which runs right after onCreate.
            delayResume = true;  // Set - delay first resume ad show

            AppUtils.enableFullscreen(this); // 2) prepare window

            AppUtils.init(3); // pick the theme the scene and later screens use
            setupBackground(); // 3) pick & set scene theme
            AppUtils.lockPortrait(this); // 4) set up window

            initDrawer(); // 5) init drawer
            initNavigation(); // 6) init nav
            initFab(); // 7) init fab
            initButtons(); // 8) init buttons

            // Sound and question data start 500 ms after creation, not during onCreate.
            delayedInit(); // 9) start sound and leaders after half a second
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
            SoundManager.release(); // 1) release media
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
            loadAndShowAd(); // 0) show ad if ready
            // Cleared after the first attempt is scheduled, so later resumes try the ad at once.
            delayResume = false; // 10) Reset - delay only the first resume
        } catch (Exception ig) {}
        super.onResume(); // 1) base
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
            AppUtils.shareText(this, "http://holidaygames.example/trivia"); // 1) open share
        } catch (Exception ig) {}
    }

    /**
     * Opens music store listing.
     */
    protected void openMusicStore()
    {
        try {
            AppUtils.openUrl(this, "https://play.google.com/store/apps/details?id=com.example.music"); // 1) open
        } catch (Exception ig) {}
    }

/* init Methods */

    /**
     * Loads an interstitial ad if not already loaded.
     */
    protected void loadAd()
    {
        try {
            if (adManager == null)
            {
                adManager = new AdManager(); // 1) create manager
                adManager.init(this); // 2) init ads on first use
            }
            adManager.load(this); // 3) try to load
        } catch (Exception ig) {}
    }

    protected void initButtons()
    {
        try {
            // Get button ids
            int cLead = AppUtils.getResourceId(this, "id", "ct_leaderbutton");
            int cProf = AppUtils.getResourceId(this, "id", "ct_profilebutton");
            int cPlay = AppUtils.getResourceId(this, "id", "ct_playbutton");

            final ImageButton leaderButton = (ImageButton) findViewById(cLead);
            leaderButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v) { openLeaderboard(v); } // 1) open leaders
            });

            final ImageButton profileButton = (ImageButton) findViewById(cProf);
            profileButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    showProfile(); // 2) open profile
                }
            });

            ImageButton playButton = (ImageButton) findViewById(cPlay);
            playButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v) { startGame(v); } // 3) start game
            });

            // label placement needs the scene layout
            if (sceneLayout == null)  { return;  }

            // Get the leaderboard text and profile text
            int cLeadBtn = AppUtils.getResourceId(this, "id", "leadbutton"); // 2) dyn id
            int cProfBtn = AppUtils.getResourceId(this, "id", "profbutton"); // 3) dyn id
            final TextView leadText = (TextView) findViewById(cLeadBtn); // 4) leaderboard
            final TextView profText = (TextView) findViewById(cProfBtn); // 5) profile

            ViewTreeObserver treeObserver = sceneLayout.getViewTreeObserver();
            // The listener is never removed, so labels are re-placed on every layout pass.
            treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                public void onGlobalLayout()
                {
                    float yPosition;
                    try {
                        // Labels sit 60% and 68% down their buttons, e.g. a 100 px button gives y
                        // = 60 and 68.
                        yPosition = (float) (leaderButton.getHeight() * 0.60); // 7) y1
                        leadText.getY();
                        if (leadText != null) { leadText.setY(yPosition); } // 8) place leader text

                        leadText.getY();

                        yPosition = (float) (profileButton.getHeight() * 0.68); // 9) y2
                        leadText.getY();
                        if (profText != null) { profText.setY(yPosition); } // 10) place profile text

                        profText.getY();
                    } catch (Exception xx) {
                        Log.d("MainAct", "initButtons xx="+xx); // 11) debug
                    }
                }
            });

        } catch (Exception ig) {}
    }

    protected void initDrawer()
    {
        try {
            drawer = (DrawerLayout) findViewById(R.id.drawer_layout); // 1) ref
            final Activity activity = this; // 2) hold ref
            drawer.addDrawerListener(new DrawerLayout.DrawerListener()
            {
                @Override
                public void onDrawerOpened(View drawerView)
                {
                    try {
                        SoundManager.pause(); // 3) pause music
                        TextView version = (TextView) findViewById(R.id.appversion); // 4) ref
                        String versionName = AppUtils.getAppVersion((Context) activity); // 5) get version
                        version.setText(versionName); // 6) set to text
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

    public void tapIcon0(View view)
    {
        // iconPicker exists only after showProfile; these taps come from its dialog.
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
            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab); // 1) ref
            fab.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    openDrawer(view); // 2) open drawer
                }
            });

            fab.show(); // 3) show
        } catch (Exception ig) {}
    }

    protected void initNavigation()
    {
        try {
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this); // 3) set listener
        } catch (Exception ig) {}
    }

    protected void delayedInit()
    {
        try {
            final Activity activity = this; // 1) hold ref
            Runnable initTask = new Runnable()
            {
                public void run()
                {
                    SoundManager.start(activity); // 2) start music
                    QuestionStore.clearAll(); // 2) init store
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
            int theme = ThemeUtils.themeIndex; // 1) current theme

            // Inflated here, so setupBackground must precede initDrawer, initFab and initButtons.
            setContentView(R.layout.ct_main); // 2) inflate main

            int ibk = 0;
            // Any other theme index leaves ibk at 0, which clears the scene background.
            if (theme == 0) { ibk = AppUtils.getResourceId(this, "drawable", "background_0"); } // 5) b0
            else if (theme == 1) { ibk = AppUtils.getResourceId(this, "drawable", "background_1"); } // 6) b1
            else if (theme == 2) { ibk = AppUtils.getResourceId(this, "drawable", "background_2"); } // 7) b2

            LinearLayout mysc = (LinearLayout) findViewById(R.id.ct_myscene); // 8) scene
            mysc.setBackgroundResource(ibk); // 9) set bg

            // Save
            sceneLayout = mysc; // for buttons/text

        } catch (Exception ig) {}
    }

    protected void loadAndShowAd()
    {
        // Show ad if loaded
        try {
            Runnable adTask = new Runnable()
            {
                public void run()
                {
                    // Loads (creating the manager on first use) before show; show itself still
                    // needs adReady and the time gap.
                    loadAd(); // 3) try load
                    showInterstitial(); // 2) show if ready
                }
            };

            if (delayResume) { // 4) delay first resume ad show
                // Gives the first screen 1.5 s before any ad.
                new Handler().postDelayed(adTask, 1500); // 5) 1.5 seconds
            }
            else { runOnUiThread(adTask); } // 6) run now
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

            Runnable profileTask = new Runnable()
            {
                public void run()
                {
                    showProfile(); // 2) open profile
                }
            };

            // Post with small delay
            new Handler().postDelayed(profileTask, 1500); // 1500ms
        }
        catch (Exception ig) {}
    }
}
