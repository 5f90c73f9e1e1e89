package com.renvinex.christmastrivia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the leaderboard with animation and last-round features.
 */
public class Leaders extends AppCompatActivity
{

 /* Scene and interaction state */
    protected View contentView = null;   // main content view to animate

    /**
     * Set once the conceal path has started or reveal was skipped; the next onBackPressed then
     * falls through to the default back instead of starting another conceal.
     */
    protected boolean finished = false;  // prevent double-finish
    /**
     * Reveal and conceal both centre on this point, read from the "xpos" extra; 0 when the extra
     * is absent.
     */
    protected int touchX = 0;  // initial touch X
    protected int touchY = 0;  // initial touch Y

 /* Data state */
    protected boolean usingDefaults = false; // no previous list, nothing to animate
    /**
     * Chooses between two endings: false closes the screen on a timer, true shows the rank box,
     * the buttons and the results request.
     */
    protected boolean lastRound = false;     // last round flag
    protected int numPlayers = 0;       // player count
    private String playerId  = "";   // current player id
    private String roundText = "";   // current round text
    private String scoreText = "";   // current score text
    private String rankText  = "";   // current rank text
    private String ratio     = "";      // My Ratio

    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter adapter;
    private ArrayList<ArrayList<String>> leaderRows;
    private RecyclerView recycler;

    private RankBox rankBox;

/* Utility Methods (Data) */

    /**
     * Moves a player name to a specific index in the list.
     * Returns the original index or -1 on failure.
     */
    protected int moveToIndex(String playerName, int targetIndex, ArrayList<String> list)
    {
        // Stays -1 when the name is absent, so a new name is only inserted and the caller still
        // sees a differing index.
        int idx = -1;
        try {
            idx = indexOfName(playerName, list);
            if (idx >=0 && idx < list.size())
            {
                // Removing before inserting keeps targetIndex in the post-removal frame; e.g.
                // [A,B,C] moving C to 0 gives [C,A,B].
                list.remove(idx);
            }
            // An out-of-range targetIndex throws here and is swallowed, leaving the list shortened
            // if the remove above already ran.
            list.add(targetIndex, playerName);
        } catch (Exception ig) {}
        return idx;
    }

    /**
     * Finds index of a player name in a list, -1 if missing.
     */
    protected int indexOfName(String playerName, ArrayList<String> list)
    {
        // A null list or null entry ends the search with -1 instead of throwing.
        try {
            for (int idx = 0; idx < list.size(); idx++)
            {
                // Exact, case-sensitive match on the name string.
                if (list.get(idx).equals(playerName)) { return idx; }
            }
        } catch (Exception ig) {}
        return -1;
    }

/* Utility Methods (Animation) */

    /**
     * Moves one recycler row with an animation.
     */
    protected void moveRow(int fromIdx, int toIdx)
    {
        // Keeps leaderRows and the adapter's view in step; both refresh calls come before the move
        // notice.
        try {
            ArrayList<String> row = leaderRows.get(fromIdx);
            // Index-based remove then insert, matching the reordering done earlier in moveToIndex
            // on the names list.
            leaderRows.remove(fromIdx);
            leaderRows.add(toIdx, row);
            adapter.notifyItemChanged(fromIdx);
            adapter.notifyItemChanged(toIdx);
            adapter.notifyItemMoved(fromIdx, toIdx);
        } catch (Exception ig) {}
    }

    /**
     * Delays a row move by time. Used for animation timing.
     */
    protected void moveRowDelayed(final int time, final int fromIdx, final int toIdx)
    {
        try {
            // Each move is queued separately, so several rows animate one after another instead of
            // all at once.
            Runnable moveTask = new Runnable()
            {
                @Override
                public void run()
                {
                    moveRow(fromIdx, toIdx); // do move now
                }
            };
            // Bound to the creating thread's looper, so moveRow runs on the UI thread when this is
            // called from onCreate.
            Handler handler = new Handler(); // delay move
            handler.postDelayed(moveTask, time);
        } catch (Exception ig) {}
    }

/* Utility Methods (Network/Finish) */

    /**
     * Sends an asynchronous GET request to the server.
     */
    protected void sendRequest(final String requestUrl)
    {
        try {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(requestUrl);
            // A malformed URL makes build() throw; the whole call is then silently dropped.
            final Request request = requestBuilder.build();

            final Activity activity = this; // ref to outer
            ServerConfig.httpClient.newCall(request).enqueue(new Callback()
            {
                @Override
                public void onResponse(Call call, Response response)
                {
                    // Runs on an OkHttp worker thread, not the UI thread.
                    response.isSuccessful();
                    AppUtils.closeResources(response);
                }

                @Override
                public void onFailure(Call call, IOException ex)
                {
                    // Runs on an OkHttp worker thread; it receives the activity for any UI
                    // feedback.
                    AppUtils.showNoConnectionToast(activity);
                    ex.printStackTrace();
                }
            });
        } catch (Exception ig) {}
    }

