/*
 * Runs one multiplayer trivia game screen. On start it fetches server details over HTTP, opens a
 * TCP connection, joins, and then plays five questions. A numeric gameState decides what
 * advanceGameState does next, and most steps are chained through Handler delays. Incoming server
 * lines arrive through onStateChanged as JSON arrays whose first element is an opcode, and they
 * are dispatched on the UI thread. Players are kept both in the players list, where the list index
 * is the avatar's slot, and in playersById. gameEnded is the shared stop flag that many delayed
 * callbacks check; endGame sets it, closes the connection and cancels the current timer.
 */
package com.renvinex.christmastrivia;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 Initially the scene is fully expanded.
 When the exit button is pressed the scene shrinks.
 When the scene is fully shrunk, the screen is actually exited.
 */
public class GameActivity extends AppCompatActivity implements ConnectionListener {

	// Core lifecycle / navigation intent fields.
	protected View gameScene = null;
	/**
	 * When false, onBackPressed plays the reveal-out animation and schedules the real exit instead
	 * of leaving at once. It is set true by setupScene on older API levels, by exitAfterDelay, and
	 * by onResume once the last round has ended.
	 */
	protected boolean exitAllowed = false;
	/**
	 * Set in onPause and cleared in onResume. While set, playPlayerAnimation drops avatar views
	 * instead of animating them, and onStart skips its initial advance.
	 */
	protected boolean paused = false;
	/**
	 * Center point for the circular reveal in and out, read from the "xpos" and "ypos" intent
	 * extras (0 when absent).
	 */
	protected int xPos = 0, yPos = 0;
	/**
	 * Inflated on the first showPointsPopup call and reused in later rounds; removePopup detaches
	 * it from playArea after the leaderboard opens.
	 */
	protected RelativeLayout popupLayout = null;
	protected FrameLayout playArea = null;

	// Multiplayer connection state.
	protected ArrayList<AvatarSprite> players = new ArrayList<>();
	/**
	 * Ids present in the most recent server player list, plus the local id. onWaitingMessage
	 * clears it each time a list arrives, onPlayersList refills it, and refreshPlayers removes
	 * active avatars whose id is absent.
	 */
	HashMap<String, Boolean> rosterIds = new HashMap<>();
	/**
	 * Id-to-avatar lookup filled by addPlayer; used to apply scores, build leaderboard rows, show
	 * the local popup score and fly avatars back.
	 */
	HashMap<String, AvatarSprite> playersById = new HashMap<>();
	/**
	 * Four boxes indexed by answer choice 0 to 3. createAnswerButton fills the slots as the
	 * staggered reveal fires, and clearAnswerButtons swaps in a fresh empty array between rounds.
	 */
	protected AnswerBox[] answerButtons;
	/**
	 * JSON array from the management page: element 0 is the host and later elements are ports;
	 * sendRequest picks the port by index.
	 */
	protected JSONArray serverParts;
	protected TcpClient connection;
	/**
	 * Id assigned in the join response; it is the sender field of the outgoing game messages built
	 * in this class.
	 */
	private String playerId;
	/**
	 * Progress counter shared by the top bar countdown and the start-wait circle; each timer
	 * resets it to 0 before starting.
	 */
	private int progress = 0;
	private int tickCount = 0;
	/**
	 * Digit shown in the start-wait circle; startAnswerTimer sets it to the wait in seconds and
	 * lowers it once every ten ticks.
	 */
	private int countdownValue = 0;
	private int loadingTicks = 0;
	private boolean gameEnded = false;

	/**
	 * Step selector. Values set here: 0 at start, 1 once server setup is parsed, 2 when the first
	 * player list arrives, 3 before the next question, 4 while answers may be tapped, 5 when the
	 * round time is up. advanceGameState acts on 0, 1, 3, 5 and 6.
	 */
	private int gameState = 0;
	/**
	 * Index of the local avatar in players, set by addPlayer when it sees the local id; -1 until
	 * then, which makes getMyAnswerIndex return -1 and getMyScore return 0.
	 */
	private int myIndex = -1;
	/**
	 * Time of the last emotion that was actually sent; taps closer together than the thresholds in
	 * sendEmotion are not sent.
	 */
	private long lastTapTime = 0;
	protected int questionIndex = 0;
	/**
	 * Round start and answer times in epoch milliseconds. Their difference is the response time
	 * reported to the server; answerTime is 0 until the player picks an answer.
	 */
	protected long roundStart = 0;
	protected long answerTime = 0;

	// Countdown animation views.
	protected FrameLayout countdownContainer;
	protected TextView questionView, gameStartsIn;
	protected TextView countdownMessage, countdownDigit;
	protected ProgressBar progressCircle;
	protected ProgressBar topProgressBar;
	protected FrameLayout progressContainer;
	protected LinearLayout buttonContainer;
	protected TextView statusView;
	/**
	 * Holds the CountDownTimer most recently started by either timer method, so endGame cancels
	 * only that one.
	 */
	private CountDownTimer timer;
	protected TypewriterAnimator textAnimator;
	protected Point screenCenter;
	protected int popupSize = 0;
	/**
	 * Display density from AppUtils, used to turn dp offsets into pixels for the floating points
	 * label.
	 */
	protected float density = 0;

	/**
	 * Receives the local "event_last_round" broadcast and runs showLastRound. It is registered in
	 * onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver roundEndReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showLastRound();
		}
	};

	/**
	 * Looks the view up again on each call, so it works even before setupButtons has run.
	 */
	protected void hideStatusView() {
		try {
			statusView = (TextView) findViewById(R.id.statusview);
			statusView.setVisibility(View.GONE);
		} catch (Exception ex) {
		}
	}

	/**
	 * Connects using the port stored at index 1 of serverParts.
	 */
	protected void joinGame() {
		try {
			sendRequest(1);
		} catch (Exception ex) {
		}
	}

	/**
	 * Setup buttons
	 */
	protected void setupButtons() {
		// Binds the header progress bar, the progress and button containers, and the emotion
		// button. The button image is found by using the saved player icon as an index into
		// ServerConfig.buttonNames and resolving that name as a drawable.
		try {
			topProgressBar = (ProgressBar) findViewById(R.id.progressbar);
			progressContainer = (FrameLayout) findViewById(R.id.progressview);
			buttonContainer = (LinearLayout) findViewById(R.id.buttonview);

			int playerIcon = ServerConfig.getPlayerIcon(this);
			ImageButton emoButton = (ImageButton) findViewById(R.id.emotions);
			emoButton.setOnClickListener(emotionClickListener);
			// Render the chosen icon on the header button.
			emoButton.setImageResource(AppUtils.getResourceId(this, "drawable", ServerConfig.buttonNames[playerIcon]));
		} catch (Exception ex) {
		}
	}

	/**
	 * Caches the question text and countdown views that later steps show and hide. It must run
	 * after setContentView, as onCreate does.
	 */
	protected void bindCountdownViews() {
		try {
			questionView = (TextView) findViewById(R.id.questionview);
			gameStartsIn = (TextView) findViewById(R.id.gamestartsin);
			countdownContainer = (FrameLayout) findViewById(R.id.countdownview);
			progressCircle = (ProgressBar) findViewById(R.id.progresscircle);
			countdownMessage = (TextView) findViewById(R.id.countdownmessage);
			countdownDigit = (TextView) findViewById(R.id.countdowndigit);
		} catch (Exception ex) {
		}
	}

	private View.OnClickListener emotionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				sendEmotion();
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Uses the time since the last sent tap to decide what happens. Example: a tap 1500 ms after
	 * the last send gives hide true and show false, so the local avatar flies back and nothing is
	 * sent. At 2500 ms with three players both hold, and "11|" plus the id is sent and lastTapTime
	 * moves forward. lastTapTime only changes when a message is sent.
	 */
	protected void sendEmotion() {
		try {
			long curTime = System.currentTimeMillis();
			long hideTime = curTime - lastTapTime;
			boolean show = hideTime > 2200;
			boolean hide = hideTime > 1200;

			int playerCount = players.size();
			if (hide) {

				removePlayer(playerId);
			}
			// Other players are only notified when there is someone to see it.
			if (show && playerCount > 1) {

				lastTapTime = curTime;
				String msg = "11|" + playerId;
				connection.send(msg);
			}

		} catch (Exception ex) {
		}
	}

