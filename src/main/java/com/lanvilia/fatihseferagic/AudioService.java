/*
 * Plays the tracks of a Playlist through one MediaPlayer at a time, driven both by start intents
 * (PLAY, PAUSE, STOP, NEXT, PREVIOUS) and by direct calls from bound components. startTrack
 * releases any old player, picks a source (an asset under the playlist folder, the cached file
 * when AudioCacheService holds it, or else the uri itself) and prepares asynchronously. onPrepared
 * then starts playback, and onCompletion asks the playlist for the next index. Every state change
 * passes through setState, which mirrors the state into the playlist and the cache entry,
 * broadcasts it, and starts the position broadcasts while playing. The cache service is bound in
 * onCreate and stays null until it connects.
 */
package com.lanvilia.fatihseferagic;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * The player. The screens start it with intents and bind it to call it directly. It plays the
 * tracks of the playlist it was given: an asset under the playlist's folder, a local file, or a
 * remote uri, which it plays from the download cache when the file is cached and streams
 * otherwise.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	private static final String ACTION = "com.lanvilia.fatihseferagic.audio.action.";
	private static final String BROADCAST = "com.lanvilia.fatihseferagic.broadcast.";
	private static final String EXTRA = "com.lanvilia.fatihseferagic.extra.";
	/**
	 * Period of the POSITION_CHANGED broadcasts while playing.
	 */
	private static final long POSITION_INTERVAL_MILLIS = 1000;

	private final Handler handler = new Handler();
	private final Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// The updater re-posts itself only while Playing, so a pause or stop ends the chain on
			// its own; setState starts it again on Playing.
			if (state == PlaybackState.Playing && currentItem != null)
			{
				Intent intent = broadcast("POSITION_CHANGED");
				intent.putExtra(EXTRA + "FILE", currentItem.getUri());
				intent.putExtra(EXTRA + "SEEK_POSITION", getPosition());
				sendBroadcast(intent);
				handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
			}
		}
	};
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Other binder types leave cache null, and startTrack then plays remote uris directly
			// instead of from the cache.
			if (binder instanceof ServiceBinder)
			{
				cache = (AudioCacheService) ((ServiceBinder) binder).getService();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Without the cache, remote tracks are played from their uri and setState skips the
			// cache status.
			cache = null;
		}
	};

	private Playlist playlist;
	private AudioCacheService cache;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	/**
	 * -1 until a track has been loaded.
	 */
	private int trackIndex = -1;
	/**
	 * The seek for the track being prepared, applied in onPrepared; -1 for none.
	 */
	private int pendingSeek = -1;
	/**
	 * Echoed back in every STATE_CHANGED broadcast.
	 */
	private int playerType;
	/**
	 * True only between onPrepared and the next releasePlayer; getPosition, getDuration and seekTo
	 * touch the player only while it holds.
	 */
	private boolean prepared;
	private boolean streaming;
	private boolean playingFromCache;
	private boolean startedByUser;
	private boolean playlistActive;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// BIND_AUTO_CREATE starts the cache service if needed; the connection arrives later, so
		// cache may be null for the first tracks.
		bindService(new Intent("com.lanvilia.fatihseferagic.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy()
	{
		handler.removeCallbacks(positionUpdater);
		releasePlayer();
		// Pairs with the bind in onCreate.
		unbindService(cacheConnection);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction() : null;
		// Read before the action runs, so the state broadcast that follows already carries the new
		// player type.
		if (intent != null && intent.hasExtra(EXTRA + "PLAYER_TYPE"))
		{
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		}
		if (getPlayAction().equals(action))
		{
			// Missing extras give -1: index -1 falls back to the playlist's current track, and
			// seek -1 means no seek.
			play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1), intent.getIntExtra(EXTRA + "SEEK_TO", -1));
		}
		else if (getPauseAction().equals(action))
		{
			pause();
		}
		else if (getStopAction().equals(action))
		{
			stopPlayback();
		}
		else if (getNextAction().equals(action) && playlist != null)
		{
			// MANUAL wraps at the end of the list, as previous does; only an empty playlist gives
			// -1, and startTrack ignores it.
			startTrack(playlist.next(AdvanceReason.MANUAL), -1);
		}
		else if (getPreviousAction().equals(action) && playlist != null)
		{
			startTrack(playlist.previous(), -1);
		}
		return START_NOT_STICKY;
	}

	String getPlayAction() { return ACTION + "PLAY"; }
	String getPauseAction() { return ACTION + "PAUSE"; }
	String getStopAction() { return ACTION + "STOP"; }
	String getNextAction() { return ACTION + "NEXT"; }
	String getPreviousAction() { return ACTION + "PREVIOUS"; }

	Playlist getPlaylist() { return playlist; }
	void setPlaylist(Playlist playlist) { this.playlist = playlist; }
	PlaybackState getPlaybackState() { return state; }
	AudioItem getCurrentItem() { return currentItem; }
	int getTrackIndex() { return trackIndex; }
	void setPlayerType(int playerType) { this.playerType = playerType; }
	void setStartedByUser(boolean startedByUser) { this.startedByUser = startedByUser; }
	void setPlaylistActive(boolean playlistActive) { this.playlistActive = playlistActive; }
	boolean isPlaying() { return state == PlaybackState.Playing; }
	boolean isPaused() { return state == PlaybackState.Paused; }
	boolean isStopped() { return state == PlaybackState.Stopped; }
	/** Playing, preparing or paused. */
	boolean isActive() { return state != PlaybackState.Stopped; }
	boolean isPrepared() { return prepared; }
	boolean isStreaming() { return streaming; }
	boolean isPlayingFromCache() { return playingFromCache; }

	/** In milliseconds; -1 while nothing is prepared. */
	int getPosition()
	{
		// The player's current position; e.g. 83500 once prepared, -1 before onPrepared or after a
		// release.
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** In milliseconds; -1 while nothing is prepared. */
	int getDuration()
	{
		return prepared ? player.getDuration() : -1;
	}

	String getNowPlayingTitle()
	{
		return currentItem != null ? currentItem.getTitle() : getString(R.string.no_track);
	}

	PlaylistMode getPlaylistMode()
	{
		return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
	}

	RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
	}

	void setRepeatMode(RepeatMode mode)
	{
		if (playlist != null)
		{
			playlist.setRepeatMode(mode);
		}
	}

	void seekTo(int position)
	{
		if (prepared)
		{
			player.seekTo(position);
			// Sends the new position at once when playing.
			positionUpdater.run();
		}
	}

	/**
	 * Plays the track, or the playlist's current one for an index out of range. The track already
	 * loaded resumes, at SEEK_TO when one is given.
	 */
	private void play(int index, int seekTo)
	{
		if (playlist == null || playlist.size() == 0)
		{
			sendError(getString(R.string.error_no_playlist));
			return;
		}
		if (!playlist.isValidIndex(index))
		{
			// E.g. index -1 with current track 3 plays track 3; with no valid current track it
			// plays track 0.
			index = playlist.isValidIndex(playlist.getCurrentTrackIndex()) ? playlist.getCurrentTrackIndex() : 0;
		}
		// Only an already prepared player for the same index and item resumes or seeks here; while
		// still Preparing or after a stop, startTrack reloads the track.
		if (prepared && index == trackIndex && AudioItem.isSame(currentItem, playlist.getItem(index)))
		{
			if (seekTo >= 0)
			{
				player.seekTo(seekTo);
			}
			if (state == PlaybackState.Paused)
			{
				player.start();
				setState(PlaybackState.Playing);
			}
		}
		else
		{
			startTrack(index, seekTo);
		}
	}

	private void startTrack(int index, int seekTo)
	{
		AudioItem item = playlist.getItem(index);
		// An out-of-range index changes nothing and leaves the old player running.
		if (item == null)
		{
			return;
		}
		// Releasing first also resets streaming and playingFromCache, so the flags set below
		// describe only the new source.
		releasePlayer();
		// Taken before trackIndex is overwritten: replaying the same index, as ONE_TRACK repeat
		// does, sends no TRACK_CHANGED but still sends the title.
		boolean changed = index != trackIndex;
		trackIndex = index;
		currentItem = item;
		playlist.setCurrentTrack(index);
		pendingSeek = seekTo;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (item.isAsset())
			{
				String folder = playlist.getFolder();
				// E.g. folder "talks" and uri "a.mp3" open "talks/a.mp3"; an empty folder uses the
				// uri alone. The descriptor is closed once setDataSource has returned.
				try (AssetFileDescriptor fd = getAssets().openFd(folder.length() > 0 ? folder + "/" + item.getUri() : item.getUri()))
				{
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			}
			else if (cache != null && cache.isCached(item.getUri()) && new File(cache.getPath(item.getUri())).exists())
			{
				player.setDataSource(cache.getPath(item.getUri()));
				playingFromCache = true;
			}
			else
			{
				player.setDataSource(item.getUri());
				// Only remote items count as streaming; a local file path does not.
				streaming = item.isRemote();
			}
			if (changed)
			{
				Intent intent = broadcast("TRACK_CHANGED");
				intent.putExtra(EXTRA + "TRACK_INDEX", index);
				sendBroadcast(intent);
			}
			Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
			text.putExtra(EXTRA + "NOW_PLAYING_TEXT", item.getTitle());
			sendBroadcast(text);
			// Preparing is broadcast before prepareAsync; onPrepared or onError follows through
			// the player's callbacks.
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			// sendError releases the half-built player, sets Stopped and broadcasts the exception
			// message.
			sendError(e.getMessage());
		}
	}

	private void pause()
	{
		// Pausing while Preparing does nothing, and playback starts anyway once prepared.
		if (state == PlaybackState.Playing)
		{
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stopPlayback()
	{
		releasePlayer();
		// Avoids a repeated STATE_CHANGED when already stopped.
		if (state != PlaybackState.Stopped)
		{
			setState(PlaybackState.Stopped);
		}
	}

	private void releasePlayer()
	{
		// With prepared false, any later getPosition returns -1 instead of reaching the released
		// player.
		handler.removeCallbacks(positionUpdater);
		if (player != null)
		{
			player.release();
			player = null;
		}
		prepared = false;
		streaming = false;
		playingFromCache = false;
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		prepared = true;
		// A pending seek of 0 or -1 starts from the beginning.
		if (pendingSeek > 0)
		{
			mp.seekTo(pendingSeek);
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** Goes on by the playlist's repeat mode and play order, or stops at its end. */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// E.g. three tracks in order, on track 2 with repeat OFF: next gives -1 and playback
		// stops; with ONE_TRACK, track 2 plays again.
		int next = playlist != null ? playlist.next(AdvanceReason.TRACK_ENDED) : -1;
		if (next == -1)
		{
			stopPlayback();
		}
		else
		{
			startTrack(next, -1);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		sendError(getString(R.string.error_playback, what, extra));
		// Returning true marks the error handled, so the player does not also call onCompletion.
		return true;
	}

	private void sendError(String message)
	{
		// Stops first, so the ERROR broadcast follows a Stopped state broadcast.
		stopPlayback();
		Intent intent = broadcast("ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}

	/**
	 * Keeps the playlist and the cache entry of a remote track in step, and broadcasts the state.
	 */
	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null)
		{
			playlist.setPlaybackState(newState);
		}
		if (cache != null && currentItem != null && currentItem.isRemote())
		{
			// Both Preparing and Playing map to STREAMING or PLAYING, depending on the streaming
			// flag of the current source.
			AudioStatus status = newState == PlaybackState.Paused ? AudioStatus.PAUSED
					: newState == PlaybackState.Stopped ? AudioStatus.STOPPED
					: streaming ? AudioStatus.STREAMING : AudioStatus.PLAYING;
			cache.setStatus(currentItem.getUri(), status);
		}
		Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
		sendBroadcast(intent);
		if (newState == PlaybackState.Playing)
		{
			// Removing first keeps a single updater chain; the first position is sent one interval
			// after playback starts.
			handler.removeCallbacks(positionUpdater);
			handler.postDelayed(positionUpdater, POSITION_INTERVAL_MILLIS);
		}
	}

	private Intent broadcast(String name)
	{
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
