/*
 * Plays a Playlist's tracks one MediaPlayer at a time: play() builds a fresh player for each track
 * and prepares it asynchronously, and onPrepared starts it. Start commands map to play, pause,
 * stop, previous and next, while clients bound through ServiceBinder call the getters and setters
 * directly. When a track completes, the playlist advances automatically or playback stops, and a
 * player error stops playback and broadcasts ERROR. setState keeps the service's state, the
 * playlist's state field and a STATE_CHANGED broadcast in step.
 */
package com.selnoren.burungcenderawasih;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: assets under the playlist's folder, files and
 * streams by their URL. Bound for its state, started with the play, pause, stop, previous and
 * next actions; each change of state is broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
	enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION = "com.selnoren.burungcenderawasih.audio.action.";
	private static final String BROADCAST = "com.selnoren.burungcenderawasih.broadcast.";
	private static final String EXTRA = "com.selnoren.burungcenderawasih.extra.";

	/** How many tracks were started since the playlist was handed over. */
	int playIndex;
	private Playlist playlist;
	/** Whether a playlist handed over starts playing its current track. */
	private boolean autoplay;
	private MediaPlayer player;
	private AudioItem currentItem;
	/**
	 * Stopped until play() runs; Preparing lasts from setting the data source until onPrepared.
	 */
	private PlaybackState state = PlaybackState.Stopped;

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		// Resumes the paused player when no other track is asked for; otherwise starts the
		// requested track, or the current one, with a current index of -1 read as 0.
		if (getPlayAction().equals(action)) {
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			if (state == PlaybackState.Paused && (index == -1 || playlist == null || index == playlist.currentIndex())) {
				player.start();
				setState(PlaybackState.Playing);
			} else if (playlist != null) {
				play(index != -1 ? index : Math.max(playlist.currentIndex(), 0));
			}
		} else if (getPauseAction().equals(action)) {
			// Ignored unless playing; a preparing player is left to start when it is ready.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPrevAction().equals(action)) {
			// Plays only when previous() or advance() reports a move; otherwise the current track
			// is left as it is.
			if (playlist != null && playlist.previous()) {
				play(playlist.currentIndex());
			}
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.advance(Playlist.AdvanceType.MANUAL)) {
				play(playlist.currentIndex());
			}
		}
		// The system doesn't restart the service after killing it, so a lost service stays stopped
		// until it is started again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	String getPlayAction() {
		return ACTION + "PLAY";
	}

	String getPauseAction() {
		return ACTION + "PAUSE";
	}

	String getStopAction() {
		return ACTION + "STOP";
	}

	String getPrevAction() {
		return ACTION + "PREV";
	}

	String getNextAction() {
		return ACTION + "NEXT";
	}

	PlaybackState getState() {
		return state;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// With autoplay on, handing over a playlist that has a current track starts that track at
		// once.
		if (autoplay && playlist != null && playlist.currentIndex() != -1) {
			play(playlist.currentIndex());
		}
	}

	void setAutoplay(boolean autoplay) {
		this.autoplay = autoplay;
	}

	Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	private boolean isPrepared() {
		// Only these two states have a prepared player, so position, duration and seeking are
		// limited to them.
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/** Milliseconds into the track, -1 when none is playing or paused. */
	int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/** The track's length in milliseconds, -1 when none is playing or paused. */
	int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	void seekTo(int millis) {
		if (isPrepared()) {
			player.seekTo(millis);
		}
	}

	boolean hasTrack() {
		return currentItem != null && state != PlaybackState.Stopped;
	}

	String getTrackTitle() {
		return currentItem != null ? currentItem.title : "";
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** Playing from the network rather than from the app's assets. */
	boolean isStreaming() {
		return isPlaying() && currentItem != null && !currentItem.isAsset();
	}

	private void play(int index) {
		// An unplayable index is ignored without touching the current track.
		if (playlist == null || !playlist.isPlayableAt(index)) {
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = playlist.itemAt(index);
		// The old player is released before its replacement is made, so only one player exists at
		// a time.
		releasePlayer();
		player = new MediaPlayer();
		player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			if (currentItem.isAsset()) {
				// Assets are opened by descriptor with offset and length, since an asset is a
				// region of the packaged file rather than a file path.
				AssetFileDescriptor afd = getAssets().openFd(currentItem.assetPath(playlist.folder));
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				player.setDataSource(currentItem.uri);
			}
			// Counted only after the data source was accepted, so a track that failed to open
			// isn't counted.
			playIndex++;
			setState(PlaybackState.Preparing);
			broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
			broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", currentItem.title));
			// Returns at once; onPrepared later starts the track, or onError reports a failure.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// When the playlist has no next track for an automatic advance, playback stops.
		if (playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
			play(playlist.currentIndex());
		} else {
			stop();
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition()));
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error handled, so MediaPlayer doesn't also call onCompletion.
		return true;
	}

	/** The track can't be played: playing stops and the error is broadcast. */
	private void fail() {
		// Built before stop(), which clears currentItem.
		String message = getString(R.string.unable_to_play, currentItem.title);
		stop();
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState state) {
		this.state = state;
		if (playlist != null) {
			// Mirrored into the playlist so it carries the latest state.
			playlist.state = state;
		}
		broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name()));
	}

	private void broadcast(Intent intent) {
		// An intent filter matches only if it lists every category of the intent, so receivers
		// must declare the default category.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}
}