    /**
     * Finishes the Leaders activity after a short animation delay.
     */
    protected void finishAfterDelay(int time)
    {
        try {
            // The last round keeps the screen open until the user leaves, so no timed close is
            // scheduled.
            if (lastRound) { return; } // skip for last round
            final Activity activity = this; // ref for UI ops
            Runnable finishTask = new Runnable()
            {
                @Override
                public void run()
                {
                    try {
                        // The broadcast goes out before the close, while this activity's context
                        // is still live.
                        sendLastRoundBroadcast();
                        // onBackPressed here goes through the conceal path, not a direct finish.
                        activity.onBackPressed();
                    } catch (Exception ig) {}
                }
            };
            Handler handler = new Handler(); // delayed close
            // 4.5 s on top of the row animation time; with three 800 ms moves (time = 2400) the
            // screen closes after 6.9 s.
            handler.postDelayed(finishTask, 4500+time);
        } catch (Exception ig) {}
    }

/* UI Methods */

    /**
     * For last round: show rank box and send final stats.
     */
    protected void showLastRound()
    {
        try {
            // The rank box appears after 1 s and reads round/score set by mergeStats, so
            // mergeStats must run first.
            setupRankBox();
            // Uses scoreText and rankText set by mergeStats; blank values go into the URL when the
            // player is missing from the list.
            fetchScores();
        } catch (Exception ig) {}
    }

    /**
     * Hides scene and closes activity on user back.
     */
    protected void hideAndExit()
    {
        Runnable hideTask = new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    // Hidden after the 550 ms conceal, so the last frame does not flash back
                    // before the activity closes.
                    contentView.setVisibility(View.INVISIBLE);
                    // finished is already true by now, so this call takes the default back path.
                    onBackPressed();
                } catch (Exception ig) {}
            }
        };
        Handler handler = new Handler();
        handler.postDelayed(hideTask, 550);
        // Set right away, so a second back press during the 550 ms delay closes the activity at
        // once.
        finished = true;
    }

    /**
     * If last round, show share and close buttons.
     */
    protected void showButtons()
    {
        try {
            if (!lastRound) { return; } // skip if not last
            // Theme 1 uses the dark buttons; every other theme index uses the light ones.
            int backId  = (ThemeUtils.themeIndex == 1) ? R.id.gobackdark : R.id.gobacklight;
            int shareId = (ThemeUtils.themeIndex == 1) ? R.id.sharedark  : R.id.sharelight;
            ImageView backBtn  = (ImageView) findViewById(backId);
            ImageView shareBtn = (ImageView) findViewById(shareId);
            backBtn.setVisibility(View.VISIBLE);
            shareBtn.setVisibility(View.VISIBLE);
        } catch (Exception ig) {}
    }

    /**
     * Builds the recycler and adapter, applies list as data source.
     */
    protected void setupRecycler()
    {
        try {
            recycler = (RecyclerView) findViewById(R.id.leader_recycler_view); // ref
            // Fixed size is valid because the recycler fills its parent whatever rows it holds.
            recycler.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(this);
            recycler.setLayoutManager(layoutManager);
            // The adapter shares leaderRows, so later edits in mergeStats and moveRow show through
            // it.
            adapter = new LeadersAdapter(leaderRows, this);
            recycler.setAdapter(adapter);
        } catch (Exception ig) {}
    }

    /**
     * Handles device back; uses reveal hide if animated.
     */
    @Override
    public void onBackPressed()
    {
        try {
            // Also true on API < 22, where no reveal runs and back just closes.
            if (finished) { super.onBackPressed(); }
            else {
                AppUtils.revealOut(contentView, touchX, touchY);
                hideAndExit();
            }
        } catch (Exception ig) {}
    }

/* Lifecycle */


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try {
            AppUtils.enableFullscreen(this);

            // Read intent extras (safe parse)
            this.lastRound  = getIntent().getBooleanExtra("lastround", false);
            int myRatio       = getIntent().getIntExtra("myratio", 0);
            this.numPlayers = getIntent().getIntExtra("numplayers", 0);

            // Ratio as string for the results url
            try { this.ratio = String.valueOf(myRatio); }
            catch (Exception ig) {}

            // Must run before setContentView for the theme to apply to the inflated layout.
            applyTheme();

            setContentView(R.layout.leaders);

            AppUtils.lockPortrait(this);

            // The reveal reads the intent's xpos/ypos, so it needs the content view inflated
            // first.
            initContent();

            // Store player ID once here
            this.playerId = ServerConfig.getPlayerId(this);

            // Order matters: data, then recycler, then buttons, then animation that mutates the
            // loaded rows.
            loadLeaderData();
            setupRecycler();
            showButtons();
            animateRows();
        }
        catch (Exception ig) {}
    }

