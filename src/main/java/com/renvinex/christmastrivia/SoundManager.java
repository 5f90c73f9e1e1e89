/*
 * Plays the game's sound effects from one static SoundPool and loops background music on one
 * MediaPlayer. init releases any earlier pool, creates a new one, and loads the single effects and
 * the laugh, ho-ho and bell groups, storing the pool's sound ids in static fields. start runs init
 * and then starts the music. Each play method uses those ids, reloading a single effect when its
 * id is still -1. Every call swallows exceptions, so before init, or after release, the calls stay
 * silent.
 */
package com.renvinex.christmastrivia;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

final class SoundManager {
	
	protected static SoundPool soundPool;
	protected static Context context;
	protected static final int [] LAUGH_RES = {R.raw.laugh1,R.raw.laugh2,R.raw.laugh3,R.raw.laugh4,R.raw.laugh5,R.raw.laugh6};
	protected static final int [] HOHO_RES = {R.raw.hohoho1,R.raw.hohoho2,R.raw.hohoho3};
	protected static final int [] BELL_RES = {R.raw.bells1,R.raw.bells2};
	/**
	 * Sound ids returned by SoundPool.load, parallel to the resource arrays above, which the
	 * random players index into.
	 */
	protected static int [] laughSounds;
	protected static int [] hohoSounds;
	protected static int [] bellSounds;
    /**
     * -1 marks an effect that is not loaded; the play methods test for it and load on demand.
     */
    protected static int tickId = -1;
    protected static int flipId = -1;
    protected static int fanfareId = -1;
    protected static int winnerId = -1;
    protected static int gameOverId = -1;
    protected static int receptionBellId = -1;
    protected static MediaPlayer musicPlayer;

	
	protected static final void init(Context _context) {
		try {
			// The old pool is released first, so calling init again replaces the sounds instead of
			// leaking a second pool.
			release();
			context = _context;
			// At most 8 effects can play at once on the music stream.
			soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
			tickId = soundPool.load(context, R.raw.tick,1);
			fanfareId = soundPool.load(context, R.raw.fanfare1,1);
			winnerId = soundPool.load(context, R.raw.winner1,1);
			receptionBellId = soundPool.load(context, R.raw.receptionbell,1);
			flipId = soundPool.load(context, R.raw.flip,1);
			gameOverId = soundPool.load(context, R.raw.gameover,1);
			loadSoundGroups();
		}
		catch (Exception ex) {
		}
	}
	
	protected static final void loadSoundGroups() {
		int i = 0;
		int resid = 0;
		try {
			laughSounds = new int[LAUGH_RES.length];
			for (i = 0; i < LAUGH_RES.length; i++) {
				resid = LAUGH_RES[i];
				laughSounds[i] = soundPool.load(context, resid,1);
			}
			hohoSounds = new int[HOHO_RES.length];
			for (i = 0; i < HOHO_RES.length; i++) {
				resid = HOHO_RES[i];
				hohoSounds[i] = soundPool.load(context, resid,1);
			}
			bellSounds = new int[BELL_RES.length];
			for (i = 0; i < BELL_RES.length; i++) {
				resid = BELL_RES[i];
				bellSounds[i] = soundPool.load(context, resid,1);
			}
		}
		catch (Exception ex) {
		}
	}
	
	
	/**
	 * Loads the sound pool, then starts the background music.
	 */
	protected static void start(Context _context) {
		try {
			init(_context);
			playBackgroundMusic(_context);
		}
		catch (Exception ex) {
		}
	}
	
	/**
	 * Pauses the music player while it plays; the paused player is kept.
	 */
	protected static void pause() {
		try {
			if (musicPlayer != null && musicPlayer.isPlaying()) {
				musicPlayer.pause();
			}
		}
		catch (Exception ex) {
		}
	}
	
	protected static void stopMusic() {
		try {
			boolean playing = false;
			if (musicPlayer != null) {
				playing = musicPlayer.isPlaying();
			}
			// The player is stopped and released only while it is playing; a paused player stays
			// held.
			if (playing) {
				musicPlayer.stop();
				musicPlayer.release();
			}
		}
		catch (Exception ex) {
		}
	}
	