	protected boolean checkCooldown() {
		// Returns true when the play limit is in force, which makes onStart skip starting the
		// game. The counter and last play time come from the "gamesplayed" and "lastplayed" prefs;
		// a missing or unparsable value counts as 0.
		try {
			long curTime = System.currentTimeMillis();
			int played = 0;
			String gamesPlayed = AppUtils.getPref(this, "gamesplayed");
			if (gamesPlayed != null) {

				try {
					played = Integer.parseInt(gamesPlayed);
				} catch (Exception ex) {
				}
			}
			long lastTime = 0;
			String lastPlayed = AppUtils.getPref(this, "lastplayed");

			try {
				lastTime = Long.parseLong(lastPlayed);
			} catch (Exception ex) {
			}

			// With lastTime left at 0, the gap is the whole epoch time, so minutes is far above 60
			// and the counter is reset below.
			long gap = curTime - lastTime;

			int seconds = (int) (gap / 1000);
			int minutes = seconds / 60;

			// Fewer than four games never wait; the counter resets after an hour away.
			if (played < 4) {
				if (minutes <= 60) return false;

				AppUtils.setPref(this, "gamesplayed", "0");
				return false;
			}
			if (minutes >= 60) {

				AppUtils.setPref(this, "gamesplayed", "0");
				return false;
			}
			// Example: 5 games played, the last one 20 minutes ago, gives 40 remaining minutes in
			// the message.
			int remain = 60 - minutes;

			if (remain <= 0) return false;

			final String message = AppUtils.capitalize(getResources().getString(R.string.nextgame)) + " " +
					remain + " " + AppUtils.capitalize(getResources().getString(R.string.minutes));
			// Runs 700 ms later. Setting gameEnded makes the alert's OK button call onBackPressed,
			// which leaves the screen.
			Runnable fun = new Runnable() {
				public void run() {
					showMessage(message);
					gameEnded = true;
				}
			};
			// A Handler made with no looper binds to the calling thread; these methods are called
			// from lifecycle and UI callbacks on the main thread.
			Handler handler = new Handler();
			handler.postDelayed(fun, 700);
			hideStatusView();
			return true;

		} catch (Exception ex) {
		}
		return false;
	}

	protected void onRoundTimeUp() {
		// Called from startCountdown's onFinish. State 5 makes the advance 1100 ms later run
		// startAnswerPhase; nothing happens if the game has already ended.
		try {
			if (gameEnded) return;
			SoundManager.playFanfare();
			gameState = 5;
			Runnable fun = new Runnable() {
				public void run() {
					advanceGameState();
				}
			};
			Handler handler = new Handler();
			handler.postDelayed(fun, 1100);
		} catch (Exception ex) {
		}
	}

	protected void registerRoundReceiver() {
		try {
			IntentFilter filter = new IntentFilter("event_last_round");
			LocalBroadcastManager.getInstance(this).registerReceiver(roundEndReceiver, filter);
		} catch (Exception ex) {
		}
	}

	// Remove previous round answers.
	protected void clearAnswerButtons() {
		// Lets every box from the finished round remove its views before the array is replaced
		// with four empty slots for the next question.
		try {
			for (int button = 0; button < answerButtons.length; button++) {

				answerButtons[button].removeAnswer();
			}
			answerButtons = new AnswerBox[4];
		} catch (Exception ex) {
		}
	}

	protected void refreshPlayers() {
		// Does nothing on question 5. On question 1 the stored leaderboard rows are cleared first.
		// Each active avatar whose tag is missing from rosterIds is then removed with an
		// explosion, or without animation while paused.
		try {
			boolean lastRound = 5 == questionIndex;
			int playerCount = players.size();
			if (lastRound) return;
			if (1 == questionIndex) {

				QuestionStore.clearAll();
			}
			// Players missing from the latest list leave the scene.
			for (int index = 0; index < playerCount; index++) {

				AvatarSprite player = players.get(index);
				String playerId = player.getTag();
				Object inRoster = rosterIds.get(playerId);
				boolean missing = inRoster == null;
				boolean active = player.isActive();
				if (missing && active) {

					playPlayerAnimation(player);
				}
			}
		} catch (Exception ex) {
		}
	}

	protected void resetPlayerViews() {
		// Calls updateIfMoved on each avatar between rounds, after the answer boxes they stood
		// next to are cleared.
		try {
			for (int slot = 0; slot < players.size(); slot++)
				players.get(slot).updateIfMoved();
		} catch (Exception ex) {
		}
	}

	protected void showLastRound() {
		// Ends a round without showing a leaderboard: hides the question, resets avatars and
		// answer boxes, sends "9|" plus the id, and 1700 ms later advances. State 3 makes that
		// advance run nextQuestion. It is reached from the broadcast, from openLeaders when one
		// player or fewer is listed, and from startAnswerPhase when there is no correct index.
		try {
			gameState = 3;
			questionView.setVisibility(View.GONE);
			hideLoading();

			resetPlayerViews();
			clearAnswerButtons();

			String msg = "9|" + playerId;
			connection.send(msg);

			Runnable fun = new Runnable() {
				public void run() {
					advanceGameState();
				}
			};
			Handler handler = new Handler();
			handler.postDelayed(fun, 1700);
		} catch (Exception ex) {

		}
	}