/* UI Methods */

    /**
     * Applies dark or light theme to this activity.
     */
    protected void applyTheme()
    {
        try { ThemeUtils.applyTheme(this); } catch (Exception ig) {}
    }

    /**
     * Loads the previous leaders; falls back to the current list if needed.
     */
    protected void loadLeaderData()
    {
        try {
            // These rows are the starting order that rows animate from.
            this.leaderRows = QuestionStore.getPreviousRows();
            if (leaderRows == null || leaderRows.size() == 0)
            {
                // Without an earlier order there is nothing to animate from, so the current order
                // is shown as is.
                leaderRows = QuestionStore.getRows();
                this.usingDefaults = true;
            }
        } catch (Exception ig) {}
    }

/* Init */

    /**
     * Builds a list of names from leaderRows for move math.
     */
    protected ArrayList<String> collectNames()
    {
        // Parallel to leaderRows by index; moveToIndex reorders it to work out each row's source
        // position.
        ArrayList<String> names = new ArrayList<String>();
        try {
            for (int idx = 0; idx < leaderRows.size(); idx++)
            {
                // Column 0 holds the player name, the key shared by all matching in this class.
                names.add(leaderRows.get(idx).get(0));
            }
        } catch (Exception ig) {}
        return names;
    }

    /**
     * Initializes scene, gets geometry, and reveals if API >= 22.
     */
    protected void initContent()
    {
        try {
            contentView = findViewById(R.id.thecontent);
            contentView.setVisibility(View.VISIBLE);

            // Parse xpos/ypos with safe defaults
            this.touchX = getIntent().getIntExtra("xpos", 0);
            this.touchY = getIntent().getIntExtra("ypos", 0);

            // Before API 22 the reveal is skipped and the view is shown at once; finished = true
            // makes back skip the conceal.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) { finished = true; }
            else { AppUtils.revealIn(contentView, touchX, touchY); }
        } catch (Exception ig) {}
    }

/* Broadcasts */

    /**
     * Sends a local broadcast that the last round finished.
     */
    protected void sendLastRoundBroadcast()
    {
        try {
            // Receivers must register for this exact action string.
            final Intent hintIntent = new Intent("event_last_round");
            LocalBroadcastManager.getInstance(this).sendBroadcast(hintIntent);
        } catch (Exception ig) {}
    }

/* Button Handlers */

    /**
     * Back button on screen; same behavior as device back.
     */
    public void tapBack(View v)
    {
        onBackPressed();
    }

    /**
     * Close Rank Box
     */
    public void tapRankbox(View v)
    {
        try {
            rankBox.removeBox();
        }
        catch (Exception ig) {}
    }
    /**
     * Opens the share page for your app.
     */
    public void tapShare(View v)
    {
        try {
            AppUtils.shareText(this, "http://holidaygames.example/trivia");
        } catch (Exception ig) {}
    }