	protected static void setMusicVolume(MediaPlayer mp) {
		try {
			int maxLevel = 20;
			int volLevel = 18;
			// With ln 18 at about 2.890 and ln 20 at about 2.996, the ratio sets both channels to
			// about 0.965.
			double numerator = Math.log(volLevel);
			double denominator = Math.log(maxLevel);
			float logvol = (float)(numerator / denominator);
			mp.setVolume(logvol,logvol);
		}
		catch (Exception ex) {
		}
	}
	
	protected static void playBackgroundMusic(Context _context) {
		try {
			MediaPlayer mp = MediaPlayer.create(_context, R.raw.sugarplum);
			// The static field is set before playback, so pause and stopMusic can reach this
			// player.
			musicPlayer = mp;
			setMusicVolume(mp);
			mp.setLooping(true); // Set looping 
			mp.start();
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopMusic();
                }
            });
		}
		catch (Exception ex) {
		}
	}
	
	
	protected static final void release() {
		try {
			if (soundPool != null) {
				soundPool.release();
			}
			// Clearing the field makes later play calls throw a NullPointerException, which their
			// catch swallows, so they stay silent until init runs again.
			soundPool = null;
		}
		catch (Exception ex) {
		}
	}
	
	protected static final void playTick() {
		try {
			// The id only reloads when it is still -1; ids left from a released pool are not
			// reset, so they are played as they stand.
			if (tickId == -1) {
				tickId = soundPool.load(context, R.raw.tick,1);
			}
			// Full left and right volume, priority 1, loop count 0 for a single play, and normal
			// rate 1.0.
			soundPool.play(tickId,1.0f, 1.0f, 1, 0, 1.0f);
		}
		catch (Exception ex) {
		}
	}
	
	protected static final void playFlip() {
		try {
			if (flipId == -1) {
				flipId = soundPool.load(context, R.raw.flip,1);
			}
			soundPool.play(flipId,1.0f, 1.0f, 1, 0, 1.0f);
		}
		catch (Exception ex) {
		}
	}
	
	protected static final void playFanfare() {
		try {
			if (fanfareId == -1) {
				fanfareId = soundPool.load(context, R.raw.fanfare1,1);
			}
			soundPool.play(fanfareId,1.0f, 1.0f, 1, 0, 1.0f);
		}
		catch (Exception ex) {
		}
	}
	
	protected static final void playWinner() {
		try {
			if (winnerId == -1) {
				winnerId = soundPool.load(context, R.raw.winner1,1);
			}
			soundPool.play(winnerId,1.0f, 1.0f, 1, 0, 1.0f);
		}
		catch (Exception ex) {
		}
	}
	
	protected static final void playReceptionBell() {
		try {
			if (receptionBellId == -1) {
				receptionBellId = soundPool.load(context, R.raw.receptionbell,1);
			}
			soundPool.play(receptionBellId,1.0f, 1.0f, 1, 0, 1.0f);
		}
		catch (Exception ex) {
		}
	}
	
	protected static final void playGameOver() {
		try {
			if (gameOverId == -1) {
				gameOverId = soundPool.load(context, R.raw.gameover,1);
			}
			soundPool.play(gameOverId,1.0f, 1.0f, 1, 0, 1.0f);
		}
		catch (Exception ex) {
		}
	}
	
	protected static final void playRandomBell() {
		try {
			int soundindex;
			int rawid;
			// The random index picks one loaded bell id; if loadSoundGroups never ran, the array
			// is null and the catch leaves the call silent.
			soundindex = AppUtils.randomInt(bellSounds.length);
			rawid = bellSounds[soundindex];
			soundPool.play(rawid,1.0f, 1.0f, 1, 0, 1.0f);
		}
		catch (Exception ex) {
		}
	}
	
	protected static final void playRandomHoHo() {
		try {
			int soundindex;
			int rawid;
			soundindex = AppUtils.randomInt(hohoSounds.length);
			rawid = hohoSounds[soundindex];
			soundPool.play(rawid,1.0f, 1.0f, 1, 0, 1.0f);
		}
		catch (Exception ex) {
		}
	}
	
	protected static final void playRandomLaugh() {
		try {
			int soundindex;
			int rawid;
			soundindex = AppUtils.randomInt(laughSounds.length);
			rawid = laughSounds[soundindex];
			soundPool.play(rawid,1.0f, 1.0f, 1, 0, 1.0f);
		}
		catch (Exception ex) {
		}
	}
}
