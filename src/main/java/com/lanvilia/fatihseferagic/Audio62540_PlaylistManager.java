package com.lanvilia.fatihseferagic;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for creating and managing {@link Playlist}s in the background.
 */
public class Audio62540_PlaylistManager extends IntentService
{
	/**
	 * Matched by exact string in onHandleIntent and onStartCommand, so senders must use these
	 * constants.
	 */
	static final String ACTION_SAVE = "com.lanvilia.fatihseferagic.Audio62540.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.lanvilia.fatihseferagic.Audio62540.PlaylistManager.action.CANCEL";

	static final String ACTION_LOAD = "com.lanvilia.fatihseferagic.Audio62540.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.lanvilia.fatihseferagic.Audio62540.PlaylistManager.action.EXPAND";

	static final String BROADCAST_PLAYLIST_LOADED = "com.lanvilia.fatihseferagic.Audio62540.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lanvilia.fatihseferagic.Audio62540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.lanvilia.fatihseferagic.Audio62540.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.lanvilia.fatihseferagic.Audio62540.PlaylistManager.broadcast.PLAYLIST_SAVED";

	static final String BROADCAST_ERROR = "com.lanvilia.fatihseferagic.Audio62540.PlaylistManager.broadcast.ERROR";

	/**
	 * The extras use a different prefix from the actions and broadcasts, so both sides must use
	 * these constants rather than rebuild the strings.
	 */
	static final String EXTRA_STATUS = "com.lanvilia.fatihseferagic.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME = "com.lanvilia.fatihseferagic.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS =
		"com.lanvilia.fatihseferagic.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String EXTRA_PLAYLIST_ID =
		"com.lanvilia.fatihseferagic.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID =
		"com.lanvilia.fatihseferagic.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
		"com.lanvilia.fatihseferagic.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.lanvilia.fatihseferagic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.lanvilia.fatihseferagic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.lanvilia.fatihseferagic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * readStatus and setStatus must use the same file and key for the stored status to be seen.
	 */
	private static final String PREFS_NAME = "com.lanvilia.fatihseferagic.Audio62540.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/*
	 * The Playlist shared between the service and its callers
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Each new instance starts UNKNOWN in memory, but the stored value keeps the last status
	 * written, so readStatus can report one from an earlier run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistBuilder playlistBuilder;
	private volatile PlaylistStorage playlistStorage;

	public Audio62540_PlaylistManager()
	{
		// Intents are handled one at a time, in arrival order, on a single worker thread.
		super("Audio62540_PlaylistManager");
	}

