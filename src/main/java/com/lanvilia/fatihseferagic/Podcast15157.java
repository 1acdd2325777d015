/*
 * Shows one podcast's episode list and lets the user play, stream, download, rewind, delete, share
 * and inspect episodes through a bound AudioService and AudioCacheService. The playlist comes
 * either straight from resource arrays or, when it is expandable, from
 * Podcast15157_PlaylistManager. That manager is driven by intents and answers with broadcasts that
 * replace the playlist and hand it to the player. onStart binds both services and registers four
 * broadcast receivers, and onStop saves, unbinds and unregisters them; the flags serviceBound,
 * bindingInProgress, audioCacheBound and audioCacheBinding pair each bind with one unbind.
 * Commands reach the player as intents sent with startService, and the list redraws when cache or
 * player broadcasts arrive. Track details are fetched by a background task behind a progress
 * dialog and then shown in a managed dialog whose fields survive recreation through the saved
 * instance state.
 */
package com.lanvilia.fatihseferagic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.IOException;

/**
 * A list activity whose click, context-menu and options-menu handlers turn list positions into
 * playlist indices and send the matching command to the player or the cache.
 */
public class Podcast15157 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Passed to setVolumeControlStream in onCreate, so the hardware volume keys adjust the music
	 * stream while this screen is in front.
	 */
	final private static int VOLUME_STREAM = AudioManager.STREAM_MUSIC;

	/**
	 * Ids for the managed dialogs that are built in onCreateDialog and filled in onPrepareDialog.
	 * Preparing DIALOG_GETTING_TRACK_INFO starts the fetch, and DIALOG_TRACK_INFO shows its
	 * result.
	 */
	private static final int DIALOG_ERROR = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Context menu groups
	private static final int SHARE = 4;
	/**
	 * Group ids given to menu.add in onCreateContextMenu and switched on in onContextItemSelected.
	 * They must stay distinct from each other and from the literal groups 1, 2, 3 and 6 that are
	 * also handled there.
	 */
	private static final int DOWNLOAD_AND_PLAY = 11;
	private static final int DOWNLOAD = 12;
	private static final int RESCIND_DOWNLOAD = 13;
	private static final int STREAM = 14;
	private static final int CTX_MENU_ITEM_PLAY = 15;
	private static final int CTX_MENU_GROUP_PAUSE = 16;
	private static final int CTX_MENU_GROUP_STOP = 17;
	private static final int CTX_MENU_ITEM_REWIND = 18;
	private static final int CTX_MENU_GROUP_DELETE = 19;

	/**
	 * Static, so it is shared by every instance of the activity; when it is false the download
	 * entries are left out of the context menu.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * True when the resource arrays describe a playlist that the playlist manager must load or
	 * expand. It decides whether onStop saves the list and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;

	/**
	 * The episode list on screen. It is replaced whole when the playlist manager broadcasts a
	 * loaded or expanded list, and the handlers check it for null because it can be missing until
	 * then.
	 */
	Playlist playlist;
	/**
	 * Set when the service connection completes and cleared on disconnect or in onDestroy. Every
	 * use checks it for null because commands can arrive before binding finishes.
	 */
	AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Bound cache service. The adapter reads download status from it, and the context menu uses it
	 * to decide which entries to offer.
	 */
	AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * -1 means the theme has not been looked up yet; onCreate fills it once from ActionBarHelper.
	 */
	int themeStyle = -1;
	private static LabelHelper labelHelper = new LabelHelper();
	/**
	 * Read again from the preferences on every onStart.
	 */
	private PlayMode sourceType = PlayMode.STREAM;

	/**
	 * The last text put into the track title view, saved as StatusText so it can be shown again
	 * after recreation.
	 */
	private String status;
	private View trackInfoView;
	/**
	 * True while the track-info dialog is open. onPrepareDialog fills the dialog only when it is
	 * set, and the dialog's OK and cancel listeners clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog. onSaveInstanceState saves it and TrackInfoScrollRunnable
	 * applies it again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched. It is non-null only while a fetch is pending, so
	 * finding it in the saved state tells onCreate that the fetch was interrupted.
	 */
	AudioItem trackInfoItem;
	/**
	 * Whether the options menu keeps the refresh action; it is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when refresh progress is requested before the refresh menu item exists, so that
	 * onCreateOptionsMenu can show the progress once the item has been created.
	 */
	private boolean refreshPending;
	/**
	 * Added to a list position to get a playlist index in the click and context-menu handlers;
	 * with a value of 0 the two numbers are equal.
	 */
	private int playlistOffset;
	/**
	 * When true, updateListView starts playback of track 0 once both the playlist and the player
	 * are available, and then clears the flag.
	 */
	boolean startPlaybackOnLoad;

	/**
	 * Gate the ringtone, notification and alarm context-menu groups; while a gate is false,
	 * selecting that group does nothing.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Decides whether onCreateOptionsMenu keeps the share action provider or removes the share
	 * item.
	 */
	private boolean shareMenuEnabled = false;
	boolean progressUpdating = false;

	/**
	 * One toast reused by setRepeatMode, so rapid taps replace the message on screen instead of
	 * queuing new toasts.
	 */
	private Toast toast = null;
	CacheLoadTask loadTask;
	TrackInfoTask infoTask;
	
	/**
	 * List scroll state read in onRestoreInstanceState, then applied and cleared in onResume.
	 */
	private Parcelable savedListState;
	private boolean configurationChanging;

	/**
	 * audioCacheBound is set on connection and audioCacheBinding while bindService is pending;
	 * onStop unbinds when either one is true.
	 */
	boolean audioCacheBound;
	private boolean audioCacheBinding;

	/**
	 * The same pair of flags for the player. startAudioService binds only when both are false, and
	 * onStop unbinds when either is true.
	 */
	boolean serviceBound = false;
	private boolean bindingInProgress = false;

	SeekBar seekBar;
	TextView currentTimeView;
	private MenuItem refreshMenuItem;
	private ImageView albumArtView;

	/**
	 * Display rotation recorded at the end of onCreate; it stays -1 until then or when no display
	 * is returned.
	 */
	private int lastRotation = -1;

	/**
	 * Created on the main thread, so the runnables posted to it run there.
	 */
	private final Handler handler = new Handler();

    CacheListener playlistListener;

	/**
	 * Each connection object is created once per activity and reused for every bind and unbind,
	 * because unbindService must receive the same object that was bound.
	 */
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);

	private ServiceConnection audioCacheConnection = new AudioCacheConnection(this);

	/**
	 * A chain in which a cache status change ends with RefreshRunnable being run on the main
	 * thread.
	 */
	private StatusCallback statusCallback = new StatusCallback(new PodcastStatusListener(this));

	Runnable refreshRunnable = new RefreshRunnable(this);

	/**
	 * Builds the sharing text for an item: the title, then artist, album and formatted date in
	 * parentheses where present, then the URI, all wrapped in the listening_to string. For title
	 * Ep 1, artist Ann, album Live and no year, the text is Ep 1 (Ann, Live) followed by a space
	 * and the URI. With no title only the URI is used, and with a null item the wrapped text is
	 * empty.
	 */
	private String describeItem(AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.getTitle();

			if (title != null && title.length() > 0) {
				final String artist = item.getArtist();
				final String album = item.getAlbum();
				final String year = item.getYear();

				// Empty strings count as missing, so an artist of length 0 adds nothing to the
				// parentheses.
				final boolean showArtist = artist != null && artist.length() > 0;
				final boolean showAlbum = album != null && album.length() > 0;
				final boolean showYear = year != null && year.length() > 0;

				if (showArtist || showAlbum || showYear) {
					title += " (";

					if (showArtist) {
						title += artist;

						if (showAlbum)
							title += ", " + album;

						if (showYear) {
							// The year field is parsed as a date and shown abbreviated in the
							// device's locale rather than as the raw string.
							long millis = DateParser.parse(year).getTime();
							String dateText = DateUtils.formatDateTime(Podcast15157.this, millis,
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

							title += ", " + dateText;
						}
					} else if (showAlbum) {
						title += album;

						if (showYear)
							title += ", " + DateUtils.formatDateTime(Podcast15157.this,
									DateParser.parse(year).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					} else if (showYear)
						title += DateUtils.formatDateTime(Podcast15157.this,
								DateParser.parse(year).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

					title += ")";
				}

				// Separates the title text from the URI appended next.
				if (title.length() > 0)
					title += " ";

				title += item.getUri();
				text = title;
			} else {
				String desc = item.getUri();

				if (desc != null && desc.length() > 0)
					text = item.getUri();
			}
		}

		// Every return goes through the listening_to format string, including the empty case.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that position is
	 * a valid index, that the item is not a live stream and, for the ringtone type only, that the
	 * device has a phone radio. The first check that fails shows a toast and nothing else happens.
	 * When all pass, SetRingtoneService is started with the item, the playlist folder and the
	 * type. The type must be one of the three RingtoneManager constants, because ringtoneTypeName
	 * throws for any other value.
	 */
	private void setItemAsRingtone(int position, int type) {
		final String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;

			if (playlist != null) {
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);

				if (item != null) {
					if (item.getTrackType().isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						// A device that reports PHONE_TYPE_NONE cannot take a call ringtone but
						// may still take a notification or alarm sound. A missing TelephonyManager
						// is treated as able to make calls.
						boolean isCallCapable = true;
						final TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

						if(manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
							isCallCapable = false;

						if(isCallCapable == false && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							final Intent intent = new Intent(this, SetRingtoneService.class);

							intent.putExtra("com.lanvilia.fatihseferagic.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.lanvilia.fatihseferagic.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra("com.lanvilia.fatihseferagic.SetRingtoneService.RINGTONE_TYPE", type);

							startService(intent);
						}
					}
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist file, accepting a stored copy no
	 * older than maxAgeMillis. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
	 * PLAYLIST_NOT_LOADED makes the receiver call expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		final Intent intent = new Intent("com.lanvilia.fatihseferagic.Podcast15157.PlaylistManager.action.LOAD",
				null, this, Podcast15157_PlaylistManager.class);

		intent.putExtra("com.lanvilia.fatihseferagic.PlaylistManager.extra.FILENAME",
				"Podcast15157_playlist.json");
		intent.putExtra("com.lanvilia.fatihseferagic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * Creates the adapter on first use and otherwise hands it the current playlist and cache
	 * service. It then restores the scroll position saved by saveListPosition and may start
	 * playback. It is called from onCreate, from both service connections and from the playlist
	 * manager broadcasts, so either service may still be unbound when it runs.
	 */
	private void updateListView(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null)
				setListAdapter(new PodcastListAdapter(this, playlist, audioCacheService));
			else {
				final PodcastListAdapter adapter = (PodcastListAdapter) getListAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);

					// Skipped while the cache is unbound, so the adapter is not switched to a null
					// cache here; onStop clears the cache reference itself.
					if (audioCacheService != null)
						adapter.setCacheListener(audioCacheService);
				}
			}

			// listIndex and listTop come from saveListPosition. With nothing stored, the list goes
			// to the top: index 0, offset 0.
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				final int index = prefs.getInt("listIndex", 0);
				final int top = prefs.getInt("listTop", 0);

				getListView().setSelectionFromTop(index, top);
			}

			// Playback starts only if the player is stopped, or paused on a different playlist; a
			// paused session of this playlist is left alone. The flag is cleared only when both
			// the playlist and the player exist, so an early call leaves it set for the next call.
			if (startPlaybackOnLoad)
				if (playlist != null && audioService != null) {
					final boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
						playTrack(0);

					startPlaybackOnLoad = false;
				}
		}
	}

	/**
	 * Applies the mode to the player and to the playlist, stores its name under REPEAT_MODE, and
	 * shows message in the reused toast when it is non-empty. A null message, as passed by the
	 * options menu, shows nothing.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
			playlist.setRepeatMode(mode);

		final SharedPreferences prefs = getSharedPreferences("com.lanvilia.fatihseferagic.SoundBoardActivity",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so the mode is stored before the method returns.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	private TextView trackTitleView;

	/**
	 * Records the text as status and shows it. The view is looked up lazily, and playTrack and
	 * onStop drop the cached reference, which forces a fresh lookup.
	 */
	private void setTrackTitle(String title) {
		status = title;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Makes position the playlist's current track, hands the playlist to the player and sends a
	 * play intent for that index. It adds SEEK_TO when the cache holds a saved position for the
	 * item. It does nothing when the adapter has no item at position or the player is not bound.
	 * The service is started as well as bound, so playback does not depend on this activity's
	 * binding, which onStop releases.
	 */
	final void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentTrack(position);

		// The item comes from the adapter, which reads the same playlist, so position is used
		// directly as a playlist index.
		final AudioItem item = (AudioItem) getListAdapter().getItem(position);

		if (item != null) {
			if (audioService != null) {
				final AudioService service = audioService;

				service.setPlaylist(playlist);
				service.setPlayerType(2);
				service.setStartedByUser(true);

				final Intent intent = new Intent(service.getPlayAction(), null, this,
						service.getClass());

				intent.putExtra("com.lanvilia.fatihseferagic.extra.TRACK_INDEX", position);

				if (audioCacheService != null) {
					final int seekTo = audioCacheService.getProgress(item.getUri());

					// A negative progress means there is no saved position. A value of 0 or more
					// resumes there, so a rewound item plays from the start.
					if (seekTo >= 0)
						intent.putExtra("com.lanvilia.fatihseferagic.extra.SEEK_TO", seekTo);
				}

				startService(intent);

				// Forces setTrackTitle to look the view up again.
				trackTitleView = null;

				// Binding with the play intent covers the case where the connection was lost.
				// bindingInProgress stops startAudioService from binding a second time before this
				// bind completes.
				if (!serviceBound) {
					bindingInProgress = true;

					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	// Carries the service's current track over to the new playlist and hands it to the service
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing when the player is unbound or there is no new playlist.
		if (audioService != null && newPlaylist != null) {
			final Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null) {
				Playlist.sync();

				// Index reconciliation runs only when the player holds a list that is not sameAs
				// the current playlist. That list must still match the new one; otherwise the
				// method returns without handing anything over, so an unrelated session is left
				// untouched.
				if (!serviceList.sameAs(playlist)) {
					if (!serviceList.matches(newPlaylist))
						return;

					int playingInServiceIndex = serviceList.getCurrentTrackIndex();

					// The recorded index is trusted only when the item at it is the one the player
					// is actually on. Otherwise the player's current item is looked up in the new
					// list, first as an item and then by URI. For example, if the player's episode
					// was recorded at 4 and the expanded list now holds it at 5, indexOf returns 5
					// and that becomes the current track.
					if (playingInServiceIndex == -1
							|| !AudioItem.isSame(serviceList.getItem(playingInServiceIndex),
									audioService.getCurrentItem())) {
						final AudioItem currentAudioItem = audioService.getCurrentItem();

						if (currentAudioItem != null) {
							playingInServiceIndex = newPlaylist.indexOf(currentAudioItem);

							if (playingInServiceIndex == -1)
								playingInServiceIndex = newPlaylist.indexOfUri(currentAudioItem.getUri());
						} else
							playingInServiceIndex = -1;
					}

					// An item found by neither lookup leaves -1, and then the new list's current
					// track is not changed.
					if (newPlaylist.isValidIndex(playingInServiceIndex))
						newPlaylist.setCurrentTrack(playingInServiceIndex);
				}

				// The playback state is copied whenever the player has a playlist, so the context
				// menu's state checks reflect the player.
				newPlaylist.setPlaybackState(audioService.getPlaybackState());
			}

			// Also reached when the player has no playlist; in that case the new list is handed
			// over without reconciliation.
			audioService.setPlaylist(newPlaylist);
			audioService.setPlayerType(2);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Builds an empty playlist with this podcast's name and settings and publishes it through
	 * setCurrentPlaylist. It then asks the playlist manager to fill it from the four resource
	 * arrays and save the result to the JSON file. The finished list comes back as
	 * PLAYLIST_EXPANDED, which replaces playlist and hides the progress shown here. If the builder
	 * returns null, the current list is only redrawn.
	 */
	final void expandPlaylist() {
		final Intent intent = new Intent("com.lanvilia.fatihseferagic.Podcast15157.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast15157_PlaylistManager.class);

		final Playlist newPlaylist = new PlaylistBuilder(this)
				.setName("Podcast15157/podcast_playlist_467819_454869_15157")
				.setLoadMode(PlaylistLoadMode.MANUAL).setPlaylistMode(playOrder()).setRepeatMode(RepeatMode.OFF)
				.setDetailActivityName("com.lanvilia.fatihseferagic.Podcast15157_Episode").build();

		if (newPlaylist != null) {
			Podcast15157_PlaylistManager.setCurrentPlaylist(newPlaylist);

			intent.putExtra("com.lanvilia.fatihseferagic.PlaylistManager.extra.FILES_RES_ID",
					R.array.Podcast15157_track_files);
			intent.putExtra("com.lanvilia.fatihseferagic.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Podcast15157_track_titles);
			intent.putExtra("com.lanvilia.fatihseferagic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Podcast15157_track_descriptions);
			intent.putExtra("com.lanvilia.fatihseferagic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Podcast15157_track_types);
			intent.putExtra("com.lanvilia.fatihseferagic.PlaylistManager.extra.FILENAME",
					"Podcast15157_playlist.json");
			intent.putExtra("com.lanvilia.fatihseferagic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(intent);

			// Shows the spinner now or, if the menu item does not exist yet, marks it as pending.
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

			updateListView(getListView());
		}
	}

	/**
	 * The shuffle setting passed to every playlist built or loaded here.
	 */
	final PlaylistMode playOrder() {
		PlaylistMode mode = PlaylistMode.SEQUENTIAL;

		if (mode == null)
			if (playlist != null)
				mode = playlist.getPlaylistMode();
			else if (audioService != null)
				mode = audioService.getPlaylistMode();
			else
				mode = PlaylistMode.SEQUENTIAL;

		return mode;
	}

	/**
	 * True when the bound player's playlist matches this screen's, and false whenever either one
	 * is missing. It decides whether buttons and broadcasts act on the player or only on the local
	 * list.
	 */
	final boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Stores the first visible row and its pixel offset, plus the playlist's playback state and
	 * current index, so updateListView can restore the same scroll. A list with no child views
	 * saves an offset of 0.
	 */
	private void saveListPosition() {
		final int index = getListView().getFirstVisiblePosition();
		final View view = getListView().getChildAt(0);
		// getTop of the first visible child is 0 or negative when the row is partly scrolled off,
		// and setSelectionFromTop accepts that same offset back.
		final int top = view == null ? 0 : view.getTop();
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				if (playlist != null) {
					editor.putString("playerState", playlist.getPlaybackState().name());

					final int currentTrack = playlist.getCurrentTrackIndex();

					editor.putInt("currentTrack", currentTrack);
				}

				editor.commit();
			}
		}
	}

	/**
	 * Builds a plain-text ACTION_SEND intent. While the player is active, the text is its
	 * now-playing title plus the current item's URI. Otherwise the playlist's current item is
	 * described with describeItem, and if both give nothing, the app title is used.
	 */
	private Intent createShareIntent() {
		String text = "";

		if (audioService != null && audioService.isActive()) {
			final String title = audioService.getNowPlayingTitle();

			// The no_track placeholder is left out, so a share never claims the user is listening
			// to "no track".
			if (title != null && title.length() > 0
					&& !title.equals(getString(R.string.no_track)))
				text += getString(R.string.listening_to, title);

			final AudioItem item = audioService.getCurrentItem();

			if (item != null) {
				if (text.length() > 0)
					text += " ";

				text += item.getUri();
			}

		} else if (playlist != null && playlist.getCurrentTrackIndex() != -1) {
			final AudioItem item = playlist.getCurrentItem();
			text += describeItem(item);
		}

		if (text.length() == 0)
			text += getString(R.string.listening_to,
					ActionBarHelper.getAppTitle(this, themeStyle));

		final Intent intent = new Intent(Intent.ACTION_SEND);

		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);

		return intent;
	}

	/**
	 * Replaces the refresh action with an indeterminate progress view. If the menu item does not
	 * exist yet, refreshPending records the request; onCreateOptionsMenu replays it and
	 * onSaveInstanceState keeps it.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);

			refreshPending = false;
		} else
			refreshPending = true;
	}

	/**
	 * Restores the normal refresh action and drops any pending request. It can be called when
	 * nothing is showing, as onStop does.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);

		refreshPending = false;
	}

	/**
	 * Publishes the current playlist to the manager and asks it to write the JSON file; the
	 * manager answers with the PLAYLIST_SAVED broadcast.
	 */
	final void savePlaylist() {
		final Intent intent = new Intent("com.lanvilia.fatihseferagic.Podcast15157.PlaylistManager.action.SAVE",
				null, this, Podcast15157_PlaylistManager.class);

		intent.putExtra("com.lanvilia.fatihseferagic.PlaylistManager.extra.FILENAME",
				"Podcast15157_playlist.json");

		Podcast15157_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Binds to the player with the START action unless a bind is already done or pending, so
	 * repeated calls from onStart and the cache receiver bind at most once. The connection
	 * callback clears bindingInProgress.
	 */
	final void startAudioService() {
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;

			Intent intent = new Intent("com.lanvilia.fatihseferagic.audio.action.START", null, this,
					AudioService.class);

			intent.putExtra("com.lanvilia.fatihseferagic.extra.PLAYER_TYPE", 2);

			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// ActivityHelper sees the back press before the default handling finishes the activity.
		ActivityHelper.handleBackPressed(this);

		super.onBackPressed();
	}

	/**
	 * Handles the transport and mode buttons. Play, pause and stop become intents to the player
	 * and are ignored while it is unbound. Previous and next go to the player only when it holds
	 * this playlist; otherwise they move this playlist's current track and redraw the list, or
	 * show an error when there is no playlist.
	 */
	@Override
	public void onClick(View buttonView) {
		if (buttonView != null) {
			final int id = buttonView.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					final Intent intent;
					final int trackIndex;

					audioService.setPlaylist(playlist);
					audioService.setPlayerType(2);

					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play resumes from the playlist's current track; with no playlist it asks for
					// index 0.
					trackIndex = playlist != null ? playlist.getCurrentTrackIndex() : 0;

					intent.putExtra("com.lanvilia.fatihseferagic.extra.TRACK_INDEX", trackIndex);

					intent.putExtra("com.lanvilia.fatihseferagic.extra.PLAYER_TYPE", 2);

					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());

					startService(intent);
				} else if (playlist != null) {
					final BaseAdapter adapter;

					playlist.previous();

					adapter = (BaseAdapter) getListAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

					startService(intent);
				} else if (playlist != null) {
					final BaseAdapter adapter;

					playlist.next(AdvanceReason.MANUAL);

					adapter = (BaseAdapter) getListAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				final PlaylistMode oldShuffleMode = playOrder();
				final PlaylistMode newShuffleMode = oldShuffleMode == PlaylistMode.SEQUENTIAL ? PlaylistMode.SHUFFLE
						: PlaylistMode.SEQUENTIAL;
				final String message = (newShuffleMode == PlaylistMode.SHUFFLE) ? getString(R.string.audio_shuffle_is_on)
						: getString(R.string.audio_shuffle_is_off);
			} else if (id == R.id.indicator_repeat_box) {
				final RepeatMode oldRepeatMode;
				final RepeatMode newRepeatMode;
				final String message;

				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a
				// playlist the state counts as OFF, so the first tap asks for ONE_TRACK.
				oldRepeatMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;

				switch (oldRepeatMode) {
				case OFF:
					// If off, turn on repeat single
					newRepeatMode = RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);

					setRepeatMode(newRepeatMode, message);
					break;
				case ONE_TRACK:
					// If repeat single, turn on repeat all
					newRepeatMode = RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);

					setRepeatMode(newRepeatMode, message);
					break;
				case ALL_TRACKS:
					// If repeat all, turn off repeat
					newRepeatMode = RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);

					setRepeatMode(newRepeatMode, message);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id carries the list position set in onCreateContextMenu, and adding playlistOffset
	 * turns it into a playlist index; for position 3 and offset 0 the index is 3. Groups not
	 * listed below go to the superclass, as does an item id of -1.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		final int itemId = item.getItemId();

		if (itemId != -1) {
			final int index;

			// Marked as handled before the switch; only the default case replaces the value with
			// the superclass result.
			handled = true;

			index = itemId + playlistOffset;

			switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled)
					setItemAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (notificationEnabled)
					setItemAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (alarmEnabled)
					setItemAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			// Shares the chosen item's description, unlike the options-menu share, which describes
			// the player's current item.
			case SHARE:
				if (shareEnabled) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							String text = describeItem(audioItem);

							if (text.length() == 0)
								text += getString(R.string.listening_to,
										ActionBarHelper.getAppTitle(this, themeStyle));

							shareIntent = new Intent(Intent.ACTION_SEND);

							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			// Records the item and opens the progress dialog; onPrepareDialog then starts the
			// fetch for trackInfoItem.
			case 6:
				// Show info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						trackInfoItem = audioItem;

						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Download-and-play and download differ only in the autoplay flag. With the cache
			// bound the request is a direct call; otherwise an intent starts the cache service.
			// The AUTOPLAY extra later makes AudioCacheServiceReceiver play the item when
			// DOWNLOADED arrives. Live streams and items that cannot be downloaded are ignored.
			case DOWNLOAD_AND_PLAY:
				// If the file is downloadable and not downloaded, download and play it
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						// Stream or download
						if (audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(), false, true);
							} else {
								Intent intent = new Intent("com.lanvilia.fatihseferagic.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.lanvilia.fatihseferagic.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.lanvilia.fatihseferagic.extra.AUTOPLAY", true);

								startService(intent);
							}
						}
					}
				}
				break;
			case DOWNLOAD:
				// If the file is downloadable and not downloaded, download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						// Stream or download
						if (audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(), false, false);
							} else {
								Intent intent = new Intent("com.lanvilia.fatihseferagic.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.lanvilia.fatihseferagic.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.lanvilia.fatihseferagic.extra.AUTOPLAY", false);

								startService(intent);
							}
						}
					}
				}
				break;
			// Needs the bound cache; without it this choice does nothing.
			case RESCIND_DOWNLOAD:
				// Cancel the download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.getUri());
				}
				break;
			// Stream and Play both call playTrack with the same index.
			case STREAM:
				// If the file is not downloaded, stream
				playTrack(index);
				break;
			case CTX_MENU_ITEM_PLAY:
				// Play audio
				playTrack(index);
				break;
			// Pause and stop act only on the item the player is on within this playlist, so a menu
			// left open for another item does nothing.
			case CTX_MENU_GROUP_PAUSE:
				// Pause audio
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentTrack(index)) {
					audioService.setPlayerType(2);
					audioService.setStartedByUser(true);

					final Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());

					startService(intent);
				}
				break;
			case CTX_MENU_GROUP_STOP:
				// Stop audio
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentTrack(index)) {
					audioService.setPlayerType(2);
					audioService.setStartedByUser(true);

					final AudioService service = audioService;
					final Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());

					startService(intent);
				}
				break;
			// Rewinding the item the player is on seeks to 0 and resets its saved progress. For
			// any other item only the saved progress is reset, so its next playTrack passes
			// SEEK_TO 0. The list is redrawn when either change was made.
			case CTX_MENU_ITEM_REWIND:
				// Rewind audio
				if (audioService != null && playlist != null) {
					boolean needUpdate = false;

					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
						audioService.setPlayerType(2);
						audioService.setStartedByUser(true);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackUri(index), 0);
						}

						needUpdate = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getTrackUri(index), 0);

						needUpdate = true;
					}

					if (needUpdate) {
						final BaseAdapter adapter = (BaseAdapter) getListAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Removes the cached file through the bound service or, when it is unbound, by
			// starting the cache service with a DELETE intent. The DELETED broadcast then shows a
			// toast for items in this playlist.
			case CTX_MENU_GROUP_DELETE:
				// Delete audio
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						// Delete file from storage
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.getUri());
						} else {
							Intent intent = new Intent("com.lanvilia.fatihseferagic.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.lanvilia.fatihseferagic.extra.FROM_URI", audioItem.getUri());

							startService(intent);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		} else
			handled = super.onContextItemSelected(item);

		return handled;
	}

	/**
	 * Restores dialog and refresh state from savedInstanceState, then decides where the playlist
	 * comes from. If the manager is not busy, an expandable playlist is requested with
	 * loadPlaylist, and any other playlist is built straight from the resource arrays and shown.
	 * If the manager is still loading or expanding, the result will arrive by broadcast, so only
	 * the flags are set and, during expansion, the spinner is shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Playlist newPlaylist;
		boolean reloadingTrackInfo;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		if (themeStyle == -1)
			themeStyle = ActionBarHelper.getThemeStyle(this);

		ActionBar actionBar;

		if ((actionBar = getSupportActionBar()) != null) {
			ActionBarHelper.setupActionBar(actionBar, false,
					labelHelper.getLabel(this, "list"));
			ActionBarHelper.applyTheme(this, actionBar, themeStyle);
		}

		final ListView listView = getListView();
		registerForContextMenu(listView);

		final View view = findViewById(R.id.background_frosting);

		if (view != null)
			view.setBackgroundColor(0x7f333333);

		reloadingTrackInfo = false;

		if (savedInstanceState != null) {
			// These keys mirror the ones written in onSaveInstanceState; a missing key gives
			// false, null or 0.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch saved under GettingTrackInfo means the activity was recreated while
			// the progress dialog was up.
			reloadingTrackInfo |= trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			status = savedInstanceState.getString("StatusText");

			if (status != null)
				setTrackTitle(status);

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else
			reloadingTrackInfo = false;

		startPlaybackOnLoad = false;

		if (!Podcast15157_PlaylistManager.isLoadingOrExpanding(this)) {
			// An expandable playlist is loaded through the playlist manager and needs a refresh action
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast15157_track_types,
					R.array.Podcast15157_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// A max age of 0 forces a fresh load when the activity is being restored around a
				// track-info dialog. Otherwise a saved playlist up to a day old is accepted.
				final long maxAge = showingTrackInfo || reloadingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;

				loadPlaylist(maxAge);
			} else {
				newPlaylist = new PlaylistBuilder(this)
						.setName("Podcast15157/podcast_playlist_467819_454869_15157")
						.setTracks(this, R.array.Podcast15157_track_files,
								R.array.Podcast15157_track_titles,
								R.array.Podcast15157_track_descriptions,
								R.array.Podcast15157_track_types)
						.setLoadMode(PlaylistLoadMode.MANUAL).setPlaylistMode(playOrder()).setRepeatMode(RepeatMode.OFF)
						.setDetailActivityName("com.lanvilia.fatihseferagic.Podcast15157_Episode").build();

				playlist = newPlaylist;

				updateListView(listView);
			}
		} else {
			// After recreation these flags come from the saved state instead, so they are computed
			// here only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast15157_track_types,
						R.array.Podcast15157_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Only expansion shows the spinner; loading alone does not.
			if (Podcast15157_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		setVolumeControlStream(VOLUME_STREAM);

		ActivityHelper
				.setupLayout(this, (LinearLayout) findViewById(R.id.contentLayout));

		WindowSetup.setup(this);

		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		// When no display is returned, lastRotation stays -1.
		if (display != null)
			lastRotation = display.getRotation();
	}

	/**
	 * Builds the long-press menu for a row, offering only the actions that fit the item's cache
	 * and playback status. Every entry uses the row position as its item id, and
	 * onContextItemSelected turns that back into an index. Only the header and Share are added
	 * while the cache service is unbound, and nothing at all for an invalid index.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position;
		int index;

		index = position + playlistOffset;

		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);

			if (audioItem != null)
				menu.setHeaderTitle(audioItem.getTitle());
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (audioCacheService != null) {
				boolean playThisPlaylist;
				boolean canRewind;
				boolean canDelete;

				// Download, Cancel download and Stream can only be applied to network files
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocalFile()
						&& !audioCacheService.isCached(audioItem.getUri())) {
					boolean canDownloadAndPlay;
					AudioStatus audioStatus;

					if (downloadEnabled) {
						final String url = audioItem.getUri();

						// Download entries are offered only when the item is not queued,
						// downloading, downloaded or playing. Download and play is also withheld
						// while the item streams, so a STREAMING item gets Download but not
						// Download and play.
						canDownloadAndPlay = audioCacheService != null
								&& (audioStatus = audioCacheService.getStatus(url)) != AudioStatus.QUEUED
								&& audioStatus != AudioStatus.DOWNLOADING
								&& audioStatus != AudioStatus.DOWNLOADED
								&& audioStatus != AudioStatus.PLAYING;

						if (canDownloadAndPlay) {
							// Download and play
							// Don't allow download and play if the file is being streamed
							if (audioCacheService.getStatus(audioItem.getUri()) != AudioStatus.STREAMING)
								menu.add(DOWNLOAD_AND_PLAY, info.position, 0,
										R.string.audio_context_menu_download_and_play);

							// Download
							menu.add(DOWNLOAD, info.position, 0,
									R.string.audio_context_menu_download);
						}
					}

					final String downloadUrl = audioItem.getUri();
					// Cancel appears only during an active download, not while the item is queued.
					final boolean canCancelDownload = audioCacheService != null
							&& audioCacheService.getStatus(downloadUrl) == AudioStatus.DOWNLOADING;

					if (canCancelDownload)
						menu.add(RESCIND_DOWNLOAD, info.position, 0,
								R.string.audio_context_menu_cancel_download);

					final String streamUrl = audioItem.getUri();

					// Stream is offered unless the item is already streaming, downloading,
					// downloaded or playing, so a queued item can still be streamed.
					canDownloadAndPlay = audioCacheService != null
							&& (audioStatus = audioCacheService.getStatus(streamUrl)) != AudioStatus.STREAMING
							&& audioStatus != AudioStatus.DOWNLOADING
							&& audioStatus != AudioStatus.DOWNLOADED
							&& audioStatus != AudioStatus.PLAYING;

					if (canDownloadAndPlay)
						menu.add(STREAM, info.position, 0, R.string.audio_context_menu_stream);

					// This branch reads the player's state directly, whereas the local-file branch
					// below reads the playback state copied into the playlist.
					playThisPlaylist = audioService != null
							&& playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentTrack(index);

					if (playThisPlaylist && audioService.isPlaying())
						menu.add(CTX_MENU_GROUP_PAUSE, info.position, 0,
								R.string.audio_context_menu_pause);

					// Stop also appears while paused. Rewind needs a player position above 0 here;
					// for other items it needs a saved progress above 0.
					if (playThisPlaylist && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(CTX_MENU_GROUP_STOP, info.position, 0,
								R.string.audio_context_menu_stop);

						canRewind = audioService != null && audioService.getPosition() > 0;

						if (canRewind)
							menu.add(CTX_MENU_ITEM_REWIND, info.position, 0,
									R.string.audio_context_menu_rewind);
					} else if (audioCacheService.getProgress(audioItem.getUri()) > 0)
						menu.add(CTX_MENU_ITEM_REWIND, info.position, 0,
								R.string.audio_context_menu_rewind);
				} else {
					// Local, cached or non-downloadable file
					playThisPlaylist = audioService != null
							&& playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentTrack(index);
					// This is the state that syncServicePlaylist copies from the player.
					final PlaybackState state = playlist.getPlaybackState();
					final boolean isPlaying = playThisPlaylist
							&& state == PlaybackState.Playing;
					final boolean isPreparing = playThisPlaylist
							&& state == PlaybackState.Preparing;
					final boolean isStopped = playThisPlaylist
							&& state == PlaybackState.Stopped;

					// Play enabled if not currently playing
					if (!playThisPlaylist || !isPlaying)
						menu.add(CTX_MENU_ITEM_PLAY, info.position, 0,
								R.string.audio_context_menu_play);

					// Pause enabled if it's playing this playlist, or preparing
					if (playThisPlaylist && (isPlaying || isPreparing))
						menu.add(CTX_MENU_GROUP_PAUSE, info.position, 0,
								R.string.audio_context_menu_pause);

					// Stop enabled if it's playing this playlist (not if it's stopped)
					if (playThisPlaylist && !isStopped)
						menu.add(CTX_MENU_GROUP_STOP, info.position, 0,
								R.string.audio_context_menu_stop);

					// Rewind enabled if it's playing this playlist and position > 0
					// or if there is a saved position for the item
					canRewind = (playThisPlaylist && this.audioService != null && this.audioService
							.getPosition() > 0)
							|| (!playThisPlaylist && this.audioCacheService
									.getProgress(audioItem.getUri()) > 0);

					if (canRewind)
						menu.add(CTX_MENU_ITEM_REWIND, info.position, 0,
								R.string.audio_context_menu_rewind);

					// Delete is offered only for files present in the cache, so a local file that
					// was never cached cannot be deleted here.
					canDelete = audioItem != null && audioCacheService.isCached(audioItem.getUri());

					if (canDelete)
						// Delete
						menu.add(CTX_MENU_GROUP_DELETE, info.position, 0,
								R.string.audio_context_menu_delete);
				}
			}

			// Share
			if (shareEnabled)
				menu.add(SHARE, info.position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The listeners call removeDialog when they finish, so each showDialog builds a fresh dialog
	 * here. Contents are not set here but in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;

		switch (id) {
		case DIALOG_TRACK_INFO:
			// Kept in a field because onPrepareDialog and onSaveInstanceState look up its child
			// views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder infoBuilder = new AlertDialog.Builder(this);

			infoBuilder.setTitle(R.string.track_info_dialog_title);
			infoBuilder.setView(trackInfoView);
			infoBuilder.setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this));
			infoBuilder.setOnCancelListener(new TrackInfoCancelListener(this));
			dialog = infoBuilder.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new TrackInfoLoadCancelListener(this));
			dialog = progressDialog;
			break;
		case DIALOG_ERROR:
			dialog = DialogFactory.create(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Inflates the menu, sets up or removes the share provider and the refresh item, and replays a
	 * refresh spinner requested before the menu existed. refreshMenuItem is assigned only here, so
	 * showRefreshProgress and hideRefreshProgress depend on this method having run.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem actionItem = menu.findItem(R.id.share);

			if (actionItem != null) {
				ShareActionProvider actionProvider = (ShareActionProvider) actionItem
						.getActionProvider();

				if (actionProvider != null) {
					actionProvider.setShareHistoryFileName("share_history.xml");
					// The share text is computed when the menu is built; the playlist receivers
					// call invalidateOptionsMenu after a new list arrives, which rebuilds it.
					actionProvider.setShareIntent(createShareIntent());
				}
			}
		} else
			menu.removeItem(R.id.share);

		ActionBarHelper.addOptionsMenu(inflater, menu, true);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshPending)
				showRefreshProgress();
		} else {
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels a running track-info task, whose listener would otherwise touch this activity. It
	 * also drops the references to the player and the album art view so they are not held after
	 * destruction.
	 */
	@Override
	protected void onDestroy() {
		ActivityHelper.handleDestroy(this);

		super.onDestroy();

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	/**
	 * Opens the episode screen for the tapped track. The playlist is published through
	 * setCurrentPlaylist first, and CLEAR_TOP reuses an episode screen already on the stack. The
	 * launch goes through ActivityHelper with a StartActivityTask instead of a direct
	 * startActivity.
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int position,
			long id) {
		int index = position + playlistOffset;

		// A negative index opens nothing; that case can arise only from a negative offset.
		if (index >= 0) {
			final Intent intent = new Intent(this, Podcast15157_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);

			Podcast15157_PlaylistManager.setCurrentPlaylist(playlist);

			ActivityHelper.launch(this, new StartActivityTask(this, intent));
		}

		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * Items handled here return true; anything else is offered to ActionBarHelper and then to the
	 * superclass. The repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent;

				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

				startService(intent);
			}
			handled = true;
			break;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first so the expanded list can return to the same
			// place.
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
		case R.id.shuffle_mode_on: {
			final PlaylistMode mode = PlaylistMode.SHUFFLE;
			break;
		}
		case R.id.shuffle_mode_off: {
			final PlaylistMode mode = PlaylistMode.SEQUENTIAL;
			break;
		}
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// Opens the episode screen for the player's track, but only when the player holds this
		// playlist; otherwise a toast says there is no current track.
		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
				int index = playlist.getCurrentTrackIndex();

				if (isPlayingPlaylist && index != -1) {
					final Intent intent = new Intent(this, Podcast15157_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", index);

					Podcast15157_PlaylistManager.setCurrentPlaylist(playlist);

					startActivity(intent);
				} else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}

		return handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	/**
	 * The list position and playback state are saved on every pause, so they survive even if the
	 * process is killed afterwards.
	 */
	@Override
	protected void onPause() {
		ActivityHelper.handlePause(this);

		super.onPause();
		saveListPosition();
		configurationChanging = false;
	}

	/**
	 * Fills the managed dialogs each time they are shown. For the info dialog, each optional field
	 * shows its heading, divider and text when non-empty and hides all three otherwise. For the
	 * progress dialog, it starts the right background task for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			// Nothing is filled unless the listener has set showingTrackInfo, which it does before
			// calling showDialog.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = trackInfoView.findViewById(R.id.title_text);

				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);

					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);

					if (artistLine != null)
						artistLine.setVisibility(View.GONE);

					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);

					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);

					if (albumLine != null)
						albumLine.setVisibility(View.GONE);

					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);

					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);

					if (yearLine != null)
						yearLine.setVisibility(View.GONE);

					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);

					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						ScrollView scrollview = trackInfoView.findViewById(R.id.scrollview);

						// Posted to the scroll view, so the saved offset is applied after the
						// dialog's text has been laid out.
						if (scrollview != null)
							scrollview.post(new TrackInfoScrollRunnable(this, scrollview));
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);

					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// Without an item to fetch, a posted runnable removes the dialog and shows an error
			// toast.
			if (trackInfoItem != null) {
				final AudioItem item = trackInfoItem;

				// Live streams go to StreamInfoTask with the stream URI, assets go to
				// AssetInfoTask with an opened file descriptor, and other files go to FileInfoTask
				// with their URI. Each task reports back through the listener made for the item.
				if (item.getTrackType().isLiveStream()) {
					StreamInfoTask task;

					trackInfoItem = item;

					final StreamInfoListener listener = new StreamInfoListener(this, item);

					task = new StreamInfoTask(listener);
					infoTask = task;

					task.execute(item.getUri());
				} else {
					trackInfoItem = item;

					final TrackInfoListener listener = new TrackInfoListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask task;

						task = new AssetInfoTask(listener);
						infoTask = task;

						try {
							String path = item.getUri();
							final String directory = playlist.getFolder();

							// An asset path is relative to the playlist's folder when there is
							// one: folder audio and URI ep1.mp3 give audio/ep1.mp3.
							if (directory != null && !"".equals(directory))
								path = directory + "/" + path;

							final AssetFileDescriptor fd = getAssets().openFd(path);

							task.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();

							infoTask = null;
							trackInfoItem = null;

							if (handler != null)
								handler.post(new TrackInfoErrorRunnable(this, item));
						}
					} else {
						FileInfoTask task;

						task = new FileInfoTask(listener);
						infoTask = task;

						task.execute(item.getUri());
					}
				}
			} else if (handler != null)
				handler.post(new MissingTrackInfoRunnable(this));
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the go-to-current-track item only when the player holds this playlist and has a
	 * current index other than -1, the same check made when the item is chosen.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean handled = false;
		MenuItem item;

		item = menu.findItem(R.id.goto_current_track);

		if (item != null) {
			final boolean visible;

			if (playlist != null && audioService != null) {
				final boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
				final int index = playlist.getCurrentTrackIndex();

				visible = isPlayingPlaylist && index != -1;
			} else
				visible = false;

			item.setVisible(visible);
		}

		return handled || super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For an expandable playlist, reads the manager's last status. An expanded list is expanded
	 * again, and a saved one is reloaded if it is less than a day old; any other status leaves the
	 * list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			ActivityHelper.handleRestart();

			final PlaylistStatus status = Podcast15157_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	/**
	 * Only keeps the list state here; onResume applies it after the adapter has been set up in
	 * onCreate.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		savedListState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (savedListState != null) {
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}

		ActivityHelper.handleResume(this);
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * flag again.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		configurationChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Writes the list scroll state, the pending fetch item, the info dialog's fields and scroll
	 * offset, the refresh flags and the status text under the keys that onCreate reads back. The
	 * scroll offset is read from the live view only while the info dialog is showing; otherwise
	 * the last stored value is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Also kept in the field, so the next onResume of this instance applies it again.
		savedListState = getListView().onSaveInstanceState();

		outState.putParcelable("listState", savedListState);

		// Written only while a fetch is pending, which is what onCreate uses to detect an
		// interrupted fetch.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();

				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", status);
	}

	/**
	 * Refreshes the theme and play mode, binds the player and the cache, and registers the four
	 * receivers. Each bind and registration is guarded by its flag or null field, so a repeated
	 * onStart does not double them, and onStop undoes each one.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityHelper.handleStart(this);

		ActionBarHelper.updateTheme(getSupportActionBar(), themeStyle);

		sourceType = PodcastPreferences.getDefaultPlayMode(this);

		startAudioService();

		// audioCacheBinding is set before bindService, so a second onStart before the connection
		// arrives does not bind again.
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;

			bindService(new Intent("com.lanvilia.fatihseferagic.AudioCache.action.START", null, this,
					AudioCacheService.class), audioCacheConnection, BIND_AUTO_CREATE);
		}

		// Cache broadcasts: status changes, finished or already cached downloads, deletions, cache
		// loads, cancellations and errors, all handled by AudioCacheServiceReceiver.
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lanvilia.fatihseferagic.AudioCache.broadcast.DOWNLOADED");

			filter.addAction("com.lanvilia.fatihseferagic.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.lanvilia.fatihseferagic.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.lanvilia.fatihseferagic.AudioCache.broadcast.DELETED");
			filter.addAction("com.lanvilia.fatihseferagic.AudioCache.broadcast.LOADED");
			filter.addAction("com.lanvilia.fatihseferagic.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.lanvilia.fatihseferagic.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();

			if (audioCacheReceiver != null)
				registerReceiver(audioCacheReceiver, filter);
		}

		// Player broadcasts; AudioServiceReceiver acts on them only while the player holds this
		// playlist.
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.lanvilia.fatihseferagic.broadcast.STATE_CHANGED");

			filter.addAction("com.lanvilia.fatihseferagic.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lanvilia.fatihseferagic.broadcast.POSITION_CHANGED");
			filter.addAction("com.lanvilia.fatihseferagic.broadcast.TRACK_CHANGED");
			filter.addAction("com.lanvilia.fatihseferagic.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lanvilia.fatihseferagic.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.lanvilia.fatihseferagic.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		// Playlist manager results; PLAYLIST_LOADED and PLAYLIST_EXPANDED replace the playlist.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lanvilia.fatihseferagic.Podcast15157.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.lanvilia.fatihseferagic.Podcast15157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lanvilia.fatihseferagic.Podcast15157.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lanvilia.fatihseferagic.Podcast15157.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lanvilia.fatihseferagic.Podcast15157.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
	 * the cache load task. It then releases both bindings and all four receivers and clears the
	 * cached views and the spinner. The adapter's cache reference is cleared before the cache is
	 * unbound, so the adapter stops asking that service for status.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Podcast15157_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		// bindingInProgress counts too, because bindService has already been called and must be
		// paired with unbindService.
		if (serviceBound || bindingInProgress) {
			unbindService(audioServiceConnection);

			serviceBound = false;
			bindingInProgress = false;
		}

		PodcastListAdapter adapter;

		if ((adapter = (PodcastListAdapter) getListAdapter()) != null)
			adapter.setCacheListener(null);

		if (audioCacheBound || audioCacheBinding) {
			unbindService(audioCacheConnection);

			audioCacheBound = false;
			audioCacheBinding = false;
		}

		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These views are looked up again when they are next needed.
		trackTitleView = null;

		seekBar = null;

		hideRefreshProgress();

		ActivityHelper.handleStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Handles the playlist manager's answers. A loaded list is adopted, synced with the player,
	 * shown and saved, and a failed load falls back to expanding. An expanded list is adopted the
	 * same way without the save and ends the spinner, and an ERROR with status ERROR_EXPANDING
	 * also ends it.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.lanvilia.fatihseferagic.Podcast15157.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before playlist is replaced, so it compares the player with the old
				// list; a player with no playlist counts as playing it.
				final boolean isPlayingThisPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(
                playlist));
				final Playlist newPlaylist;

				final RepeatMode repeatMode = RepeatMode.OFF;

				final PlaylistMode shuffleMode = playOrder();

				newPlaylist = Podcast15157_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;

					// The new list always starts with repeat off and the current shuffle setting.
					playlist.setRepeatMode(repeatMode);
					playlist.setPlaylistMode(shuffleMode);

					// Syncing comes before the redraw, so the current track and state shown
					// already match the player.
					syncServicePlaylist(playlist);

					final ListView listView = getListView();

					updateListView(listView);

					savePlaylist();

					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.setPlayerType(2);
					}

					// Rebuilds the options menu so the share text and the go-to-current-track item
					// reflect the new list.
					invalidateOptionsMenu();
				}
			} else if ("com.lanvilia.fatihseferagic.Podcast15157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
				expandPlaylist();
			else if ("com.lanvilia.fatihseferagic.Podcast15157.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				final boolean isPlayingThisPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(
                playlist));
				final Playlist newPlaylist;

				final RepeatMode repeatMode = RepeatMode.OFF;

				final PlaylistMode shuffleMode = playOrder();

				newPlaylist = Podcast15157_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.setRepeatMode(repeatMode);
					playlist.setPlaylistMode(shuffleMode);

					syncServicePlaylist(playlist);

					final ListView listView = getListView();

					updateListView(listView);

					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.setPlayerType(2);
					}

					invalidateOptionsMenu();
				}

				hideRefreshProgress();
			} else if ("com.lanvilia.fatihseferagic.Podcast15157.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.lanvilia.fatihseferagic.Podcast15157.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The status extra names a PlaylistStatus constant.
				String text = intent.getStringExtra("com.lanvilia.fatihseferagic.PlaylistManager.extra.STATUS");

				if (text != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					final PlaylistStatus status = PlaylistStatus.valueOf(text);

					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.lanvilia.fatihseferagic.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.lanvilia.fatihseferagic.SetRingtoneService.ERROR".equals(action))
				;
		}
	}

	/**
	 * Handles cache broadcasts: it redraws rows on status changes, plays a finished autoplay
	 * download, reports deletions of this playlist's files, starts the cache load task when this
	 * podcast's cache file is loaded, and shows error messages.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.lanvilia.fatihseferagic.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Any status change redraws every row, because the adapter reads statuses on each
				// getView.
				final BaseAdapter adapter = (BaseAdapter) getListAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.lanvilia.fatihseferagic.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.lanvilia.fatihseferagic.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent
						.getStringExtra("com.lanvilia.fatihseferagic.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					int index;

					// The URI must be in this playlist; downloads that belong to other playlists
					// are ignored.
					index = playlist != null ? playlist.indexOfUri(fromUri) : -1;

					// Only downloads requested with AUTOPLAY true, which Download and play sends,
					// start playback.
					if (index != -1 && intent.getBooleanExtra("com.lanvilia.fatihseferagic.extra.AUTOPLAY", false)) {
						if (audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.setPlayerType(2);
							audioService.setStartedByUser(true);
						}

						final Intent audioIntent = new Intent("com.lanvilia.fatihseferagic.audio.action.PLAY",
								null, Podcast15157.this, AudioService.class);

						audioIntent.putExtra("com.lanvilia.fatihseferagic.extra.TRACK_INDEX", index);

						audioIntent.putExtra("com.lanvilia.fatihseferagic.extra.PLAYER_TYPE", 2);

						// The play intent is sent even while the player is unbound; starting the
						// service creates it, and startAudioService then binds to it.
						startService(audioIntent);

						// Connect to the audio service if it hasn't happened yet
						startAudioService();
					}
				}
			} else if ("com.lanvilia.fatihseferagic.AudioCache.broadcast.DELETED".equals(action)) {
				final String path = intent.getStringExtra("com.lanvilia.fatihseferagic.extra.FROM_URI");

				if (path != null && path.length() > 0 && playlist != null && playlist.indexOfUri(path) != -1)
					Toast.makeText(Podcast15157.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
							.show();
			} else if ("com.lanvilia.fatihseferagic.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent
						.getStringExtra("com.lanvilia.fatihseferagic.extra.FILENAME");

				// Only this podcast's cache file triggers the load task; the same broadcast for
				// another cache file is ignored.
				if (filename != null
						&& filename.equals("Podcast15157_cache.dat")) {
					loadTask = new CacheLoadTask(Podcast15157.this);

					if (loadTask != null)
						loadTask.execute(new Void[0]);

					BaseAdapter adapter = (BaseAdapter) getListAdapter();

					if (adapter != null)
						// Update statuses
						adapter.notifyDataSetChanged();
				}
			} else if ("com.lanvilia.fatihseferagic.AudioCache.broadcast.CANCELLED".equals(action))
				;
			else if ("com.lanvilia.fatihseferagic.AudioCache.broadcast.ERROR".equals(action)) {
				// The cache service's error message is shown as given; an empty or missing message
				// shows nothing.
				final String message = intent
						.getStringExtra("com.lanvilia.fatihseferagic.extra.ERROR_MESSAGE");

				if (message != null && message.length() > 0)
					Toast.makeText(Podcast15157.this, message, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Acts on player broadcasts only while the player holds this playlist: state changes redraw
	 * the rows, position changes move the seek bar and the time label, and errors replace the
	 * title text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (isPlayingThisPlaylist()) {
				if ("com.lanvilia.fatihseferagic.broadcast.STATE_CHANGED".equals(action)) {
					final BaseAdapter adapter;

					adapter = (BaseAdapter) getListAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.lanvilia.fatihseferagic.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// SEEK_POSITION defaults to 0 when absent, and the same value drives both
						// the bar and the formatted time.
						final int seekPosition = intent.getIntExtra(
								"com.lanvilia.fatihseferagic.extra.SEEK_POSITION", 0);

						seekBar.setProgress(seekPosition);

						final String timeText = FormatUtils.formatTime(seekPosition);

						// Looked up lazily and kept for later broadcasts.
						if (currentTimeView == null)
							currentTimeView = (TextView) findViewById(R.id.time_current);

						if (currentTimeView != null)
							currentTimeView.setText(timeText);
					}
				} else if ("com.lanvilia.fatihseferagic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
					;
				else if ("com.lanvilia.fatihseferagic.broadcast.TRACK_CHANGED".equals(action))
					;
				else if ("com.lanvilia.fatihseferagic.broadcast.ERROR".equals(action)) {
					final String message = intent
							.getStringExtra("com.lanvilia.fatihseferagic.extra.ERROR_MESSAGE");

					if (message != null)
						setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Connects the screen to the player, and hands the player this screen's playlist.
	 */
	static class AudioServiceConnection implements ServiceConnection {
		private final Podcast15157 activity;

		AudioServiceConnection(Podcast15157 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to ServiceBinder, so the player must hand out one.
			activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
			activity.serviceBound = true;
			activity.bindingInProgress = false;
			// The playlist is synced before the list and menu are refreshed, so both reflect the
			// player's track.
			activity.syncServicePlaylist(activity.playlist);
			activity.updateListView(activity.getListView());
			activity.invalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only drops the reference; the binding itself stays until onStop unbinds.
			activity.audioService = null;
			activity.serviceBound = false;
		}
	}

	/**
	 * Connects the screen to the download cache, and switches the cache to this podcast's file.
	 */
	static class AudioCacheConnection implements ServiceConnection {
		private final Podcast15157 activity;

		AudioCacheConnection(Podcast15157 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
			activity.audioCacheBound = true;
			activity.audioCacheBinding = false;
			// The cache is switched before the list is refreshed, so the rows read their statuses
			// from this podcast's file.
			activity.audioCacheService.switchCache("Podcast15157_cache.dat");
			activity.updateListView(activity.getListView());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.audioCacheService = null;
			activity.audioCacheBound = false;
		}
	}

	/**
	 * Shows each episode's title and its download status from the cache.
	 */
	static class PodcastListAdapter extends BaseAdapter {
		private final Context context;
		private Playlist playlist;
		private CacheStore cache;

		PodcastListAdapter(Context context, Playlist playlist, CacheStore cache) {
			this.context = context;
			this.playlist = playlist;
			this.cache = cache;
		}

		/**
		 * Each setter redraws the list at once.
		 */
		void setPlaylist(Playlist playlist) {
			this.playlist = playlist;
			notifyDataSetChanged();
		}

		void setCacheListener(CacheStore cache) {
			this.cache = cache;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// With no playlist the list shows no rows.
			return playlist != null ? playlist.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return playlist != null ? playlist.getItem(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, android.view.ViewGroup parent) {
			// Reuses convertView when one is given and otherwise inflates a new row. The detail
			// line then shows the cache's status label for the item's URI, or nothing while no
			// cache is set.
			View row = convertView != null ? convertView
					: LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false);
			AudioItem item = playlist.getItem(position);
			((TextView) row.findViewById(R.id.row_title)).setText(item.getTitle());
			((TextView) row.findViewById(R.id.row_detail))
					.setText(cache != null ? cache.getStatus(item.getUri()).getLabel(context) : "");
			return row;
		}
	}

	/** Opens a screen: ActivityHelper runs it once any ad is done. */
	static class StartActivityTask implements Runnable {
		private final Podcast15157 activity;
		private final Intent intent;

		StartActivityTask(Podcast15157 activity, Intent intent) {
			this.activity = activity;
			this.intent = intent;
		}

		@Override
		public void run() {
			activity.startActivity(intent);
		}
	}

	/** A cache listener that passes each status change on. */
	static class StatusCallback implements CacheListener {
		private final CacheListener listener;

		StatusCallback(CacheListener listener) {
			this.listener = listener;
		}

		@Override
		public void onStatusChanged(String fromUri, AudioStatus status) {
			listener.onStatusChanged(fromUri, status);
		}
	}

	/** Redraws the list on the main thread when an episode's status changes. */
	static class PodcastStatusListener implements CacheListener {
		private final Podcast15157 activity;

		PodcastStatusListener(Podcast15157 activity) {
			this.activity = activity;
		}

		@Override
		public void onStatusChanged(String fromUri, AudioStatus status) {
			// runOnUiThread runs the shared refreshRunnable directly when already on the main
			// thread and posts it otherwise.
			activity.runOnUiThread(activity.refreshRunnable);
		}
	}

	/** Redraws the list. */
	static class RefreshRunnable implements Runnable {
		private final Podcast15157 activity;

		RefreshRunnable(Podcast15157 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Shows what the track-info task read, with the item's own title and description where the
	 * file has none.
	 */
	static class TrackInfoListener implements TrackInfoTask.Listener {
		final Podcast15157 activity;
		final AudioItem item;

		TrackInfoListener(Podcast15157 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackInfoTask.TrackInfo info) {
			// Pending state is cleared first so a later save does not restart the fetch.
			activity.infoTask = null;
			activity.trackInfoItem = null;
			// A null or empty title from the file falls back to the item's title, while the
			// description always comes from the item.
			activity.trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.getTitle();
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
			activity.trackInfoShoutcast = info.shoutcast;
			activity.trackInfoDescription = item.getDescription();
			activity.trackInfoScrollY = 0;
			// The progress dialog is removed and showingTrackInfo is set before showDialog,
			// because onPrepareDialog fills the info dialog only when the flag is true.
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			activity.showingTrackInfo = true;
			activity.showDialog(DIALOG_TRACK_INFO);
		}

		@Override
		public void onTrackInfoError(String message) {
			// Failure clears the same pending state as success and then shows the error
			// immediately.
			activity.infoTask = null;
			activity.trackInfoItem = null;
			new TrackInfoErrorRunnable(activity, item).run();
		}
	}

	/** A live stream's station details are shown the same way. */
	static class StreamInfoListener extends TrackInfoListener {
		StreamInfoListener(Podcast15157 activity, AudioItem item) {
			super(activity, item);
		}
	}

	/**
	 * OK and cancel both clear showingTrackInfo and remove the dialog, so it is neither filled
	 * again nor brought back after recreation.
	 */
	static class TrackInfoOkListener implements android.content.DialogInterface.OnClickListener {
		private final Podcast15157 activity;

		TrackInfoOkListener(Podcast15157 activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			activity.showingTrackInfo = false;
			activity.removeDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Cancelling with the back key has the same effect as pressing OK.
	 */
	static class TrackInfoCancelListener implements android.content.DialogInterface.OnCancelListener {
		private final Podcast15157 activity;

		TrackInfoCancelListener(Podcast15157 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(android.content.DialogInterface dialog) {
			activity.showingTrackInfo = false;
			activity.removeDialog(DIALOG_TRACK_INFO);
		}
	}

	/** Cancelling the "getting track info" dialog stops the task. */
	static class TrackInfoLoadCancelListener implements android.content.DialogInterface.OnCancelListener {
		private final Podcast15157 activity;

		TrackInfoLoadCancelListener(Podcast15157 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(android.content.DialogInterface dialog) {
			if (activity.infoTask != null) {
				activity.infoTask.cancel(true);
				activity.infoTask = null;
			}
			// Clearing the item keeps onSaveInstanceState from storing it, so recreation does not
			// restart the fetch.
			activity.trackInfoItem = null;
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
		}
	}

	/** Puts the track-info dialog back where it was scrolled to. */
	static class TrackInfoScrollRunnable implements Runnable {
		private final Podcast15157 activity;
		private final ScrollView scrollView;

		TrackInfoScrollRunnable(Podcast15157 activity, ScrollView scrollView) {
			this.activity = activity;
			this.scrollView = scrollView;
		}

		@Override
		public void run() {
			// trackInfoScrollY is read when the runnable runs, so a value restored in onCreate is
			// the one applied.
			scrollView.scrollTo(0, activity.trackInfoScrollY);
		}
	}

	/**
	 * Removes the progress dialog and shows a toast naming the item. The listener runs it
	 * directly, and the asset path posts it.
	 */
	static class TrackInfoErrorRunnable implements Runnable {
		private final Podcast15157 activity;
		private final AudioItem item;

		TrackInfoErrorRunnable(Podcast15157 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(activity, activity.getString(R.string.error_track_info, item.getTitle()),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Used when the progress dialog is prepared without an item to fetch.
	 */
	static class MissingTrackInfoRunnable implements Runnable {
		private final Podcast15157 activity;

		MissingTrackInfoRunnable(Podcast15157 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}
}