/* UI Methods */

    /**
     * Builds and shows the rank box with round and score after delay.
     */
    protected void setupRankBox()
    {
        try {
            // Default round if blank
            if (this.roundText.isEmpty()) { this.roundText = "1"; }

            int inRound = 1;
            try { inRound = Integer.parseInt(this.roundText); } catch (Exception ig) {}

            int recvScore = 0;
            // Blank or non-numeric score shows as 0.
            try { recvScore = Integer.parseInt(this.scoreText); } catch (Exception ig) {}

            final Activity activity = this; // ref for UI ops
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.mainview); // host layout
            final int roundValue = inRound; // final copy
            final int scoreValue = recvScore; // final copy

            Runnable boxTask = new Runnable()
            {
                @Override
                public void run()
                {
                    // Built on the UI thread 1 s later; tapRankbox before then finds rankBox null
                    // and does nothing.
                    rankBox = new RankBox(activity, layout, roundValue, numPlayers, scoreValue);
                }
            };
            Handler handler = new Handler();
            handler.postDelayed(boxTask, 1000);
        } catch (Exception ig) {}
    }
    /**
     * Animates rows to new ranking and then presents final UI.
     */
    protected void animateRows()
    {
        try {
            // The last round goes on to the rank box and the report even without an earlier list.
            if (this.usingDefaults && !this.lastRound)
            {
                finishAfterDelay(0);
                return;
            }

            // Must run before collectNames and the moves: it fills roundText/scoreText/rankText
            // and the new stats into the displayed rows.
            mergeStats();

            ArrayList<String> playerNames = collectNames();

            ArrayList<ArrayList<String>> newLeaders = QuestionStore.getRows();
            int newSize = (newLeaders == null) ? 0 : newLeaders.size();
            int movedIndex; // will store prior index
            int sleepTime = 0;
            // With 0 or 1 rows there is nothing to reorder and sleepTime stays 0.
            if (newSize > 1)
            {
                for (int idx = 0; idx < newSize; idx++)
                {
                    ArrayList<String> row = newLeaders.get(idx);
                    String name = row.get(0);

                    // A player missing from the earlier list joins at the bottom of both lists
                    // and moves up from there like any other row.
                    if (indexOfName(name, playerNames) < 0)
                    {
                        playerNames.add(name);
                        leaderRows.add(row);
                        adapter.notifyItemInserted(leaderRows.size() - 1);
                    }
                    // playerNames is reordered to mirror leaderRows after each queued move, so
                    // each returned index is the row's position at the time that move runs.
                    movedIndex = moveToIndex(name, idx, playerNames);
                    if (movedIndex != idx)
                    {
                        // Moves are spaced 800 ms apart, in order; the first starts at 800 ms.
                        sleepTime += 800;
                        moveRowDelayed(sleepTime, movedIndex, idx);
                    }
                }
            }

            if (this.lastRound) { showLastRound(); }
            else {
                finishAfterDelay(sleepTime);
            }
        } catch (Exception ig) {}
    }
    /**
     * Copies matching fields into leaderRows so items animate.
     */
    protected void mergeStats()
    {
        try {
            ArrayList<ArrayList<String>> src = QuestionStore.getRows();
            int srcSize = (src == null) ? 0 : src.size();

            // Maps keyed by name: a duplicated name keeps its last row's values.
            HashMap<String, String> scores = new HashMap<String, String>();  // name=score
            HashMap<String, String> rounds = new HashMap<String, String>(); // name=round
            HashMap<String, String> ratios = new HashMap<String, String>();    // name=trait
            HashMap<String, String> ranks = new HashMap<String, String>(); // name=rank

            for (int idx = 0; idx < srcSize; idx++)
            {
                ArrayList<String> row = src.get(idx);
                String name  = row.get(0);
                String score = row.get(3);
                String round = row.get(6);
                // Columns: 3 score, 4 ratio, 5 value used as rank text, 6 round.
                String ratio = row.get(4);
                String rank = row.get(5);
                scores.put(name, score);
                rounds.put(name, round);
                ratios.put(name, ratio);
                ranks.put(name, rank);
                if (name.equals(playerId)) // current player
                {
                    // Only the current player's row sets the rank box and report values; if absent
                    // they stay blank.
                    roundText = round;
                    scoreText = score;
                    rankText  = rank;
                }
            }

            for (int idx = 0; idx < leaderRows.size(); idx++)
            {
                ArrayList<String> row = leaderRows.get(idx);
                String name = row.get(0);
                String tempVal;
                // Only existing rows are updated; names absent from the new list keep their old
                // values.
                tempVal = scores.get(name);  if (tempVal != null) { row.set(3, tempVal); }
                tempVal = rounds.get(name); if (tempVal != null) { row.set(6, tempVal); }
                tempVal = ratios.get(name); if (tempVal != null) { row.set(4, tempVal); }
                tempVal = ranks.get(name); if (tempVal != null) { row.set(5, tempVal); }
            }
        } catch (Exception ig) {}
    }

/* Utility Methods (Network/Finish) */

    /**
     * Reports final results (trait, round) to server.
     */
    protected void fetchScores()
    {
        try {
            String uname    = ServerConfig.getPlayerName(this);
            int icon        = ServerConfig.getPlayerIcon(this);
            String devid    = AppUtils.getAndroidId(this);
            // The nickname and device id are encoded; the device id has its own parameter.
            String reportUrl = "https://quizserver.example/trivia/manager.php?ac=3"+ServerConfig.pointsParam+scoreText+ServerConfig.timeParam+rankText
                    +ServerConfig.ratioParam+ratio+ServerConfig.nicknameParam+Uri.encode(uname)+ServerConfig.avatarParam+icon+ServerConfig.mobIdParam+Uri.encode(devid);
            sendRequest(reportUrl);
        } catch (Exception ig) {}
    }


} // end class