	/*
	 * Get the current Playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		// Null until a load or expand succeeds or setCurrentPlaylist is called.
		return currentPlaylist;
	}

	/*
	 * Helpers for checking the stored PlaylistManager status from other classes
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws if the stored string is not
	 * a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS))
		{
			// The status is kept in SharedPreferences so other components can check it through a
			// ContextWrapper without holding this service.
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}

	/**
	 * Loads a {@link Playlist} from storage.
	 *
	 * @param filename the name of the file to load the Playlist from
	 * @param maxAgeMillisecs a zero or negative value here means no limit
	 * @return the loaded Playlist, or null
	 */
	private Playlist loadPlaylistFromStorage(String filename, long maxAgeMillisecs)
	{
		Playlist loadedPlaylist = null;
		// Kept in the field so a cancel arriving on the main thread can reach the storage that is
		// in use.
		playlistStorage = new PlaylistStorage();
		if (playlistStorage != null)
		{
			try
			{
				// Read before loading so the time spent reading the file does not count toward the
				// playlist's age.
				long systemCurrentTimeMillisecs = System.currentTimeMillis();
				// A missing file throws FileNotFoundException, and other read failures throw
				// IOException; both are caught below.
				playlistStorage.load(this, filename);
				if (!playlistStorage.isCancelled() && !playlistStorage.isInvalid())
				{
					// Example: saved at 1000 and read at 5000 gives an age of 4000 ms; a negative
					// age, meaning a saved time in the future, is treated as stale.
					long playlistAgeMillisecs = systemCurrentTimeMillisecs - playlistStorage.savedAtMillis;
					// A zero or negative maximum accepts any age.
					if (maxAgeMillisecs <= 0 || (playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs))
					{
						loadedPlaylist = playlistStorage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				if (playlistStorage.isInvalid())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// A cancelled load returns null without changing the status, so the status stays as the
		// caller set it; a file that is not a playlist is an ERROR_LOADING.
		return loadedPlaylist;
	}

	/**
	 * Saves a Playlist to storage.
	 *
	 * @param playlist the Playlist to save
	 * @param filename the filename to save the Playlist under
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		// A null or empty filename or a null playlist falls through to the error path below.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// Set again here because this is also reached after an expand, when the status is
			// EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			playlistStorage = new PlaylistStorage(playlist);
			if (null != playlistStorage)
			{
				try
				{
					playlistStorage.save(this, filename);
					// The status is set before the broadcast so receivers that call readStatus
					// already see SAVED.
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}
		// Reached both for invalid arguments and when save throws an IOException.
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			// The filename may be null here; broadcastError then leaves out that extra.
			broadcastError(filename, null);
		}
	}

	/*
	 * Broadcast an error
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the status at the time of the call, so setStatus has to run before this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// A null filename or id leaves its extra out, so receivers must allow for its absence.
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/*
	 * Set the status in an accessible way
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(PREFS_STATUS, status.name());
				// commit is synchronous, so the status is written before any broadcast that
				// follows it.
				prefsEditor.commit();
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		/*
		 * We don't cancel saving the playlist, but only loading or expanding it
		 */
		if (status != PlaylistStatus.SAVING)
		{
			// Only a storage that is still loading or saving is marked; cancelling marks it
			// through cancelReason rather than by interrupting it.
			if (playlistStorage != null && (playlistStorage.isLoading() || playlistStorage.isSaving()))
			{
				playlistStorage.cancelReason = CancelReason.CANCELLED;
			}
		}

		// A builder that has not started yet is cancelled too, not only a running one.
		if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
		{
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This method handles the various actions based on the intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Gathers the failure paths so each action sends at most one error broadcast.
		boolean error = false;

		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				/*
				 * Load the playlist with the specified filename, only if it is younger than the max age defined
				 * (but if the max age <= 0, then age is ignored)
				 */
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra given, the maximum age defaults to one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// A null or empty filename never reaches storage; it gives ERROR_LOADING and an
				// error broadcast.
				if (null != filename && !"".equals(filename))
				{
					Playlist loadedPlaylist = loadPlaylistFromStorage(filename, maxAgeMillisecs);
					// A cancel from onStartCommand may arrive during the load, so all three cancel
					// flags are checked before any result is broadcast.
					if (!cancelled && (null == playlistStorage || !playlistStorage.isCancelled()) &&
								(null == playlistBuilder || !playlistBuilder.isCancelled()))
					{
						if (loadedPlaylist != null)
						{
							/*
							 * Send a BROADCAST that the playlist was loaded from storage
							 */
							if (loadedPlaylist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only when the load succeeds and
								// was not cancelled.
								currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							/*
							 * Send a broadcast that the playlist was not loaded, and include the status reason why
							 */
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylistFromStorage left, such as STALE or
							// NOT_FOUND.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Replaces whatever status the load left, such as FRESH, so a cancelled
						// load never reads as a success.
						error = true;
						setStatus(PlaylistStatus.CANCELLED_LOADING);
					}
				}
				else
				{
					error = true;
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (error)
				{
					// The filename may be null here, in which case the error broadcast carries
					// none.
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				/*
				 * Generate the Playlist - note that we are generating into the Playlist in memory,
				 *                         we are NOT loading from cache storage
				 */
				setStatus(PlaylistStatus.EXPANDING);
				// This local hides the static field; the static field is only replaced after a
				// successful build.
				Playlist currentPlaylist = getCurrentPlaylist();
				// With no playlist in memory there is nothing to expand: ERROR_EXPANDING and an
				// error broadcast with no id.
				if (currentPlaylist != null)
				{
					// Taken before building, so the error broadcast names the playlist that was
					// asked for.
					String playlistId = currentPlaylist.getId();
					Playlist generatedPlaylist = null;
					// Missing resource ids default to 0, and getStringArray throws
					// Resources.NotFoundException for 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist then reports it as an
					// error.
					final boolean saveAfterExpanding =
						(!"".equals(saveFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// cancelled is only ever set to true, so once a cancel arrives every later
					// expand on this instance skips the build.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.getId());
					}
					else
					{
						/*
						 * Build the Playlist from the app resources and the Playlist in memory
						 */
						Resources resources = getResources();
						if (resources != null)
						{
							// Stored in the field before building, so a cancel from onStartCommand
							// can reach the builder during the build.
							playlistBuilder =
									new PlaylistBuilder(currentPlaylist.getId(), currentPlaylist.getName());
							if (playlistBuilder != null)
							{
								// All four arrays are read before the build starts; an unknown id
								// throws here.
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								generatedPlaylist = playlistBuilder.
									withTitle(currentPlaylist.getTitle()).
									withDescription(currentPlaylist.getDescription()).
									withCategory(currentPlaylist.getCategory()).
									withImageUrl(currentPlaylist.getImageUrl()).
									withTracks(files, titles, descriptions, trackTypes).
									build();
							}
						}
					}

					// Checked ahead of the result, so a cancelled build counts as cancelled even
					// when it returned a playlist.
					if (null != playlistBuilder && playlistBuilder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						error = true;
					}
					else if (generatedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (generatedPlaylist != null)
						{
							/*
							 * If the Playlist was successfully expanded, send a BROADCAST that it was expanded
							 */
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The broadcast only carries the id; receivers get the playlist itself
							// through getCurrentPlaylist.
							Audio62540_PlaylistManager.currentPlaylist = generatedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, generatedPlaylist.getId());
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
						{
							// Runs after the EXPANDED broadcast, so receivers may see the status
							// move on to SAVING or SAVED afterwards.
							savePlaylist(generatedPlaylist, saveFilename);
						}
					}
					else if (!cancelled)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						error = true;
					}
					if (error)
					{
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				/*
				 * Save the playlist with the specified filename
				 */
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This is whatever an earlier load, expand or setCurrentPlaylist left in memory.
				Playlist savePlaylist = getCurrentPlaylist();
				// A null current playlist or filename gives ERROR_SAVING and an error broadcast.
				savePlaylist(savePlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				/*
				 * Cancelling is handled in onStartCommand()
				 */
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			/*
			 * Set 'cancelled' to be true if the ACTION_CANCEL intent was received, which is allowed to 'jump over'
			 * the Intent queue and run immediately
			 */
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				/*
				 * If we are cancelling the PlaylistManager, then we should also set the playlistStorage and
				 * playlistBuilder to be cancelled as well
				 */
				cancelled = true;
				if (playlistStorage != null)
				{
					playlistStorage.cancelReason = CancelReason.CANCELLED;
				}
				if (playlistBuilder != null)
				{
					playlistBuilder.cancel();
				}

				// Stops the service once queued work is done; onDestroy then cancels the storage
				// and builder.
				stopSelf();
			}
		}
		// The cancel intent is queued here too and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
