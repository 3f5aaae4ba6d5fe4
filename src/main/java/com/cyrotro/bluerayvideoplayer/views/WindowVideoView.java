/*
 * Plays a single video from a file URI or a web path through a MediaPlayer drawn on this
 * SurfaceView, and implements MediaController.MediaPlayerControl so a MediaController can drive
 * it. openVideo builds a new player and prepares it asynchronously; surfaceCreated and the
 * path/URI setters call it, and surfaceDestroyed releases the player. The fields prepared,
 * startWhenPrepared and seekWhenPrepared carry start and seek requests made before preparation
 * finishes, and the prepared and surfaceChanged callbacks apply them. Equalizer, bass boost,
 * virtualizer and reverb effects attach to the player's audio session, with levels loaded once
 * from shared preferences and saved when the surface is destroyed. Static flags on MainActivity
 * and VideoPlayerActivity select web playback and hold back automatic starts.
 */
package com.cyrotro.bluerayvideoplayer.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyrotro.bluerayvideoplayer.MainActivity;
import com.cyrotro.bluerayvideoplayer.VideoPlayerActivity;

import java.io.IOException;

public class WindowVideoView extends SurfaceView implements
		MediaController.MediaPlayerControl {
	/**
	 * Called from the video size listener each time the player reports new dimensions, before the
	 * holder's fixed size is updated.
	 */
	public interface SizeChangeListener {
		public void onSizeChanged();
	}

	private SizeChangeListener sizeChangeListener;
	private String logTag = "VideoView";

	private int videoWidth;
	private int videoHeight;
	/**
	 * Last size passed to surfaceChanged; start and seek wait until it equals the video size.
	 */
	private int surfaceWidth;
	private int surfaceHeight;
	/**
	 * Container size that setVideoScale centers the view within.
	 */
	private int defaultWidth;
	private int defaultHeight;

	private Uri videoUri;
	/**
	 * Cached by getDuration; -1 means not yet known.
	 */
	private int duration;
	private boolean prepared = false;

	/**
	 * Set by start() before preparation and consumed by onPrepared; pause and setVideoURI clear
	 * it.
	 */
	private boolean startWhenPrepared;
	private int seekWhenPrepared; /* recording the seek position while preparing */

	private MediaController mediaController = null;
	private Equalizer equalizer = null;
	private BassBoost bassBoost = null;
	private Virtualizer virtualizer = null;
	private PresetReverb reverb = null;
	/**
	 * Filled from the equalizer's range when settings load; until then both are 0, so setBandLevel
	 * clamps every value to 0.
	 */
	private short minBandLevel = 0;
	private short maxBandLevel = 0;
	/**
	 * One slot per equalizer band; every loop over it assumes exactly five bands, indices 0 to 4.
	 */
	private int[] bandLevels = new int[5];

	/**
	 * Both on a 0 to 100 scale as used by setVolume, defaulting to 50.
	 */
	private int volume, pan;
	private short bassLevel, virtualizerLevel, reverbLevel;

	/**
	 * Becomes true only after preferences were read; surfaceDestroyed checks it so default values
	 * are not saved before any load.
	 */
	private boolean settingsLoaded = false;
	private boolean effectOn;

	private MediaPlayer.OnCompletionListener externalCompletionListener;
	private MediaPlayer.OnErrorListener externalErrorListener;
	private MediaPlayer.OnPreparedListener externalPreparedListener;
	private SurfaceHolder surfaceHolder = null;
	private MediaPlayer mediaPlayer = null;
	private int bufferPercentage;
	private int audioSessionId = 0;
	private SharedPreferences preferences;
	String videoPath = "";
	private float density;

	public WindowVideoView(Context context) {
		super(context);
		this.context = context;
		initVideoView();
	}

	public WindowVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.context = context;
		initVideoView();
	}

	public WindowVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initVideoView();
	}

	/**
	 * Reads the size from the player rather than the callback arguments; a zero width or height
	 * leaves the holder size unchanged.
	 */
	MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			videoWidth = mp.getVideoWidth();
			videoHeight = mp.getVideoHeight();
			if (sizeChangeListener != null)
				sizeChangeListener.onSizeChanged();

			if (videoWidth != 0 && videoHeight != 0) {
				getHolder().setFixedSize(videoWidth, videoHeight);
			}
		}
	};

	/**
	 * Seek and start are applied here only when the surface already matches the video size.
	 * Otherwise setFixedSize makes surfaceChanged report the new size and that callback applies
	 * them. Example: 1280x720 video on a 1080x1920 surface does nothing here, then
	 * surfaceChanged(1280, 720) seeks and starts. With zero dimensions they are applied at once.
	 */
	MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			prepared = true;

			if (externalPreparedListener != null)
				externalPreparedListener.onPrepared(mediaPlayer);
			if (mediaController != null)
				mediaController.setEnabled(true);
			videoWidth = mp.getVideoWidth();
			videoHeight = mp.getVideoHeight();
			// Clears the shared background-play flag each time a player finishes preparing.
			VideoPlayerActivity.backgroundPlay = false;

			if (videoWidth != 0 && videoHeight != 0) {

				getHolder().setFixedSize(videoWidth, videoHeight);

				if (surfaceWidth == videoWidth && surfaceHeight == videoHeight) {

					if (seekWhenPrepared != 0) {
						mediaPlayer.seekTo(seekWhenPrepared);
						seekWhenPrepared = 0;
					}

					if (startWhenPrepared) {
						mediaPlayer.start();
						startWhenPrepared = false;
						if (mediaController != null)
							mediaController.show();
					} else if (!isPlaying()
							&& (seekWhenPrepared != 0 || getCurrentPosition() > 0)) {
						// show(0) keeps the controller up without a timeout while paused away from
						// the start.
						if (mediaController != null)
							mediaController.show(0);
					}
				}
			} else {
				if (seekWhenPrepared != 0) {
					mediaPlayer.seekTo(seekWhenPrepared);
					seekWhenPrepared = 0;
				}
				if (startWhenPrepared) {
					mediaPlayer.start();
					startWhenPrepared = false;
				}
			}
		}
	};

	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			if (mediaController != null)
				mediaController.hide();
			if (externalCompletionListener != null)
				externalCompletionListener.onCompletion(mediaPlayer);
		}
	};

	/**
	 * Always returns true, so the player does not go on to call the completion listener; the
	 * external handler only decides whether the log-and-hide path stops early.
	 */
	private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.d(logTag, "Error: " + what + "," + extra);
			if (mediaController != null)
				mediaController.hide();

			if (externalErrorListener != null)
				if (externalErrorListener.onError(mediaPlayer, what, extra))
					return true;

			if (getWindowToken() != null) {

			}
			return true;
		}
	};

	/**
	 * Kept for getBufferPercentage, which the controller polls.
	 */
	private MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			bufferPercentage = percent;
		}
	};

	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

		// Starts only a prepared player whose video size equals the surface size. A pending seek
		// is applied even when VideoPlayerActivity.paused holds back the start.
		public void surfaceChanged(SurfaceHolder holder, int format, int w,
				int h) {
			surfaceWidth = w;
			surfaceHeight = h;

			if (mediaPlayer != null && prepared && videoWidth == w
					&& videoHeight == h) {

				if (seekWhenPrepared != 0) {
					mediaPlayer.seekTo(seekWhenPrepared);
					seekWhenPrepared = 0;
				}
				if (!VideoPlayerActivity.paused)
					mediaPlayer.start();

				if (mediaController != null)
					mediaController.show();
			}
		}

		// A file URI set before the surface existed is opened here, since openVideo needs a holder
		// unless playing a web video.
		public void surfaceCreated(SurfaceHolder holder) {
			surfaceHolder = holder;
			openVideo();
		}

		// Preferences are saved, once openVideo has read them, and the effects released before the
		// player is released. The player is set to null so the next surfaceCreated builds a fresh one.
		public void surfaceDestroyed(SurfaceHolder holder) {
			if (settingsLoaded)
				savePreferences();
			surfaceHolder = null;
			if (mediaController != null)
				mediaController.hide();
			setSoundEffectEnabled(false);

			if (mediaPlayer != null) {
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	};
	private Context context;

	/**
	 * Registers the surface callback that drives opening and releasing the player, and makes the
	 * view focusable so onKeyDown receives key events.
	 */
	private void initVideoView() {
		videoWidth = 0;
		videoHeight = 0;
		density = context.getResources().getDisplayMetrics().density;
		getHolder().addCallback(surfaceCallback);
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		preferences = PreferenceManager.getDefaultSharedPreferences(context);

	}

	/**
	 * Does nothing until both a player and a controller exist; openVideo and setMediaController
	 * both call it, so whichever comes second attaches. The controller stays disabled until
	 * onPrepared enables it.
	 */
	private void attachMediaController() {
		if (mediaPlayer != null && mediaController != null) {
			mediaController.setMediaPlayer(this);
			View anchorView = this.getParent() instanceof View? (View) this.getParent(): this;
			mediaController.setAnchorView(anchorView);
			mediaController.setEnabled(prepared);
		}
	}

	/**
	 * Callers check that mediaController is non-null first.
	 */
	private void toggleMediaController() {
		if (mediaController.isShowing())
			mediaController.hide();
		else
			mediaController.show();
	}

	/**
	 * Keys match those read in openVideo; commit writes synchronously.
	 */
	public void savePreferences() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("effect_on_video", effectOn);

		for (int i = 0; i < 5; i++) {
			editor.putInt("EQ_Value_video" + i, bandLevels[i]);
		}

		editor.putInt("bassLevel_video", bassLevel);
		editor.putInt("virtualizerLevel_video", virtualizerLevel);
		editor.putInt("reverb_value_video", reverbLevel);
		editor.putInt("vol_pan_video", pan);
		editor.putInt("vol_lev_video", volume);

		editor.commit();
	}

	/**
	 * Keeps the stopped player, unlike surfaceDestroyed, but releases the effects.
	 */
	public void stopPlayback() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			setSoundEffectEnabled(false);
		}
	}

	public void openVideo() {
		// Because && binds tighter than ||, isWebVideo alone is enough to open. That happens even
		// when no URI or surface exists yet.
		if (MainActivity.isWebVideo || videoUri != null && surfaceHolder != null) {
			// Any earlier player is discarded, so each call starts from a new, unprepared player.
			if (mediaPlayer != null) {
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}

			try {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnPreparedListener(preparedListener);
				mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
				prepared = false;
				duration = -1;
				mediaPlayer.setOnCompletionListener(completionListener);
				mediaPlayer.setOnErrorListener(errorListener);
				mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
				bufferPercentage = 0;

				if (MainActivity.isWebVideo)
					mediaPlayer.setDataSource(videoPath);
				else
					mediaPlayer.setDataSource(context, videoUri);
				mediaPlayer.setDisplay(surfaceHolder);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setScreenOnWhilePlaying(true);
				// Returns at once; preparedListener runs when the source is ready.
				mediaPlayer.prepareAsync();

				// Read right after creation so the effects below bind to this player's session.
				audioSessionId = mediaPlayer.getAudioSessionId();
				attachMediaController();

				// Runs once per view: a temporary Equalizer supplies the band range and device
				// default band levels, which serve when no saved value exists, and is then
				// released. Any failure leaves settingsLoaded false, so the next open retries.
				if (!settingsLoaded)
					try {
						equalizer = new Equalizer(0, audioSessionId);
						minBandLevel = equalizer.getBandLevelRange()[0];
						maxBandLevel = equalizer.getBandLevelRange()[1];

						for (int i = 0; i < 5; i++) {
							bandLevels[i] = preferences.getInt(
									"EQ_Value_video" + i, equalizer
											.getBandLevel((short) i));
						}

						effectOn = preferences
								.getBoolean("effect_on_video", true);
						// Defaults when nothing is saved: bass and virtualizer 500, reverb preset
						// 0.
						bassLevel = (short) preferences.getInt(
								"bassLevel_video", 500);
						virtualizerLevel = (short) preferences.getInt(
								"virtualizerLevel_video", 500);
						reverbLevel = (short) preferences.getInt(
								"reverb_value_video", 0);
						pan = preferences.getInt("vol_pan_video", 50);
						volume = preferences.getInt("vol_lev_video", 50);

						equalizer.release();
						equalizer = null;

						settingsLoaded = true;
					} catch (Exception e) {

					}

				// Effects from the previous player are bound to its old session; releasing them
				// first makes the enable call create new ones on the current session.
				setSoundEffectEnabled(false);
				if (effectOn)
					setSoundEffectEnabled(true);

			} catch (IOException | IllegalArgumentException e) {
				// Source errors go through the same path as player errors, with
				// MEDIA_ERROR_UNKNOWN and extra 0.
				errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}

		}
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		return mediaPlayer.getAudioSessionId();
	}

	public int getBassLevel() {
		return bassLevel;
	}

	@Override
	public int getBufferPercentage() {
		if (mediaPlayer != null)
			return bufferPercentage;

		else
			return 0;
	}

	@Override
	public int getCurrentPosition() {
		if (mediaPlayer != null && prepared)
			return mediaPlayer.getCurrentPosition();
		else
			return 0;
	}

	/**
	 * The first positive duration is cached; a value of 0 or below is re-queried on each call. An
	 * unprepared state resets the cache to -1.
	 */
	@Override
	public int getDuration() {
		if (mediaPlayer != null && prepared) {
			if (duration > 0)
				return duration;
			else {
				duration = mediaPlayer.getDuration();
				return duration;
			}
		} else {
			duration = -1;

			return duration;
		}
	}

	public int getPan() {
		return pan;
	}

	public short getReverbLevel() {
		return reverbLevel;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public Uri getVideoURI() {
		return videoUri;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public int getVirtualizerLevel() {
		return virtualizerLevel;
	}

	public int getVolume() {
		return volume;
	}

	public boolean get_effect_on() {
		return effectOn;
	}

	public int get_maxEQLevel() {
		return maxBandLevel;
	}

	public int get_minEQLevel() {
		return minBandLevel;
	}

	@Override
	public boolean isPlaying() {
		if (mediaPlayer != null && prepared)
			return mediaPlayer.isPlaying();
		else
			return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// Back, volume, menu and call keys skip the handling below and go straight to the
		// superclass.
		boolean isKeyCodeSupported = keyCode != KeyEvent.KEYCODE_BACK
				&& keyCode != KeyEvent.KEYCODE_VOLUME_UP
				&& keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
				&& keyCode != KeyEvent.KEYCODE_MENU
				&& keyCode != KeyEvent.KEYCODE_CALL
				&& keyCode != KeyEvent.KEYCODE_ENDCALL;

		if (prepared && isKeyCodeSupported && mediaPlayer != null
				&& mediaController != null) {
			// Play/pause toggles playback and is consumed; stop pauses only when playing; any
			// other key toggles the controller. Those fall through to the superclass.
			if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
					|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
				if (mediaPlayer.isPlaying()) {
					pause();
					mediaController.show();
				} else {
					start();
					mediaController.hide();
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
					&& mediaPlayer.isPlaying()) {
				pause();
				mediaController.show();
			} else {
				toggleMediaController();
			}
		}

		return super.onKeyDown(keyCode, keyEvent);
	}

	/**
	 * Ignores the video's aspect ratio and takes the size the parent offers, or 0 when
	 * unspecified; sizing is done through setVideoScale instead.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);

		setMeasuredDimension(width, height);
	}

	/**
	 * Returning false means the rest of the gesture is not delivered, so the controller toggles
	 * once per touch.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (prepared && mediaPlayer != null && mediaController != null) {
			toggleMediaController();
		}

		return false;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		if (prepared && mediaPlayer != null && mediaController != null) {
			toggleMediaController();
		}

		return false;
	}

	/**
	 * Effects are released while paused; start() re-creates them when effectOn is set. Clearing
	 * startWhenPrepared cancels a start still waiting on preparation.
	 */
	@Override
	public void pause() {
		if (mediaPlayer != null && prepared) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				setSoundEffectEnabled(false);
			}
		}
		startWhenPrepared = false;
	}

	@Override
	public void seekTo(int msec) {
		if (mediaPlayer != null && prepared)
			mediaPlayer.seekTo(msec);
		else
			seekWhenPrepared = msec;
	}

	/**
	 * Clamps to the equalizer range, for example 2000 with a range of -1500 to 1500 stores 1500.
	 * The stored value is used later even when no equalizer exists now.
	 */
	public void setBandLevel(int band, int value) {
		synchronized (this) {
			if (minBandLevel > value) {
				bandLevels[band] = minBandLevel;
			}

			else if (maxBandLevel < value) {
				bandLevels[band] = maxBandLevel;
			}

			else {
				bandLevels[band] = value;
			}

			if (equalizer != null)
				equalizer.setBandLevel((short) band,
						(short) bandLevels[band]);
		}
	}

	/**
	 * The level is kept without a BassBoost and applied on the next enable.
	 */
	public void setBassLevel(int level) {
		synchronized (this) {
			bassLevel = (short) level;

			if (bassBoost != null) {
				bassBoost.setStrength(bassLevel);
			}
		}
	}

	public void setDefaultSize(int w, int h) {
		defaultWidth = w;
		defaultHeight = h;
	}

	/**
	 * Changes only the flag; it takes effect on the next start or openVideo.
	 */
	public void setEffect_on(boolean value) {
		effectOn = value;
	}

	public void setMediaController(MediaController controller) {
		if (mediaController != null)
			mediaController.hide();

		mediaController = controller;
		attachMediaController();
	}

	public void setMySizeChangeLinstener(SizeChangeListener listener) {
		sizeChangeListener = listener;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		externalCompletionListener = listener;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		externalErrorListener = listener;
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		externalPreparedListener = listener;
	}

	/**
	 * Creates the PresetReverb on first use, even if the other effects are off; value is a preset
	 * id passed to setPreset.
	 */
	public void setReverb(short value) {
		synchronized (this) {
			reverbLevel = value;
			if (reverb == null) {
				reverb = new PresetReverb(1, audioSessionId);
				reverb.setEnabled(true);
			}

			reverb.setPreset(value);
		}
	}

	/**
	 * Enabling creates any missing effect on the current audio session and re-applies the stored
	 * levels, pan and volume. Disabling releases every effect and restores full volume on both
	 * channels, so stored pan and volume apply only while effects are on.
	 */
	public void setSoundEffectEnabled(boolean value) {
		if (value) {
			try {
				if (equalizer == null) {
					equalizer = new Equalizer(0, audioSessionId);
					equalizer.setEnabled(true);
				}
			} catch (Exception e) {
				// An equalizer failure is reported but the other effects are still set up.
				Toast.makeText(context, "load equalizer error",
						Toast.LENGTH_SHORT).show();
			}

			for (int i = 0; i < 5; i++) {
				setBandLevel(i, bandLevels[i]);
			}

			if (bassBoost == null) {
				bassBoost = new BassBoost(0, audioSessionId);
				bassBoost.setEnabled(true);

			}
			setBassLevel(bassLevel);

			if (virtualizer == null) {
				virtualizer = new Virtualizer(0, audioSessionId);
				virtualizer.setEnabled(true);
			}

			setVirtualizerLevel(virtualizerLevel);
			setVolume(pan, volume);
			setReverb(reverbLevel);
		} else {
			if (equalizer != null) {
				equalizer.setEnabled(false);
				equalizer.release();
				equalizer = null;
			}

			if (bassBoost != null) {
				bassBoost.setEnabled(false);
				bassBoost.release();
				bassBoost = null;
			}

			if (virtualizer != null) {
				virtualizer.setEnabled(false);
				virtualizer.release();
				virtualizer = null;
			}

			if (reverb != null) {
				reverb.setEnabled(false);
				reverb.release();
				reverb = null;
			}

			try {
				mediaPlayer.setVolume(1.0F, 1.0F);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Web videos keep the raw path for setDataSource; other paths are parsed into a URI.
	 * Exceptions are swallowed.
	 */
	public void setVideoPath(String path) {
		try {
			if (MainActivity.isWebVideo) {
				videoPath = path;
				openVideo();
				requestLayout();
				invalidate();
			} else
				setVideoURI(Uri.parse(path));
		} catch (Exception e) {

		}
	}

	/**
	 * Centers the view in the default size with equal margins. Example: a default of 1080x1920 and
	 * a target of 1080x608 gives a top margin of (1920-608)/2 = 656 and side margins of 0. The
	 * layout params must be RelativeLayout params.
	 */
	public void setVideoScale(int width, int height) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
		lp.height = height;
		lp.width = width;
		int topMargin = (defaultHeight - height) / 2;
		int horizontalMargin = (defaultWidth - width) / 2;
		lp.setMargins(horizontalMargin, topMargin, horizontalMargin, topMargin);
		setLayoutParams(lp);
	}

	public void setVideoURI(Uri uri) {
		videoUri = uri;
		// Pending start and seek belong to the previous video, so they are cleared before
		// reopening.
		startWhenPrepared = false;
		seekWhenPrepared = 0;
		openVideo();
		requestLayout();
		invalidate();
	}

	public void setVirtualizerLevel(int level) {
		synchronized (this) {
			virtualizerLevel = (short) level;
			if (virtualizer != null) {
				virtualizer.setStrength(virtualizerLevel);
			}
		}
	}

	/**
	 * Pan 0 to 100 sets the left gain to sqrt(1-(pan/100)^2)*volume/100 and the right gain to
	 * sqrt(1-((100-pan)/100)^2)*volume/100. Pan 0 gives full left and silent right; pan 50 with
	 * volume 100 gives about 0.866 on each side.
	 */
	public void setVolume(int p, int v) {
		pan = p;
		volume = v;
		mediaPlayer.setVolume(
				(float) Math.sqrt(1.0 - (pan * pan / 10000.0)) * volume / 100f,
				(float) Math.sqrt(1.0 - ((100 - pan) * (100 - pan) / 10000.0))
						* volume / 100f);
	}

	/**
	 * Before preparation only the start request is recorded; afterwards, playback starts and
	 * effects are re-enabled if effectOn is set.
	 */
	@Override
	public void start() {
		if (mediaPlayer != null && prepared) {
			mediaPlayer.start();
			if (effectOn)
				setSoundEffectEnabled(true);

			startWhenPrepared = false;
		} else
			startWhenPrepared = true;
	}
}