	/**
	 * Show floating points for each active player
	 */
	protected void showPlayerScores() {
		// Floats each active avatar's last round result next to the box it chose. Avatars with
		// slot -1 have chosen nothing and get no label.
		try {
			for (int index = 0; index < players.size(); index++) {

				AvatarSprite player = players.get(index);
				boolean active = player.isActive();
				if (!active) continue;

				int points = player.getLastResult();
				Point dest = player.getTargetPos();

				int button = player.getSlot();
				if (button > -1) {

					showFloatingPoints(answerButtons[button].answerView, dest, points);
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Get coords of inner circle view
	 * Reveal main screen
	 */
	protected void setupScene() {
		// Shows the scene and, from API 22 upward, animates it in from the intent's center point.
		// Below that there is no animation, so exitAllowed is set and back leaves at once.
		try {
			gameScene = findViewById(R.id.gamescene);
			gameScene.setVisibility(View.VISIBLE);
			// setup coords of inner circle view
			xPos = getIntent().getIntExtra("xpos", 0);
			yPos = getIntent().getIntExtra("ypos", 0);

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
				// if API 21
				exitAllowed = true;
			} else {

				AppUtils.revealIn(gameScene, xPos, yPos);
			}
		} catch (Exception ex) {
		}
	}

	protected boolean revealAnswers() {
		// Returns false only when the store has no correct index for this question. Otherwise each
		// box is revealed on its own delay. Example with correct = 1: box 0 at 0 ms, box 2 at
		// 1100, box 3 at 2200, and box 1 at 3300. The correct box always comes at 3300 ms, after
		// the three wrong ones. The correct box's callback also starts onAnswerSelected.
		try {
			int correct = QuestionStore.getCorrectIndex(questionIndex);
			if (correct == -1) {

				return false;
			}

			int pick = getMyAnswerIndex();
			// Wrong answers are revealed one after another, the correct one last.
			int elapsed = 0;
			for (int index = 0; index < 4; index++) {

				Runnable fun;
				// Copied into a local that does not change, so each Runnable captures its own
				// index.
				int choiceIndex = index;
				boolean isCorrect = (correct == choiceIndex);

				int delay = isCorrect ? 3 : elapsed;
				delay *= 1100;
				elapsed = isCorrect ? elapsed : elapsed + 1;

				fun = new Runnable() {
					public void run() {
						try {
							if (gameEnded) return;

							AnswerBox box = answerButtons[choiceIndex];
							boolean myAnswer = choiceIndex == pick;

							if (isCorrect) {

								box.showCorrect(myAnswer);
								onAnswerSelected();
							} else {

								box.showWrong(myAnswer);
							}
						} catch (Exception ex) {
						}
					}
				};
				Handler handler = new Handler();
				handler.postDelayed(fun, delay);
			}
		} catch (Exception ex) {
		}
		return true;
	}

	protected void scheduleLeaderboard() {
		// After 2200 ms opens the leaderboard and then detaches the points popup; nothing is
		// scheduled once the game has ended.
		try {
			if (gameEnded) return;
			Runnable fun = new Runnable() {
				public void run() {
					openLeaders();
					removePopup();
				}
			};
			Handler handler = new Handler();
			handler.postDelayed(fun, 2200);
		} catch (Exception ex) {
		}
	}

	/**
	 * Show player score
	 */
	protected void showPointsPopup() {
		try {

			if (gameEnded) return;

			if (popupLayout == null) {

				int width = AppUtils.getScreenWidth(this);
				boolean largeScreen = width > 600;
				int popUpId = 0;
				if (largeScreen) {
					switch (ThemeUtils.themeIndex) {
						case 0:
							popUpId = AppUtils.getResourceId(this, "layout", "starpop00");
							break;
						case 1:
							popUpId = AppUtils.getResourceId(this, "layout", "starpop11");
							break;
						case 2:
							popUpId = AppUtils.getResourceId(this, "layout", "starpop22");
							break;
					}
				} else {
					switch (ThemeUtils.themeIndex) {
						case 0:
							popUpId = AppUtils.getResourceId(this, "layout", "starpop0");
							break;
						case 1:
							popUpId = AppUtils.getResourceId(this, "layout", "starpop1");
							break;
						case 2:
							popUpId = AppUtils.getResourceId(this, "layout", "starpop2");
							break;
					}
				}
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				popupLayout = (RelativeLayout) inflater.inflate(popUpId, playArea, false);
				screenCenter = AppUtils.getViewCenter(playArea);
				int dimen = largeScreen ? R.dimen.popupbig : R.dimen.popup;
				popupSize = (int) getResources().getDimension(dimen);
			}
			AvatarSprite player = playersById.get(playerId);
			int score = 0;
			if (player != null) {

				score = player.getLastResult();
			}
			String message = score + "\n" + getResources().getString(R.string.points);
			String increment = score > 0 ? "+" + message : message;
			TextView scoreView = popupLayout.findViewById(R.id.startext);
			scoreView.setText(increment);
			playArea.addView(popupLayout);
			// Example: center x 540 and popupSize 300 start the popup at x 390, so it sits
			// centered horizontally.
			int centerX = screenCenter.x - popupSize / 2;
			AppUtils.animateView(popupLayout, centerX);
			SoundManager.playTick();
		} catch (Exception ex) {
		}
	}

	protected void advanceOnUiThread() {
		// parseGameSetup runs on the OkHttp callback thread, so the advance and the views it
		// touches are moved to the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				advanceGameState();
			}
		});
	}

	protected void showServerError() {
		// Shows the "no game server" alert and ends the game, so the alert's OK button leaves the
		// screen.
		try {
			showMessage(AppUtils.capitalize(getResources().getString(R.string.error)) + ": " +
					AppUtils.capitalize(getResources().getString(R.string.nogameserver)));
			endGame();
		} catch (Exception ex) {
		}
	}

	protected void exitOnUiThread() {
		// Used from the HTTP failure callback; the toast is shown first and the back press is
		// posted to the UI thread.
		AppUtils.showNoConnectionToast(this);
		runOnUiThread(new Runnable() {
			public void run() {
				try {

					onBackPressed();
				} catch (Exception ex) {
				}
			}
		});
	}

	/**
	 * Show answer buttons one by one
	 */
	protected long scheduleButtonReveal() {
		// Posts the four button creations 800 ms apart, at 0, 800, 1600 and 2400 ms. It returns
		// 3200, which startRoundClock uses to start typing the question only after the last button
		// has appeared.
		int animationDelay = 800;
		for (int index = 0; index < 4; index++) {

			long delay = animationDelay * index;
			try {
				Runnable fun;
				int choiceIndex = index;
				fun = new Runnable() {
					public void run() {
						createAnswerButton(choiceIndex);
					}
				};
				Handler handler = new Handler();
				handler.postDelayed(fun, delay);
			} catch (Exception ex) {
				break;
			}
		}
		return animationDelay * 4;

	}

	/**
	 * Show answer buttons
	 */
	protected void showButtons() {
		try {
			// Swaps the progress area for the button area; showLoading does the reverse.
			progressContainer.setVisibility(View.GONE);
			buttonContainer.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
		}
	}

	/**
	 * Open leaderboard page
	 */
	protected void openLeaders() {
		// Uses the leaderboard row count stored by collectAnswers as the player count. Before the
		// last question, one row or fewer skips the leaderboard and goes straight to the next
		// question. Otherwise Leaders starts with the center point, the local score percent, the
		// last-round flag and the count. After question 5 the game is also ended and counted for
		// checkCooldown.
		try {
			if (gameEnded) return;
			int playerCount = QuestionStore.getRowCount();
			boolean lastRound = questionIndex == 5;
			if (!lastRound && playerCount <= 1) {

				showLastRound();
				return;
			}

			SoundManager.playFlip();
			int percent = getMyScore();
			// Still null when no points popup has been inflated yet.
			if (screenCenter == null) {

				screenCenter = AppUtils.getViewCenter(playArea);
			}
			Intent intent = new Intent(this, Leaders.class);
			intent.putExtra("xpos", screenCenter.x);
			intent.putExtra("ypos", screenCenter.y);
			intent.putExtra("myratio", percent);
			intent.putExtra("lastround", lastRound);
			intent.putExtra("numplayers", playerCount);
			startActivity(intent);

			if (lastRound) {

				endGame();
				recordGamePlayed();
			}
		} catch (Exception ex) {
		}
	}

	// Types out the question text and returns how long the typing takes.
	protected long showQuestionText() {
		// Returns the typing time at 40 ms per character. Example: a 50-character question gives
		// 2000 ms. It returns 0 if the text cannot be shown.
		try {
			String question = QuestionStore.getQuestionText(questionIndex);
			int speed = 40;
			int length = question.length() * speed;

			questionView.setVisibility(View.VISIBLE);
			questionView.setText("");
			textAnimator = new TypewriterAnimator(questionView, speed);
			textAnimator.typeText(question);
			return length;
		} catch (Exception ex) {
		}
		return 0;
	}

	protected void showQuestionNumber() {
		// Example: question 3 shows the capitalized question label followed by "3 / 5".
		try {
			String message = AppUtils.capitalize(getResources().getString(R.string.question)) + " " +
					questionIndex + " / 5";

			questionView.setVisibility(View.VISIBLE);

			questionView.setText(message);

		} catch (Exception ex) {
		}
	}

	/**
	 * Show waiting while players join and select answers
	 */
	protected void showWaiting() {
		// Hides the question, digit and circle, and types the capitalized waiting text into the
		// countdown message.
		try {
			String text = AppUtils.capitalize(getResources().getString(R.string.waiting));
			questionView.setVisibility(View.GONE);
			countdownDigit.setVisibility(View.GONE);
			progressCircle.setVisibility(View.GONE);
			countdownMessage.setVisibility(View.VISIBLE);

			textAnimator = new TypewriterAnimator(countdownMessage, 40);
			textAnimator.typeText(text);
		} catch (Exception ex) {
		}
	}

	/**
	 * Return answer button at TouchX and TouchY
	 */
	protected int findButtonAt(int touchX, int touchY) {
		// Coordinates are raw screen values from the touch event. The first box whose hitTest
		// accepts them wins; -1 when none does, or when a slot is still empty and the call throws.
		try {
			for (int index = 0; index < answerButtons.length; index++) {

				AnswerBox box = answerButtons[index];
				if (!box.hitTest(touchX, touchY)) continue;

				return index;
			}

		} catch (Exception ex) {
		}
		return -1;
	}

