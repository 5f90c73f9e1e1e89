/*
 * Shows server-side trivia scores in a list that can be sorted four ways. onCreate builds the
 * header row and starts an asynchronous fetch. Its callback parses the JSON rows into ScoreEntry
 * objects and passes them to the UI thread, where they are sorted by points and copied as string
 * rows into the list the adapter was built from. Tab taps re-sort the same scores with one of four
 * comparators and redraw the rows, header and subheader. A local broadcast named event_leaderboard
 * refetches the data, and the back key plays a reveal-out animation before a delayed second back
 * press finishes the screen.
 */
package com.renvinex.christmastrivia;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;

public class Leaderboard
  extends AppCompatActivity
{
  /**
   * Header row labels; the first two entries are blank so the columns line up with
   * ScoreEntry.toRow, whose first two cells are name and position.
   */
  ArrayList<String> headers;
  private LeaderOptionsDialog manageDialog;
  private RecyclerView.Adapter adapter;
  private RecyclerView recyclerView;
  protected View contentView = null;
  /**
   * False while the first back press should animate; once true, onBackPressed closes the activity
   * directly.
   */
  protected boolean exiting = false;
  private ProgressBar progressBar;
  private RecyclerView.LayoutManager layoutManager;
  private ArrayList<ArrayList<String>> rows;
  private Button[] tabButtons;
  /**
   * Reveal center read from the intent extras xpos and ypos, used for both the reveal-in and the
   * reveal-out animation.
   */
  protected int posX = 0;
  protected int posY = 0;
  /**
   * Index of the highlighted tab: 0 points, 1 total points, 2 correct answers, 3 time, matching
   * the order of tabButtons.
   */
  protected int selectedTab = 0;
  /**
   * Null until the first fetch is parsed; the sort methods return early while it is null.
   */
  private ArrayList<ScoreEntry> scores;
  /**
   * Refetches the scores whenever a local broadcast with action event_leaderboard arrives;
   * registered in onCreate and removed in onDestroy.
   */
  private BroadcastReceiver receiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      Leaderboard.this.reload();
    }
  };
  
  /**
   * Hides the content and calls onBackPressed again 550 ms later. exiting is set right after
   * posting, and the runnable runs later on the main thread, so the delayed call sees true and
   * takes the real back path.
   */
  protected void exitAfterDelay()
  {
    Runnable exitRunnable = new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          Leaderboard.this.contentView.setVisibility(View.INVISIBLE);
          Leaderboard.this.onBackPressed();
        }
        catch (Exception e) {}
      }
    };
    new Handler().postDelayed(exitRunnable, 550L);
    exiting = true;
  }
  
  protected void stopListening()
  {
    try
    {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
    catch (Exception e) {}
  }
  
  @Override
  public void onBackPressed()
  {
    try
    {
      if (exiting)
      {
        super.onBackPressed();
        return;
      }
      // First press: animate the content closing toward posX, posY and schedule the real exit.
      AppUtils.revealOut(contentView, posX, posY);
      exitAfterDelay();
    }
    catch (Exception e) {}
  }
  
  protected void bindViews()
  {
    try
    {
      progressBar = (ProgressBar)findViewById(R.id.progress);
      tabButtons = new Button[4];
      tabButtons[0] = (Button)findViewById(R.id.pointsgame);
      tabButtons[1] = (Button)findViewById(R.id.totalpoints);
      tabButtons[2] = (Button)findViewById(R.id.correctanswers);
      tabButtons[3] = (Button)findViewById(R.id.timegame);
      // With themeIndex 1 the dark variants of the time-period and go-back images are shown and
      // the light ones hidden; otherwise the layout's own visibility is kept.
      if (ThemeUtils.themeIndex == 1)
      {
        ImageView timePeriodDark = (ImageView)findViewById(R.id.timeperioddark);
        ImageView timePeriodLight = (ImageView)findViewById(R.id.timeperiodlight);
        timePeriodDark.setVisibility(View.VISIBLE);
        timePeriodLight.setVisibility(View.GONE);
        ImageView goBackDark = (ImageView)findViewById(R.id.gobackdark);
        ImageView goBackLight = (ImageView)findViewById(R.id.gobacklight);
        goBackDark.setVisibility(View.VISIBLE);
        goBackLight.setVisibility(View.GONE);
      }
    }
    catch (Exception e) {}
  }
  
  protected void fetchScores(String url)
  {
    try
    {
      Request.Builder builder = new Request.Builder();
      builder.url(url);
      Request request = builder.build();
      final Activity activity = this;
      // OkHttp runs these callbacks off the main thread, so the view work they trigger goes
      // through runOnUiThread in parseScores and hideLoading.
      ServerConfig.httpClient.newCall(request).enqueue(new Callback()
      {
        @Override
        public void onResponse(Call call, Response response) throws IOException
        {
          // A non-success status shows the no-connection toast and does not call parseScores, so
          // the current scores stay as they are.
          if (response.isSuccessful())
          {
            String body = response.body().string();
            Leaderboard.this.parseScores(body);
          }
          else
          {
            AppUtils.showNoConnectionToast(activity);
          }
          // The response is closed after the body is read, and the spinner is swapped for the list
          // whether or not parsing produced rows.
          AppUtils.closeResources(response);
          Leaderboard.this.hideLoading();
        }
        
        @Override
        public void onFailure(Call call, IOException e)
        {
          // On a network failure the list is still revealed, showing whatever rows it held before,
          // which is only the header row on first load.
          AppUtils.showNoConnectionToast(activity);
          e.printStackTrace();
          Leaderboard.this.hideLoading();
        }
      });
    }
    catch (Exception e) {}
  }
  
  protected void parseScores(String json)
  {
    try
    {
      scores = new ArrayList<>();
      // Rows are parsed into their own list and handed to the UI thread whole, so a sort there
      // never meets a list that is still being filled.
      final ArrayList<ScoreEntry> parsed = new ArrayList<>();
      JSONArray array = new JSONArray(json);
      int length = array.length();
      for (int i = 0; i < length; i++)
      {
        JSONArray row = (JSONArray)array.get(i);
        // only rows with all eight columns are taken
        if (row.length() == 8)
        {
          String name;
          try
          {
            name = (String)row.get(0);
          }
          catch (JSONException e)
          {
            name = "";
          }
          int totalPoints;
          // Cells are read as strings. The inner catches only turn a JSONException into the
          // default, while a cell that is not a numeric string ends the whole parse in the outer
          // catch, so no rows reach the UI.
          try
          {
            totalPoints = Integer.parseInt((String)row.get(2));
          }
          catch (JSONException e)
          {
            totalPoints = 0;
          }
          float points;
          try
          {
            points = Float.parseFloat((String)row.get(3));
          }
          catch (JSONException e)
          {
            points = 0.0F;
          }
          float correct;
          try
          {
            correct = Float.parseFloat((String)row.get(4));
          }
          catch (JSONException e)
          {
            correct = 0.0F;
          }
          float time;
          try
          {
            time = Float.parseFloat((String)row.get(5));
          }
          catch (JSONException e)
          {
            time = 0.0F;
          }
          int position;
          try
          {
            position = Integer.parseInt((String)row.get(1));
          }
          catch (JSONException e)
          {
            position = 0;
          }
          int extraColumn;
          try
          {
            extraColumn = Integer.parseInt((String)row.get(6));
          }
          catch (JSONException e)
          {
            extraColumn = 0;
          }
          // Column order differs from the constructor's: for a row [name, "3", "120", "45.5", "8",
          // "30.2", "0", x] the entry gets position 3, totalPoints 120, points 45.5, correct 8.0
          // and time 30.2; column 7 is not read.
          ScoreEntry entry = new ScoreEntry(name, totalPoints, points, correct, time, position, extraColumn);
          parsed.add(entry);
        }
      }
      // Replacing scores and sorting on the UI thread keeps list and adapter changes on one
      // thread; points order is the tab shown after each load.
      runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          Leaderboard.this.scores = parsed;
          Leaderboard.this.sortByPoints();
        }
      });
    }
    catch (Exception e) {}
  }
  
  protected int getLeaderOption()
  {
    // Reads the stored leaderoption preference; a missing or non-numeric value leaves the default
    // 1.
    int i = 1;
    try
    {
      String str = AppUtils.getPref(this, "leaderoption");
      if (str != null) {
        i = Integer.parseInt(str);
      }
    }
    catch (Exception e) {}
    return i;
  }
  
  protected int getSelectedTab()
  {
    return selectedTab;
  }
  
  protected void hideLoading()
  {
    try
    {
      runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          Leaderboard.this.progressBar.setVisibility(View.INVISIBLE);
          Leaderboard.this.recyclerView.setVisibility(View.VISIBLE);
        }
      });
    }
    catch (Exception e) {}
  }
  
  protected void initHeaders()
  {
    try
    {
      String str1 = AppUtils.capitalize(getResources().getString(R.string.pointsgame));
      String str2 = AppUtils.capitalize(getResources().getString(R.string.totalpoints));
      String str3 = AppUtils.capitalize(getResources().getString(R.string.correctanswers));
      String str4 = AppUtils.capitalize(getResources().getString(R.string.timegame));
      // Labels follow toRow's column order: total points label at index 2, points label at 3, then
      // correct answers and time.
      headers = new ArrayList<>(Arrays.asList(new String[] { "", "", str2, str1, str3, str4 }));
      rows = new ArrayList<>();
      // rows always starts with the header row; refreshRows re-adds it after clearing.
      rows.add(headers);
    }
    catch (Exception e) {}
  }
  
  protected void listenForUpdates()
  {
    try
    {
      LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("event_leaderboard"));
    }
    catch (Exception e) {}
  }
  
  @Override
  protected void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    try
    {
      AppUtils.enableFullscreen(this);
      applyTheme();
      setContentView(R.layout.leaderboard);
      // initHeaders must run before setupRecycler, since the adapter is built from rows.
      initHeaders();
      // reload only queues the request here. The callbacks' UI work is posted to the main thread,
      // which is busy in onCreate, so it runs after setupRecycler and showLoading have set up the
      // views it touches.
      reload();
      setupRecycler();
      AppUtils.lockPortrait(this);
      setupContent();
      showLoading();
      bindViews();
      listenForUpdates();
    }
    catch (Exception e) {}
  }
  
  @Override
  public void onDestroy()
  {
    // Unregistering before teardown keeps a late broadcast from starting a reload for a destroyed
    // activity.
    stopListening();
    super.onDestroy();
  }
  
  protected void refreshRows()
  {
    try
    {
      // The list is refilled in place rather than replaced, since it is the one passed to the
      // adapter in setupRecycler.
      rows.clear();
      rows.add(headers);
      int size = scores.size();
      for (int i = 0; i < size; i++)
      {
        ArrayList<String> row = scores.get(i).toRow();
        rows.add(row);
      }
      adapter.notifyDataSetChanged();
    }
    catch (Exception e) {}
  }
  
  protected void reload()
  {
    try
    {
      int i = getLeaderOption();
      String str = AppUtils.buildDeviceInfo(this);
      // The URL carries ServerConfig.leadParam followed by the stored option number and the
      // device-info string, so the period chosen in preferences is sent with each request.
      fetchScores("https://scores.example/trivia/manager.php?ac=4" + ServerConfig.leadParam + i + str);
    }
    catch (Exception e) {}
  }
  
  public void selectTab(int tab)
  {
    try
    {
      selectedTab = tab;
      int i = ThemeUtils.resolveThemeAttr(this, R.attr.hitextcolor);
      int j = ThemeUtils.resolveThemeAttr(this, R.attr.invtextcolor);
      // Only the button at index tab gets the highlight color; the other three get the inverse
      // text color.
      for (int index = 0; index < 4; index++)
      {
        int k = index == tab ? i : j;
        tabButtons[index].setTextColor(k);
      }
    }
    catch (Exception e) {}
  }
  
  protected void setupContent()
  {
    try
    {
      contentView = findViewById(R.id.thecontent);
      contentView.setVisibility(View.VISIBLE);
      posX = getIntent().getIntExtra("xpos", 0);
      posY = getIntent().getIntExtra("ypos", 0);
      // Below API 22 there is no reveal-in and exiting starts true, so back closes the screen at
      // once without the reveal-out animation.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
        exiting = true;
      } else {
        AppUtils.revealIn(contentView, posX, posY);
      }
    }
    catch (Exception e) {}
  }
  
  protected void setupRecycler()
  {
    try
    {
      recyclerView = (RecyclerView)findViewById(R.id.leader_recycler_view);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      adapter = new LeaderboardAdapter(rows, this);
      recyclerView.setAdapter(adapter);
    }
    catch (Exception e) {}
  }
  
  protected void applyTheme()
  {
    try
    {
      ThemeUtils.applyTheme(this);
    }
    catch (Exception e) {}
  }
  
  protected void showLoading()
  {
    try
    {
      // Looks the progress bar up itself because onCreate calls showLoading before bindViews
      // assigns the field.
      progressBar = (ProgressBar)findViewById(R.id.progress);
      Drawable drawable = progressBar.getIndeterminateDrawable();
      if (drawable != null) {
        // SRC_IN tints the spinner gray while keeping its shape.
        drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
      }
      progressBar.setVisibility(View.VISIBLE);
      // recyclerView must already exist, so showLoading depends on setupRecycler running first.
      recyclerView.setVisibility(View.INVISIBLE);
    }
    catch (Exception e) {}
  }
  
  protected void sortByCorrect()
  {
    try
    {
      selectTab(2);
      updateHeader(2);
      // Tab and header update even before data arrives; with no scores yet only the sort and row
      // refresh are skipped.
      if (scores == null) {
        return;
      }
      Collections.sort(scores, new CorrectComparator());
      refreshRows();
    }
    catch (Exception e) {}
  }
  
  protected void sortByPoints()
  {
    try
    {
      selectTab(0);
      updateHeader(0);
      if (scores == null) {
        return;
      }
      Collections.sort(scores, new PointsComparator());
      refreshRows();
    }
    catch (Exception e) {}
  }
  
  protected void sortByTime()
  {
    try
    {
      selectTab(3);
      updateHeader(3);
      if (scores == null) {
        return;
      }
      Collections.sort(scores, new TimeComparator());
      refreshRows();
    }
    catch (Exception e) {}
  }
  
  protected void sortByTotal()
  {
    try
    {
      selectTab(1);
      updateHeader(1);
      if (scores == null) {
        return;
      }
      Collections.sort(scores, new TotalComparator());
      refreshRows();
    }
    catch (Exception e) {}
  }
  
  public void tapBack(View view)
  {
    onBackPressed();
  }
  
  public void tapCorrect(View view)
  {
    sortByCorrect();
    SoundManager.playFlip();
  }
  
  public void tapManage(View view)
  {
    try
    {
      SoundManager.playTick();
      manageDialog = new LeaderOptionsDialog(this);
      manageDialog.show();
    }
    catch (Exception e) {}
  }
  
  public void tapPoints(View view)
  {
    sortByPoints();
    SoundManager.playFlip();
  }
  
  public void tapShare(View view)
  {
    try
    {
      AppUtils.shareText(this, "http://share.example/trivia");
    }
    catch (Exception e) {}
  }
  
  public void tapTime(View view)
  {
    sortByTime();
    SoundManager.playFlip();
  }
  
  public void tapTotal(View view)
  {
    sortByTotal();
    SoundManager.playFlip();
  }
  
  public void updateHeader(int tab)
  {
    try
    {
      TextView headerView = (TextView)findViewById(R.id.header);
      // Tab 0 and any value other than 1 to 3 show the points label.
      int j = R.string.pointsgame;
      if (tab == 1) {
        j = R.string.totalpoints;
      } else if (tab == 2) {
        j = R.string.correctanswers;
      } else if (tab == 3) {
        j = R.string.timegame;
      }
      headerView.setText(AppUtils.capitalize(getResources().getString(j)));
      updateSubheader();
    }
    catch (Exception e) {}
  }
  
  public void updateSubheader()
  {
    try
    {
      int i = getLeaderOption();
      TextView subheaderView = (TextView)findViewById(R.id.subheader);
      // Options 3 and 4 map to monthly and all-time; 1, 2 and anything else show today.
      int j = R.string.today;
      if (i == 3) {
        j = R.string.monthly;
      } else if (i == 4) {
        j = R.string.alltime;
      }
      subheaderView.setText(getResources().getString(j));
    }
    catch (Exception e) {}
  }
  
  /**
   * Orders by correct answers, highest first: for 8 and 5 the difference 3 is positive, so 8 comes
   * before 5. Only the sign of the float difference counts, so a gap of 0.5 still orders the pair.
   */
  private class CorrectComparator
    implements Comparator<Leaderboard.ScoreEntry>
  {
    private CorrectComparator() {}
    
    @Override
    public int compare(Leaderboard.ScoreEntry first, Leaderboard.ScoreEntry second)
    {
      float f = first.correct - second.correct;
      if (f < 0.0F) {
        return 1;
      }
      if (f > 0.0F) {
        return -1;
      }
      return 0;
    }
  }
  
  /**
   * Orders by points, highest first, using the same sign test on the float difference: 45.5 comes
   * before 45.0.
   */
  private class PointsComparator
    implements Comparator<Leaderboard.ScoreEntry>
  {
    private PointsComparator() {}
    
    @Override
    public int compare(Leaderboard.ScoreEntry first, Leaderboard.ScoreEntry second)
    {
      float f = first.points - second.points;
      if (f < 0.0F) {
        return 1;
      }
      if (f > 0.0F) {
        return -1;
      }
      return 0;
    }
  }
  
  /**
   * One parsed score line, turned back into six string cells by toRow for the adapter.
   */
  private class ScoreEntry
  {
    String name;
    float points;
    int position;
    int totalPoints;
    float correct;
    float time;
    
    public ScoreEntry(String name, int totalPoints, float points, float correct, float time, int position, int extraColumn)
    {
      this.name = name;
      this.totalPoints = totalPoints;
      this.points = points;
      this.correct = correct;
      this.time = time;
      this.position = position;
    }
    
    protected ArrayList<String> toRow()
    {
      // Cells follow the header order: name, position, total, points, correct, time. Floats print
      // with a decimal point, so a correct count of 8 shows as 8.0.
      ArrayList<String> row = new ArrayList<>(6);
      try
      {
        row.add(0, name);
        row.add(1, String.valueOf(position));
        row.add(2, String.valueOf(totalPoints));
        row.add(3, String.valueOf(points));
        row.add(4, String.valueOf(correct));
        row.add(5, String.valueOf(time));
        return row;
      }
      catch (Exception e) {}
      return row;
    }
    
    @Override
    public String toString()
    {
      // Comma-joined in the same order as toRow's cells.
      return name + "," + position + "," + totalPoints + "," + points + "," + correct + "," + time;
    }
  }
  
  /**
   * Unlike the other comparators this one is ascending, so the lowest time comes first: 30.2 sorts
   * before 41.0.
   */
  private class TimeComparator
    implements Comparator<Leaderboard.ScoreEntry>
  {
    private TimeComparator() {}
    
    @Override
    public int compare(Leaderboard.ScoreEntry first, Leaderboard.ScoreEntry second)
    {
      float f = first.time - second.time;
      if (f > 0.0F) {
        return 1;
      }
      if (f < 0.0F) {
        return -1;
      }
      return 0;
    }
  }
  
  /**
   * Descending by totalPoints: compare(120, 90) returns 90 - 120 = -30, so 120 is placed ahead of
   * 90.
   */
  private class TotalComparator
    implements Comparator<Leaderboard.ScoreEntry>
  {
    private TotalComparator() {}
    
    @Override
    public int compare(Leaderboard.ScoreEntry first, Leaderboard.ScoreEntry second)
    {
      return second.totalPoints - first.totalPoints;
    }
  }
}