	/**
	 * Add or resume player
	 */
	protected int addPlayer(int iconIndex, String nickname, String playerId, boolean toastMe) {
		// Reuses the first inactive slot so list indexes stay stable, otherwise appends. The new
		// AvatarSprite receives that index, and its toast flag is true when the caller asks for it
		// or the id is the local one. The local avatar's index is stored in myIndex. Returns the
		// index, or 0 if construction fails.
		int playerIndex = 0;
		try {
			int resumedIndex = findInactivePlayer();

			boolean replace = resumedIndex > -1;
			boolean me = playerId.equals(this.playerId);
			boolean toast = toastMe || me;

			playerIndex = replace ? resumedIndex : players.size();
			AvatarSprite player =
					new AvatarSprite(this, playArea, iconIndex, playerIndex, playerId, nickname, toast);

			if (replace)
				players.set(resumedIndex, player);
			else
				players.add(player);

			if (me) {

				myIndex = playerIndex;
			}

			playersById.put(playerId, player);


		} catch (Exception ex) {
		}
		return playerIndex;

	}

	/**
	 * Calculate the position of a player slot around an answer button
	 */
	protected Point computeOffset(int buttonIndex, int slotIndex, int spriteWidth, int spriteHeight) {
		// Places sub-slot avatars around the box center. Example with sprite 100 x 90: the base
		// offset is (-50, -30); slot 1 gives (-100, -12), slot 2 (0, -12), slot 3 (-130, -48),
		// slot 4 (30, -48). Slot 0 and any other value keep the base offset. Returns null if the
		// box is missing.
		try {
			Point center = answerButtons[buttonIndex].getCenter();
			int offX = -spriteWidth / 2;
			int offY = -spriteHeight / 3;
			int stepX = (int) (0.5 * spriteWidth);
			int farX = (int) (0.8 * spriteWidth);
			int farY = (int) (0.2 * spriteHeight);
			switch (slotIndex) {
				case 1:
					offX -= stepX;
					offY += farY;
					break;
				case 2:
					offX += stepX;
					offY += farY;
					break;
				case 3:
					offX -= farX;
					offY -= farY;
					break;
				case 4:
					offX += farX;
					offY -= farY;
					break;
			}
			int x = center.x + offX;
			int y = center.y + offY;
			return new Point(x, y);
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Called when connection state changes
	 */
	@Override
	public void onStateChanged(int connectionState, String value) {
		switch (connectionState) {
			case 1:
				try {
					sendDeviceInfo();
				} catch (Exception ex) {
				}
				break;
			case 2:
				try {
					onServerError();
				} catch (Exception ex) {
				}
				break;
			case 3:
				try {
					onMessage(value);
				} catch (Exception ex) {
				}
				break;
			case 4:
				try {
					handleDisconnect();
				} catch (Exception ex) {
				}
				break;
			case 5:
				try {
					checkServerAlive();
				} catch (Exception ex) {
				}
		}
	}

	/**
	 * Runs on the UI thread, posted by onMessage. Opcodes without a case here are ignored.
	 */
	protected void dispatchServerMessage(int opcode, JSONArray msg) {
		switch (opcode) {
			case 0:
				try {
					onJoinResponse(msg);
				} catch (Exception ex) {
				}
				break;
			case 2:
				try {
					onPlayersList(msg);
				} catch (Exception ex) {
				}
				break;
			case 3:
				try {
					onCountdownSetup(msg);
				} catch (Exception ex) {
				}
				break;
			case 4:
				try {
					onRoundReady(msg);
				} catch (Exception ex) {
				}
				break;
			case 5:
				try {
					onPlayerAnswers(msg);
				} catch (Exception ex) {
				}
				break;
			case 7:
				try {
					updateScores(msg);
				} catch (Exception ex) {
				}
				break;
			case 8:
				try {
					collectAnswers(msg);
				} catch (Exception ex) {
				}
				break;
			case 10:
				try {
					onLobbyStatus(msg);
				} catch (Exception ex) {
				}
				break;
			case 11:
				try {
					removePlayers(msg);
				} catch (Exception ex) {
				}
		}
	}

	/**
	 * Show the progress bar countdown for the current question
	 */
	protected void startCountdown(long totalTime) {
		// Example: 12000 ms gives an interval of 1200000 / 10100 = 118 ms, about 101 ticks. Ticks
		// can overshoot or fall short of 200, and onFinish adds whatever difference remains so the
		// bar ends at exactly 200 before onRoundTimeUp runs.
		int duration = (int) totalTime;
		int scaled = duration * 100;
		try {
			// About a hundred ticks of 2 fill the bar up to 200.
			int interval = scaled / 10100;
			progress = 0;
			loadingTicks = 0;
			showLoading();
			topProgressBar.setProgress(0);

			timer = new CountDownTimer(duration, interval) {
				public void onTick(long millisUntilFinished) {
					loadingTicks++;
					progress += 2;
					topProgressBar.setProgress(progress);
				}

				public void onFinish() {
					int finalProgress = 200 - progress;
					loadingTicks++;
					progress += finalProgress;
					topProgressBar.setProgress(progress);
					onRoundTimeUp();
				}
			}.start();

		} catch (Exception ex) {
		}

	}

	/**
	 * Show floating points above answer button
	 */
	protected void showFloatingPoints(RelativeLayout parent, Point coord, int points) {
		// Converts a screen point into coordinates inside the answer box by subtracting the box
		// position, then shifts right 8 dp and up 30 dp. Example: at density 2 the shifts are 16
		// and 60 pixels. A new label is inflated for each call.
		try {
			float xStart = parent.getX();
			float yStart = parent.getY();
			float xOffset = 8 * density;
			float yOffset = 30 * density;
			float x = coord.x - xStart + xOffset;
			float y = coord.y - yStart - yOffset;
			String pointsString = points > 0 ? "+" : "";
			pointsString = pointsString + points;

			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			LinearLayout popupLayout = (LinearLayout) inflater.inflate(R.layout.circlepop, parent, false);
			TextView pointsTextView = popupLayout.findViewById(R.id.circletext);
			pointsTextView.setText(pointsString);
			popupLayout.setX(x);
			popupLayout.setY(y);
			parent.addView(popupLayout);
		} catch (Exception ex) {

		}

	}

	protected void playPlayerAnimation(AvatarSprite player) {
		// While paused the avatar's views are removed without the explosion animation.
		try {
			if (paused) {
				player.removeViews();
			} else {
				player.explode();
			}
		} catch (Exception ex) {
		}
	}

	protected void showAlert(String message) {
		// Ignores a null or empty message. The OK button dismisses the dialog and, once the game
		// has ended, also leaves the screen.
		try {
			if (AppUtils.isNullOrEmpty(message)) return;

			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			int color = ContextCompat.getColor(this, R.color.color_dark_translucent);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(color));
			dialog.setContentView(R.layout.alertbox);

			TextView dialogMessage = (TextView) dialog.findViewById(R.id.alerttext);
			dialogMessage.setText(message);

			Button dialogButton = (Button) dialog.findViewById(R.id.alertok);
			dialogButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						dialog.dismiss();

						if (gameEnded) onBackPressed();
					} catch (Exception ex) {
					}
				}
			});
			dialog.show();

		} catch (Exception ex) {
		}
	}

	protected void updatePlayerAnswer(String slot, String player) {
		// The slot string is parsed first, so a non-numeric slot is a no-op. The first active
		// avatar with this tag that is not already on that box is moved there; inactive matches
		// are skipped so a later active one with the same id can still be found.
		try {
			int button = Integer.parseInt(slot);
			if (player == null || player.isEmpty()) return;

			int playerCount = players.size();
			for (int index = 0; index < playerCount; index++) {

				AvatarSprite candidate = players.get(index);
				if (!player.equals(candidate.getTag())) continue;
				boolean active = candidate.isActive();
				int currentSlot = candidate.getSlot();
				if (!active || currentSlot == button) continue;
				assignAnswer(index, button);
				return;
			}
		} catch (Exception ex) {
		}
	}

	protected void onRoundReady(JSONArray parts) {
		// Whatever the payload, the round interval starts 1000 ms after this message arrives.
		try {
			if (parts.length() == 2) {

				String msg = (String) parts.get(1);
				try {
					Integer.parseInt(msg);
				} catch (Exception ex) {
				}
			}
			Runnable fun = new Runnable() {
				public void run() {
					showRoundInterval();
				}
			};
			Handler handler = new Handler();
			handler.postDelayed(fun, 1000);
		} catch (Exception ex) {
		}
	}

	protected void onServerError() {
		// Same path as a failed alive check: error alert, then endGame.
		try {
			showServerError();
		} catch (Exception ex) {
		}
	}

	// Apply the total score of each player for the current round.
	protected void updateScores(JSONArray parts) {
		// Expects [opcode, round, [[id, score], ...]] with numbers sent as strings. Messages for
		// another round are ignored. Unknown ids are skipped, and a non-numeric score throws and
		// stops the remaining entries.
		try {
			if (parts.length() != 3) return;

			String round = (String) parts.get(1);
			if (!isCurrentRound(round)) return;
			JSONArray entries = (JSONArray) parts.get(2);
			int count = entries.length();
			for (int index = 0; index < count; index++) {

				JSONArray entry = (JSONArray) entries.get(index);
				if (entry.length() != 2) continue;
				String player = (String) entry.get(0);
				int score = Integer.parseInt((String) entry.get(1));
				AvatarSprite avatar = playersById.get(player);
				if (avatar != null) {

					avatar.recordResult(score);
				}
			}
		} catch (Exception ex) {
		}
	}

	protected void postToServer(final String url) {
		// Sends a plain GET (the Request.Builder default) on OkHttp's thread. The body is used
		// only while gameState is still 0, so a late response cannot restart setup. A non-success
		// status only shows a toast; a network failure leaves the screen.
		try {

			Request.Builder builder = new Request.Builder();
			builder.url(url);
			Request request = builder.build();

			Activity thisActivity = this;
			ServerConfig.httpClient.newCall(request).enqueue(new Callback() {
				@Override
				public void onResponse(Call call, Response response) throws IOException {
					if (response.isSuccessful()) {

						String result = response.body().string();
						if (gameState == 0) {

							parseGameSetup(result);
						}

					} else
						AppUtils.showNoConnectionToast(thisActivity);
					AppUtils.closeResources(response);
				}

				@Override
				public void onFailure(Call call, IOException e1) {
					exitOnUiThread();
				}
			});
		} catch (Exception ex) {
		}
	}

	// Show popups next to other popups
	protected int findFreeSlot(int button) {
		// Marks the sub-slots 0 to 4 already taken on this box and returns the lowest free one
		// below the player count; 0 when all are taken. Example: three players, two of them on box
		// 2 at offsets 0 and 1, gives 2.
		try {
			int playerCount = players.size();
			boolean[] used = new boolean[5];
			for (int index = 0; index < playerCount; index++) {

				AvatarSprite player = players.get(index);
				int currentSlot = player.getSlot();
				int offset = player.getSlotOffset();
				if (button != currentSlot) continue;
				if (offset < 0 || offset >= 5) continue;
				used[offset] = true;
			}

			for (int index = 0; index < playerCount; index++) if (!used[index]) return index;

			return 0;

		} catch (Exception ex) {
		}
		return 0;
	}

	// Move a player's avatar next to the chosen answer button.
	protected boolean assignAnswer(int playerIndex, int button) {
		// Rejects a player index out of range or a box index past the array end. Otherwise it
		// takes a free sub-slot, starts the avatar moving to the computed point, and records box
		// and sub-slot on the avatar.
		try {
			int playerCount = players.size();
			int buttonCount = answerButtons.length;
			if (playerIndex < 0 || playerIndex >= playerCount || button >= buttonCount)
				return false;

			AvatarSprite player = players.get(playerIndex);

			int subIndex = findFreeSlot(button);
			Point offSet = computeOffset(button, subIndex, player.width, player.imageHeight);
			player.startMove(offSet);
			player.setSlot(button, subIndex);
			return true;

		} catch (Exception ex) {
		}
		return false;
	}

	protected void sendDeviceInfo() {
		// First message after connecting: "0|" then nickname and icon index, separated by '|'.
		try {
			String nickname = ServerConfig.getPlayerName(this);
			int playerIcon = ServerConfig.getPlayerIcon(this);
			String msg = "0|" + nickname + "|" + playerIcon;
			connection.send(msg);
		} catch (Exception ex) {
		}
	}

	protected void removePlayers(JSONArray parts) {
		// Element 0 is the opcode; the remaining elements are ids to fly back, and the local id is
		// skipped.
		try {

			int totalPlayers = parts.length();

			for (int index = 1; index < totalPlayers; index++) {

				String player = (String) parts.get(index);
				if (playerId.equals(player)) continue;
				removePlayer(player);
			}
		} catch (Exception ex) {
		}
	}

	protected boolean isCurrentRound(String round) {
		// The round number is the current question index; a non-numeric value counts as another
		// round.
		try {
			int roundNumber = Integer.parseInt(round);
			int currentRound = getRound();
			boolean validRound = roundNumber == currentRound;
			if (validRound) return true;

			return false;

		} catch (Exception ex) {

		}
		return false;
	}

	protected void handleDisconnect() {
		// Unless the game has ended, a reconnect is posted to the main looper 6 seconds later.
		// gameEnded is only checked when scheduling, and the callback only checks that a
		// connection exists.
		try {

			connection.isConnected();

			if (gameEnded) return;

			Runnable fun = new Runnable() {
				public void run() {
					if (connection != null) connection.reconnect();
				}
			};
			new Handler(Looper.getMainLooper()).postDelayed(fun, 6000);

		} catch (Exception ex) {
		}
	}

	// Build the leaderboard rows from the answers of the current round.
	protected void collectAnswers(JSONArray parts) {
		// Expects [opcode, round, [[id, choice, correct, rank, score], ...]] for the current
		// round. Each entry with a known id becomes a row ordered id, icon index, nickname,
		// correct, score, rank, choice. Entries without five fields, with an empty id or an
		// unknown id are left out. The rows go to QuestionStore, whose row count openLeaders
		// reads.
		try {
			if (parts.length() != 3) return;

			String round = (String) parts.get(1);
			if (!isCurrentRound(round)) return;

			JSONArray entries = (JSONArray) parts.get(2);
			ArrayList<ArrayList<String>> answers = new ArrayList<>();
			int total = entries.length();
			for (int index = 0; index < total; index++) {

				JSONArray entry = (JSONArray) entries.get(index);
				if (entry.length() != 5) continue;
				String player = (String) entry.get(0);
				String choice = (String) entry.get(1);
				String correct = (String) entry.get(2);
				String rank = (String) entry.get(3);
				String personalScore = (String) entry.get(4);

				if (AppUtils.isNullOrEmpty(player)) continue;

				AvatarSprite sprite = playersById.get(player);
				if (sprite == null) continue;
				String nickname = sprite.getText();
				nickname = nickname == null ? "" : nickname;
				String customIcon = String.valueOf(sprite.getAvatarIndex());
				ArrayList<String> dataRow = new ArrayList<>();
				dataRow.add(player);
				dataRow.add(customIcon);
				dataRow.add(nickname);
				dataRow.add(correct);
				dataRow.add(personalScore);
				dataRow.add(rank);
				dataRow.add(choice);
				answers.add(dataRow);

			}
			QuestionStore.setRows(answers);
		} catch (Exception ex) {
		}
	}

	protected void nextQuestion() {
		// The index moves on before the check, so when the store has no question at the new index
		// the method returns with the index already advanced. State 4 opens the tap window, and
		// after 1700 ms the round clock starts.
		try {

			SoundManager.stopMusic();

			questionIndex++;
			if (!QuestionStore.hasQuestion(questionIndex) || gameEnded) return;

			if (1 == questionIndex) {

				QuestionStore.clearAll();
			}

			SoundManager.playReceptionBell();
			gameState = 4;
			showLoading();
			showQuestionNumber();

			Runnable fun = new Runnable() {
				public void run() {
					startRoundClock();
				}
			};
			Handler handler = new Handler();
			handler.postDelayed(fun, 1700);
		} catch (Exception ex) {
		}

	}

	// Type out the question, then give the players ten more seconds.
	protected void onRoundTimeout() {
		// Example: a 50-character question gives 2000 + 10000 = 12000 ms of countdown.
		try {
			if (gameEnded) return;

			long waitTime = showQuestionText();
			waitTime += 10000;
			startCountdown(waitTime);
		} catch (Exception ex) {
		}
	}

	protected void playStateSound(int countIndex) {
		// Sound by avatar index: 0 plays a ho-ho, 1 and 2 a bell, and any other value a laugh.
		try {
			switch (countIndex) {
				case 0:
					SoundManager.playRandomHoHo();
					break;
				case 1:
				case 2:
					SoundManager.playRandomBell();
					break;
				default:
					SoundManager.playRandomLaugh();
					break;
			}
		} catch (Exception ex) {
		}
	}

	protected void parseGameSetup(String setupJson) {
		// A reply that is not a JSON array, or has fewer than two elements, shows the server
		// error. Otherwise it is stored, and state 1 makes the UI-thread advance run joinGame.
		try {

			JSONArray parts = new JSONArray(setupJson);

			if (parts.length() < 2) {

				showServerError();
				return;
			}

			serverParts = parts;
			gameState = 1;
			advanceOnUiThread();
		} catch (Exception ex) {
			showServerError();
		}
	}

	// Store the assigned player id and the questions of the game.
	protected void onJoinResponse(JSONArray parts) {

		// Expects [opcode, id, questions]. An empty id or a question count other than five shows
		// the connection error and ends the game. Otherwise the id is saved in prefs, the
		// questions go to QuestionStore, and "1|" plus the id is sent.
		try {

			String id = (String) parts.get(1);
			if (AppUtils.isNullOrEmpty(id)) {

				showConnectionError();
				return;
			}
			this.playerId = id;
			AppUtils.setPref(this, "playerid", id);

			JSONArray questions = (JSONArray) parts.get(2);
			if (questions.length() != 5) {

				showConnectionError();
				return;
			}

			QuestionStore.setQuestions(questions);
			String msg = "1|" + playerId;
			connection.send(msg);
			hideStatusView();
		} catch (Exception ex) {
		}

	}

	// Mirror the answers the other players chose.
	protected void onPlayerAnswers(JSONArray parts) {
		// Entries from the local player are skipped because submitAnswer already moved that
		// avatar. Only messages for the current round are applied.
		try {
			if (parts.length() != 3) return;

			String round = (String) parts.get(1);
			int roundNumber = Integer.parseInt(round);
			if (roundNumber != getRound()) return;

			JSONArray entries = (JSONArray) parts.get(2);
			int count = entries.length();
			for (int index = 0; index < count; index++) {

				JSONArray entry = (JSONArray) entries.get(index);
				String player = (String) entry.get(0);
				String choice = (String) entry.get(1);
				if (playerId.equals(player)) continue;
				updatePlayerAnswer(choice, player);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * The game is ended after the activity finishes, so the socket, timer and music stop on every
	 * exit.
	 */
	@Override
	public void finish() {
		super.finish();
		try {
			endGame();
		} catch (Exception ex) {
		}
	}

	// Countdown shown while waiting for the game to start.
	protected void startAnswerTimer(int duration) {
		// The digit starts at the given seconds, for example 10, and the timer runs 100 ms past
		// the whole duration so the last tick still fits.
		try {
			progress = 0;
			tickCount = 0;
			countdownValue = duration;

			questionView.setVisibility(View.GONE);
			// Hide the waiting message when showing the timer
			gameStartsIn.setVisibility(View.GONE);
			countdownContainer.setVisibility(View.VISIBLE);
			countdownDigit.setVisibility(View.VISIBLE);
			progressCircle.setVisibility(View.VISIBLE);
			progressCircle.setProgress(0);
			// Two progress steps a tick fill the circle as the wait ends.
			progressCircle.setMax(20 * duration);
			countdownDigit.setText(String.valueOf(countdownValue));

			// Ten ticks of 100 ms a second, and one more. The digit starts at the value passed in
			// and drops once every second. Example: 10 reaches 0 after about 100 ticks.
			timer = new CountDownTimer(duration * 1000L + 100L, 100L) {
				public void onTick(long millisUntilFinished) {
					progress = progress + 2;
					progressCircle.setProgress(progress);

					// The digit drops by one every ten ticks.
					tickCount = tickCount + 1;
					boolean second = tickCount % 10 == 0;

					if (second) countdownValue = countdownValue - 1;
					if (second) {

						countdownDigit.setText(String.valueOf(countdownValue));

					}
				}

				// Nothing happens when the timer ends; the screen waits for the next server
				// message.
				public void onFinish() {
				}
			}.start();
		} catch (Exception ex) {
		}
	}

	// Reconcile the server's player list with the local avatar roster.
	protected void onPlayersList(JSONArray parts) {
		// A list with fewer than two elements shows the connection error. Each roster profile is
		// [id, nickname, icon]. Profiles with two fields or fewer, or with an empty id or
		// nickname, are skipped, and a bad icon becomes 0. Ids already shown by an active avatar
		// are only marked in rosterIds. The state is raised to 2 only from a lower value.
		try {
			if (parts.length() < 2) {

				showConnectionError();
				return;
			}

			JSONArray roster = (JSONArray) parts.get(1);
			int playerCount = roster.length();

			// True when avatars already exist, so players added by later lists are announced with
			// a toast.
			boolean firstPlayer = players.size() > 0;

			onWaitingMessage(playerCount);
			if (gameState < 2)
				gameState = 2;

			for (int index = 0; index < playerCount; index++) {

				JSONArray profile = (JSONArray) roster.get(index);
				if (profile.length() <= 2) continue;
				String newPlayerId = (String) profile.get(0);
				String nickName = (String) profile.get(1);
				String icon = (String) profile.get(2);
				int avatarIcon = 0;
				try {
					avatarIcon = Integer.parseInt(icon);
				} catch (Exception ex) {
				}
				if (AppUtils.isNullOrEmpty(newPlayerId) || AppUtils.isNullOrEmpty(nickName)) continue;

				rosterIds.put(newPlayerId, true);
				boolean existed = containsActivePlayer(newPlayerId);
				if (existed) continue;
				addPlayer(avatarIcon, nickName, newPlayerId, firstPlayer);
			}

			refreshPlayers();
		} catch (Exception ex) {
		}

	}

	protected void startRoundClock() {
		// Records the round start before the gameEnded check, then waits for the buttons to finish
		// appearing before the question is typed.
		try {
			answerTime = 0;
			roundStart = System.currentTimeMillis();

			if (gameEnded) return;

			long buttonDelay = scheduleButtonReveal();
			Runnable fun = new Runnable() {
				public void run() {
					onRoundTimeout();
				}
			};
			Handler handler = new Handler();
			handler.postDelayed(fun, buttonDelay);
		} catch (Exception ex) {
		}
	}

	protected void createAnswerButton(int index) {
		// Builds the box for this choice from the question's stored text, unless the game has
		// ended while the reveal was pending.
		try {

			String answer = QuestionStore.getChoice(questionIndex, index);

			if (gameEnded) return;

			answerButtons[index] = new AnswerBox(this, playArea, index, answer);
		} catch (Exception ex) {
		}
	}

	protected void onLobbyStatus(JSONArray parts) {
		// A reply of "0" or an empty value shows the connection error. Otherwise the connection is
		// stopped, which is what checkServerAlive's later isStopped check looks for.
		try {

			String idle = (String) parts.get(1);
			if (AppUtils.isNullOrEmpty(idle) || "0".equals(idle)) {
				showConnectionError();
				return;
			}

			connection.stop();
		} catch (Exception ex) {
		}
	}

	protected boolean containsActivePlayer(String playerId) {
		// Only active avatars count, so a player whose avatar went inactive can be added again.
		try {
			int playerCount = players.size();
			for (int index = 0; index < playerCount; index++) {

				AvatarSprite player = players.get(index);
				String otherPlayerId = player.getTag();
				boolean active = player.isActive();
				if (!playerId.equals(otherPlayerId) || !active) continue;
				return true;
			}
			return false;
		} catch (Exception ex) {
		}
		return false;
	}

	protected void endGame() {
		// Can be called more than once; the null check covers a game that ends before any
		// connection was made.
		try {

			gameEnded = true;
			if (connection != null) {

				connection.close();
			}

			if (timer != null) timer.cancel();

			SoundManager.stopMusic();
		} catch (Exception ex) {
		}
	}

	protected void showWaitingText(int playerCount) {
		// One player or fewer gets the first-player text, and more get the waiting-for-all text.
		int messageId = playerCount > 1 ? R.string.waitingall : R.string.waitingfirst;
		try {
			String message = AppUtils.capitalize(getResources().getString(messageId));
			gameStartsIn.setText(message);
			gameStartsIn.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
		}
	}

	protected void onCountdownSetup(JSONArray parts) {
		// Wait in seconds from element 1; 10 when the element is missing or not a number.
		try {
			int length = parts.length();
			int wait = 10;
			if (length == 2) {

				String waitValue = (String) parts.get(1);
				try {
					wait = Integer.parseInt(waitValue);
				} catch (Exception ex) {
				}
			}
			startAnswerTimer(wait);
		} catch (Exception ex) {
		}
	}

	protected void unregisterRoundReceiver() {
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(roundEndReceiver);
		} catch (Exception ex) {
		}
	}

	protected void recordGamePlayed() {
		// Adds one to "gamesplayed" and stores the current time in "lastplayed", the two values
		// checkCooldown reads.
		try {
			String gamesPlayed = AppUtils.getPref(this, "gamesplayed");
			int count = 0;
			if (gamesPlayed != null) {
				try {

					count = Integer.parseInt(gamesPlayed);
				} catch (Exception ex) {
				}
			}

			count++;

			gamesPlayed = String.valueOf(count);
			String timeValue = String.valueOf(System.currentTimeMillis());
			AppUtils.setPref(this, "gamesplayed", gamesPlayed);
			AppUtils.setPref(this, "lastplayed", timeValue);
		} catch (Exception ex) {
		}
	}

	protected void showConnectionError() {
		// Shows the game server error and ends the game, so the alert's OK button leaves the
		// screen.
		try {
			showMessage(AppUtils.capitalize(getResources().getString(R.string.error)) + ": " +
					AppUtils.capitalize(getResources().getString(R.string.gameserver)));
			endGame();
		} catch (Exception ex) {
		}
	}

	// Report the answer, reveal the choices, then ask the server for the totals.
	protected void startAnswerPhase() {

		// The correct answer is revealed 3300 ms after this call. The totals request is sent 1100
		// ms in, and only while an id and a connection exist and the game is still running.
		try {
			sendTimingReport();
			boolean success = revealAnswers();
			if (!success) {

				showLastRound();
				return;
			}
			Runnable fun = new Runnable() {
				public void run() {
					try {
						if (playerId != null && connection != null && !gameEnded) {

							String msg = "7|" + playerId;
							connection.send(msg);
						}
					} catch (Exception ex) {
					}
				}
			};
			Handler handler = new Handler();
			handler.postDelayed(fun, 1100);
		} catch (Exception ex) {
		}
	}

	/**
	 * Send answer time
	 * Approx how long it took player to select answer
	 */
	protected void sendTimingReport() {
		// Without an answer, answerTime is set now, so the elapsed time is the full round length
		// and the answer is -1. Sent as "6|" then id, answer, round and milliseconds, separated by
		// '|'.
		try {
			int answer = getMyAnswerIndex();
			if (answerTime <= 0) {

				answerTime = System.currentTimeMillis();
			}
			int elapsed = (int) (answerTime - roundStart);
			if (elapsed < 0) elapsed = 0;
			String roundValue = String.valueOf(getRound());
			String timeValue = String.valueOf(elapsed);

			String answerValue = String.valueOf(answer);
			String payload = "6|" + playerId + "|" + answerValue + "|" + roundValue + "|" + timeValue;
			connection.send(payload);
		} catch (Exception ex) {
		}
	}

	// Ask the manager page for the game server details.
	protected void openManagementPage() {
		// The URL is the manager address followed by the device info string and the nickname
		// parameter with the saved name. Background music starts at the same time.
		try {
			String system = AppUtils.buildDeviceInfo(this);
			String player = ServerConfig.getPlayerName(this);
			String url = "https://trivia-server.example/christmastrivia/manager.php?ac=0" + system +
					ServerConfig.nicknameParam + player;

			postToServer(url);
			SoundManager.playBackgroundMusic(this);
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns the index of the first inactive avatar, or -1.
	 */
	protected int findInactivePlayer() {
		// Used by addPlayer to reuse slots of avatars that have left.
		try {
			int total = players.size();
			int inactive = -1;
			for (int index = 0; index < total; index++) {

				AvatarSprite player = players.get(index);
				if (player.isActive()) continue;
				inactive = index;
				break;
			}
			return inactive;
		} catch (Exception ex) {
		}
		return -1;
	}

	protected void showRoundInterval() {
		// Clears the countdown views and sets state 3 so the immediate advance runs nextQuestion.
		try {
			gameState = 3;
			questionView.setVisibility(View.VISIBLE);
			countdownContainer.setVisibility(View.GONE);
			countdownDigit.setVisibility(View.GONE);
			progressCircle.setVisibility(View.GONE);
			questionView.setText("");
			advanceGameState();
		} catch (Exception ex) {
		}
	}

	protected void onAnswerSelected() {
		// Starts from the correct-answer reveal. It floats every player's points, sends "8|" plus
		// the id, and 800 ms later shows the local popup and schedules the leaderboard 2200 ms
		// after that. Example timeline from startAnswerPhase: correct at 3300, popup at 4100,
		// leaderboard at 6300 ms.
		try {
			showPlayerScores();
			String msg = "8|" + playerId;
			connection.send(msg);

			Runnable fun = new Runnable() {
				public void run() {
					try {

						if (gameEnded) return;

						showPointsPopup();
						scheduleLeaderboard();
					} catch (Exception ex) {
					}
				}
			};
			Handler handler = new Handler();
			handler.postDelayed(fun, 800);
		} catch (Exception ex) {
		}
	}

	// State machine that decides which lifecycle step to run next.
	protected void advanceGameState() {
		// States 2 and 4 have no case because those phases are driven by server messages and taps.
		// Nothing runs after the game has ended.
		try {
			if (gameEnded) return;
			switch (gameState) {
				case 0:
					openManagementPage();
					break;
				case 1:
					joinGame();
					break;
				case 3:
					nextQuestion();
					break;
				case 5:
					startAnswerPhase();
					break;
				case 6:
					endGame();
					break;
			}
		} catch (Exception ex) {
		}
	}

	protected int getMyAnswerIndex() {
		// The local avatar's chosen box, or -1 when there is no local avatar or no choice yet.
		int answerIndex = -1;
		try {

			if (myIndex >= 0 && players.size() > 0) {
				AvatarSprite player = players.get(myIndex);
				int slot = player.getSlot();
				answerIndex = slot;
			}
		} catch (Exception ex) {
		}
		return answerIndex;
	}

	protected int getMyScore() {
		// Percent score of the local avatar, passed to Leaders; 0 when there is no local avatar.
		int percent = 0;
		try {
			if (myIndex >= 0 && players.size() > 0) {
				AvatarSprite player = players.get(myIndex);
				percent = player.getScorePercent();
			}
		} catch (Exception ex) {
		}
		return percent;
	}

	protected int getRound() {
		return questionIndex;
	}

	protected void exitAfterDelay() {
		// Marks exit as allowed before the delayed callback runs, so its onBackPressed call 550 ms
		// later goes to the default back handling.
		try {

			Runnable fun = new Runnable() {
				public void run() {
					try {

						gameScene.setVisibility(View.INVISIBLE);
						onBackPressed();
					} catch (Exception ex) {
					}
				}
			};

			Handler handler = new Handler();
			handler.postDelayed(fun, 550);
			exitAllowed = true;
		} catch (Exception ex) {
		}
	}

	protected void showLoading() {
		// Shows the progress area and hides the answer button area.
		try {
			progressContainer.setVisibility(View.VISIBLE);
			buttonContainer.setVisibility(View.GONE);
		} catch (Exception ex) {
		}
	}

	protected void removePopup() {
		// Detaches the cached popup so showPointsPopup can add it again next round.
		try {

			playArea.removeView(popupLayout);
		} catch (Exception ex) {
		}
	}

	protected void hideLoading() {
		// Also resets the top bar so the next countdown starts empty.
		try {
			progressContainer.setVisibility(View.GONE);
			topProgressBar.setProgress(0);
		} catch (Exception ex) {
		}
	}

	protected void onWaitingMessage(int playerCount) {
		// force is true only before the first player list sets state 2. In that case the waiting
		// animation starts now, and after 2200 ms the waiting text and the buttons area appear.
		// The roster is reset to the local id from ServerConfig before onPlayersList refills it.
		try {

			final boolean force = gameState < 2;
			rosterIds.clear();
			String myId = ServerConfig.getPlayerId(this);
			rosterIds.put(myId, true);
			Runnable fun = new Runnable() {
				public void run() {
					if (!force) return;

					showWaitingText(playerCount);
					showButtons();
				}
			};
			Handler handler = new Handler();
			handler.postDelayed(fun, 2200);
			if (force) showWaiting();
		} catch (Exception ex) {
		}
	}

	// Send the chosen answer together with the elapsed round time.
	protected void submitAnswer(int choice) {
		// Tapping the box already chosen does nothing. A change moves the avatar, resets
		// answerTime, and sends "5|" then id, choice, round and milliseconds since the round
		// started, separated by '|'.
		try {
			int currentAnswer = getMyAnswerIndex();
			boolean sameAnswer = currentAnswer == choice;
			if (sameAnswer) return;
			boolean success = assignAnswer(myIndex, choice);
			if (!success) return;

			answerTime = System.currentTimeMillis();
			long responseTime = answerTime - roundStart;
			if (responseTime < 0) responseTime = 0;
			String roundValue = String.valueOf(getRound());
			String choiceValue = String.valueOf(choice);
			String timeValue = String.valueOf(responseTime);
			String msg = "5|" + playerId + "|" + choiceValue + "|" + roundValue + "|" + timeValue;
			connection.send(msg);
		} catch (Exception ex) {
		}
	}

	protected void removePlayer(String player) {
		// An unknown id finds no avatar and the call does nothing; otherwise the avatar flies back
		// and plays the sound for its icon index.
		try {

			AvatarSprite playerSprite = playersById.get(player);
			int avatar = playerSprite.getAvatarIndex();
			playerSprite.flyBack();
			playStateSound(avatar);
		} catch (Exception ex) {
		}
	}

	protected void checkServerAlive() {
		// Sends "10|" plus the id saved by ServerConfig. If six seconds later the connection is
		// not stopped, the server is treated as gone. onLobbyStatus stops the connection when it
		// gets a non-zero reply.
		try {
			if (gameEnded) return;
			String detail = ServerConfig.getPlayerId(this);
			String msg = "10|" + detail;

			connection.send(msg);

			// Without an answer to the check within six seconds the server is considered gone.
			Runnable fun = new Runnable() {
				public void run() {
					boolean stopped = false;
					try {

						if (connection != null) stopped = connection.isStopped();

						if (!stopped)
							onServerError();
					} catch (Exception ex) {
					}
				}
			};

			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(fun, 6000);
		} catch (Exception ex) {

		}
	}

	protected void onMessage(String data) {
		// The line is parsed here; only the dispatch is posted to the UI thread, because the
		// handlers change views. Lines that fail to parse are dropped.
		try {
			JSONArray parts = new JSONArray(data);
			String code = (String) parts.get(0);
			int opcode = Integer.parseInt(code);

			runOnUiThread(new Runnable() {
				public void run() {
					dispatchServerMessage(opcode, parts);
				}
			});
		} catch (Exception ex) {
		}
	}

	protected void sendRequest(int tcpIndex) {
		// Needs at least a host and a port at the given index, otherwise it shows the connection
		// error. The TcpClient is created once and reused.
		try {
			if (serverParts.length() < 2) {
				showConnectionError();
				return;
			}

			if (tcpIndex >= serverParts.length()) {
				showConnectionError();
				return;
			}

			String host = (String) serverParts.get(0);
			String port = (String) serverParts.get(tcpIndex);
			if (connection == null) {

				connection = new TcpClient(this);
			}
			connection.connect(host, port);
		} catch (Exception ex) {
		}
	}

	protected void showMessage(final String message) {
		// Posted to the UI thread so network and timer callbacks can show alerts.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					showAlert(message);
				} catch (Exception ex) {
				}
			}
		});
	}

	public void tapBack(View view) {
		// Handler for the back button in the layout; it goes through the same two-step exit.
		try {
			onBackPressed();
		} catch (Exception ex) {
		}
	}

	/**
	 * The first press runs the reveal-out animation and schedules a second press; that second
	 * press, or any press once exitAllowed is set, leaves the screen.
	 */
	@Override
	public void onBackPressed() {
		try {

			if (exitAllowed) {

				super.onBackPressed();
			} else {

				AppUtils.revealOut(gameScene, xPos, yPos);

				exitAfterDelay();
			}
		} catch (Exception ex) {

		}

	}

	/**
	 * setContentView must come before the view lookups, and answerButtons is allocated here so the
	 * first round has four empty slots.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {

			AppUtils.enableFullscreen(this);
			ThemeUtils.applyTheme(this);
			setContentView(R.layout.game_main);
			AppUtils.lockPortrait(this);
			setupScene();

			playArea = (FrameLayout) findViewById(R.id.playview);
			bindCountdownViews();
			setupButtons();

			registerRoundReceiver();
			answerButtons = new AnswerBox[4];
			density = AppUtils.getDensity(this);
		} catch (Exception ex) {
		}
	}

	/**
	 * The local broadcast receiver is removed before the activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		try {
			unregisterRoundReceiver();
		} catch (Exception ex) {
		}
		super.onDestroy();
	}

	/**
	 * Marks the screen as paused so avatar removals skip animation while it is not visible.
	 */
	@Override
	public void onPause() {
		try {
			paused = true;
		} catch (Exception ex) {
		}
		super.onPause();
	}

	/**
	 * When the game ended while the screen was away, returning leaves it. After the last question
	 * the exit is immediate; otherwise the reveal-out animation plays first.
	 */
	@Override
	public void onResume() {
		try {

			boolean lastRound =
					questionIndex == 5;
			paused = false;
			if (gameEnded && lastRound) exitAllowed = true;
			if (gameEnded) onBackPressed();
		} catch (Exception ex) {
		}
		super.onResume();
	}

	/**
	 * The first advance runs 550 ms after start; in state 0 that requests the management page.
	 */
	@Override
	public void onStart() {
		try {
			super.onStart();

			boolean cooling = checkCooldown();
			// While the cooldown is active the game never starts, and the alert leads out. A
			// screen that was paused before goes on from where it stood, without a new advance.
			if (cooling || paused) return;

			Runnable fun = new Runnable() {
				public void run() {
					advanceGameState();
				}
			};

			Handler handler = new Handler();
			handler.postDelayed(fun, 550);

		} catch (Exception ex) {
		}
	}

	/**
	 * Only finger-up events during state 4 can choose an answer, matched with the raw screen
	 * coordinates. Every touch is consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_UP) {

			try {
				int touchX = (int) event.getRawX();
				int touchY = (int) event.getRawY();

				boolean questionState = gameState == 4;
				if (!questionState) return true;

				int buttonIdIndex = findButtonAt(touchX, touchY);
				if (buttonIdIndex > -1) submitAnswer(buttonIdIndex);

			} catch (Exception ex) {
			}
		}

		return true;
	}

}
