/*
 * Runs a list screen for one audio playlist and drives a separately running AudioService: commands
 * go out as start intents, while state is read over a bound connection. The playlist is either
 * built at once from resource arrays or loaded, expanded and saved by Audio62540_PlaylistManager.
 * That manager's broadcasts install the playlist here and hand it to the service through
 * syncServicePlaylist. Player broadcasts, a ProgressTicker and a posted ProgressUpdater keep the
 * seek bar, times, title and play/pause buttons current, but only while isPlayingPlaylist() holds.
 * Shuffle and repeat choices are kept in shared preferences and pushed into both the screen's and
 * the service's playlist, and context menu actions plus a two-stage managed dialog cover
 * ringtones, sharing, caching and track info.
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
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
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
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio62540 extends SherlockListActivity implements View.OnClickListener {
	private static boolean startupFlag = true;
	
	/**
	 * Supplies the action bar label that onCreate looks up under the key "list".
	 */
	static private LabelHelper labelHelper = new LabelHelper();

	// Theme support
	int themeStyle = -1;

	// Menu support
	private MenuItem refreshItem;
	/**
	 * True while the refresh spinner has been asked for but refreshItem does not exist yet;
	 * onCreateOptionsMenu then starts it. Saved across recreation under
	 * "StartProgressWhenActionReady".
	 */
	private boolean refreshProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;

	// Track info dialog support
	AudioItem trackInfoItem;
	/**
	 * True while the track info dialog is up. onPrepareDialog fills that dialog only when this is
	 * set, onSaveInstanceState records it, and the dialog's OK and cancel listeners clear it.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	private TrackInfoTask trackInfoTask;
	/**
	 * The running info lookup, set in onPrepareDialog and cleared by its callback, by
	 * LoadCancelListener or in onDestroy. populateList reads a null value here, with trackInfoItem
	 * still set, as a lookup that has not started yet.
	 */
	TrackInfoTask pendingMediaTask;
	CacheLoadTask listTask;
	/**
	 * Texts for the track info dialog, filled by TrackInfoCallback and saved in the instance state
	 * so the dialog can be filled again after recreation without a new lookup.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog, captured in onSaveInstanceState and applied again by
	 * ScrollToBottom.
	 */
	int trackInfoScrollY;

	// Playlist support
	private boolean playlistExpandable;
	/**
	 * The playlist shown in the list. It is replaced when the playlist manager broadcasts a loaded
	 * or expanded playlist, and stays null until then for an expandable one.
	 */
	Playlist playlist;

	/**
	 * Set by onRestoreInstanceState and consumed once in onResume.
	 */
	private Parcelable listState; // List position parcel
	/**
	 * Added to a list row position to get a playlist index; with an offset of 0, row 3 is track 3.
	 */
	private int listOffset; // Used for navigating the list's contents
	/**
	 * When set, the next populateList may start playback from track 0, and populateList clears it.
	 */
	boolean refreshPending;

	// Player
	AudioService audioService;
	/**
	 * Both receivers are registered in onStart and unregistered in onStop; a non-null value means
	 * the receiver is registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Ringtone writer
	private SetRingtoneReceiver ringtoneReceiver;

	// Use of cache
	AudioCacheService cacheService;
	boolean cacheBound;
	private PlayMode playerType = PlayMode.STREAM;

	/**
	 * The last text given to setTrackTitle. It is saved as "StatusText" and compared with the
	 * no_track string to decide whether the title should be blanked.
	 */
	String statusText;
	/**
	 * One Toast reused by showToast, so repeated shuffle and repeat taps update a single message.
	 */
	private Toast toast = null;
	boolean serviceConnected = false;
	/**
	 * Set from bindService until onServiceConnected runs. This keeps onStart from binding twice,
	 * and lets onStop still unbind a connection that has not completed.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * These flags gate the ringtone, notification, alarm and share context menu entries and the
	 * share action item.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	boolean autoStartEnabled = false;
	private boolean retainingConfig;
	/**
	 * Main-thread handler used to post error toasts out of onPrepareDialog.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Looked up lazily by onCreate or updatePlayPauseButtons and then cached.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageView albumArtView;

	/*
	 * Connect to the player service in order to invoke its play(), pause(),
	 * stop(), and seek() methods.
	 */
	private ServiceConnection playerConnection = new PlayerServiceConnection(this);

	/**
	 * Puts the bound AudioCacheService into cacheService. While cacheService is null, download and
	 * delete requests from the context menu go out as intents instead.
	 */
	private ServiceConnection cacheConnection = new CacheServiceConnection(this);

	/**
	 * Each tick calls ProgressTickListener.onTick. The state broadcast handler starts the ticker
	 * on Preparing, Playing and Stopped and stops it on Paused.
	 */
	ProgressTicker progressTicker = new ProgressTicker(new ProgressTickListener(this));

	/**
	 * updateSeekBar posts this one second ahead while the player plays. Each run calls
	 * updateSeekBar again, which posts it again, so the bar refreshes once a second.
	 */
	Runnable progressUpdater = new ProgressUpdater(this);

	/**
	 * Asks Audio62540_PlaylistManager to read the stored playlist file; the result arrives later
	 * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAge is in milliseconds, for
	 * example 86,400,000 for one day.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.lanvilia.fatihseferagic.Audio62540.PlaylistManager.action.LOAD",
				null,
				Audio62540.this,
				Audio62540_PlaylistManager.class);

		// Specify where our playlist file is stored
		intent.putExtra("com.lanvilia.fatihseferagic.PlaylistManager.extra.FILENAME",
				"Audio62540_playlist.json");

		// How old can the playlist be before it needs to be refreshed?
		intent.putExtra("com.lanvilia.fatihseferagic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		// Start the playlist manager
		startService(intent);
	}

	/**
	 * Shows the current playlist, reusing the existing adapter when there is one so the list is
	 * not rebuilt, then restores the scroll spot saved by savePosition. A null listView makes the
	 * call do nothing.
	 */
	private void populateList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the last saved view
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Example: savePosition stored index 12 and top -40, so row 12 is placed 40 pixels
				// above the list's top edge, as it was before. The defaults of 0 and 0 show the
				// list from its start.
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}

			// A pending refresh is consumed once here. Playback restarts at track 0 when
			// audioService.isStopped() holds, or when audioService.isPaused() holds and the service is not yet on
			// this playlist.
			if (refreshPending && playlist != null && audioService != null) {
				// Worked out before the playback choice: a service paused on this playlist is left
				// paused, while one paused on another playlist is switched to track 0.
				boolean isFromPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()) {
					// Start playing from the beginning
					playTrack(0);
				} else if (audioService.isPaused()) {
					if (!isFromPlaylist) {
						// Not playing the new playlist yet
						playTrack(0);
					}
				}
				refreshPending = false;
			}

			// A track info lookup that waited for the expandable playlist starts now, as its
			// loading dialog is made anew. A fixed playlist is built before the dialog is restored.
			if (playlistExpandable && trackInfoItem != null && pendingMediaTask == null) {
				removeDialog(DIALOG_LOADING_INFO);
				showDialog(DIALOG_LOADING_INFO);
			}
		}
	}

	// Whether the cache service holds a local file for the given media
	private boolean isCachedFile(String uri) {
		// False when no cache service is bound or the uri is empty; otherwise the result depends
		// on whether the file at cacheService.getPath(uri) exists at that moment.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}

	// Hand the given playlist to the audio service, keeping the current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing when no service is bound or the playlist is null. When the service has no
		// playlist, newPlaylist is handed over as it stands.
		if (audioService != null && newPlaylist != null) {
			Playlist audioSvcPlaylist = audioService.getPlaylist();
			if (audioSvcPlaylist != null) {
				Playlist.sync();
				// This comparison uses the screen's current playlist field, not newPlaylist. If
				// the service holds a playlist that is neither the same as that field nor matches
				// newPlaylist, the method returns here and the service keeps its own playlist.
				if (audioSvcPlaylist.sameAs(playlist) == false) {
					if (!audioSvcPlaylist.matches(newPlaylist)) {
						return;
					}
					int index = audioSvcPlaylist.getCurrentTrackIndex();
					// The service's stored index is kept while it still points at the item the
					// service is playing. Otherwise the playing item is looked up in newPlaylist,
					// first as an item and then by uri. Example: service index -1 and the playing
					// item found at 4 makes track 4 current in newPlaylist.
					if (index == -1 || AudioItem.isSame(audioSvcPlaylist.getItem(index), audioService.getCurrentItem()) == false) {
						// Find the place to resume playback in the new playlist
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							// Try to find the item in the new playlist
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.getUri());
							}
						} else {
							index = -1;
						}
					}

					// Synchronize both playlists
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentTrack(index);
					}
				}
				// newPlaylist takes on the service's playback state before it replaces the
				// service's playlist.
				newPlaylist.setPlaybackState(audioService.getPlaybackState());
			}
			// Reached whenever the early return above is not taken, including when the service had
			// no playlist.
			audioService.setPlaylist(newPlaylist);

			// Set the resume position
			audioService.setPlayerType(0);
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the off icon. Without the indicator view, nothing changes.
	 */
	private void updateShuffleIndicator(PlaylistMode shuffle) {
		// Update shuffle indicator
		ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffle) {
			case SHUFFLE:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies the mode to both the screen's and the service's playlist, refreshes the icon, and
	 * stores the mode name under "PLAYLIST_MODE" for getShuffleMode. It shows msg only when msg is
	 * non-empty, so the null passed from the options menu shows nothing.
	 */
	private void setShuffleMode(PlaylistMode shuffle, String msg) {
		// Set shuffle mode
		Playlist svcPlaylist = null;
		if (playlist != null) {
			playlist.setPlaylistMode(shuffle);
			if (shuffle == PlaylistMode.SHUFFLE) {
				// Each switch to SHUFFLE draws a new order for the screen's playlist, even if it
				// was already shuffled.
				playlist.reshuffle();
			}
		}
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		if (svcPlaylist != null) {
			svcPlaylist.setPlaylistMode(shuffle);
			if (shuffle == PlaylistMode.SHUFFLE) {
				// We are using shuffle mode
				if (playlist != null) {
					// The service's order is drawn again only when it differs from the screen's,
					// so a service whose order already matches keeps it.
					if (!svcPlaylist.hasSameShuffleOrder(playlist)) {
						// The shuffle lists differ, so remake the shuffle list
						svcPlaylist.reshuffle();
					}
				} else {
					// Nothing to compare with, so remake the shuffle list
					svcPlaylist.reshuffle();
				}
			}
		}

		// Update shuffle indicator
		updateShuffleIndicator(shuffle);

		// Persist shuffle state
		SharedPreferences prefs = getSharedPreferences("com.lanvilia.fatihseferagic.AudioActivity", 
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit(); 
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				// commit() updates the stored value before it returns, so a getShuffleMode call
				// right after this sees the new mode.
				editor.commit();
			}
		}

		// Show toast message
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Maps OFF, ONE_TRACK and ALL_TRACKS to their icons; any other value shows the off icon.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		// Update repeat indicator
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Follows the same pattern as setShuffleMode: the service and the screen's playlist get the
	 * mode, the icon is refreshed, and the name is stored under "REPEAT_MODE".
	 */
	private void setRepeatMode(RepeatMode mode, String msg) {
		// Set repeat mode
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		// Update repeat indicator
		updateRepeatIndicator(mode);

		// Persist repeat state
		SharedPreferences prefs = getSharedPreferences("com.lanvilia.fatihseferagic.AudioActivity", 
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit(); 
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Show toast message
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Reads the stored mode, with OFF as the default when none was stored. The stored string must
	 * be a RepeatMode constant name, as setRepeatMode writes it with name(), or valueOf throws
	 * IllegalArgumentException. The playlist, service and OFF fallbacks apply only if mode is
	 * still null after that.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.lanvilia.fatihseferagic.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Uses the same lookup as getRepeatMode, but for the "PLAYLIST_MODE" key, with SEQUENTIAL as
	 * the default.
	 */
	final PlaylistMode getShuffleMode() {
		PlaylistMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.lanvilia.fatihseferagic.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Null or empty text shows nothing. The first call creates the Toast; later calls change its
	 * text and show it again.
	 */
	private void showToast(String msg) {
		// Display a short text message
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/*
	 * Show or hide play and pause buttons depending on the playback state
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The player counts as playing only when it also plays this screen's playlist, so playback
		// of another playlist shows the play button. Afterwards exactly one of play and pause is
		// visible, when both views exist.
		if (isPlaying && isPlayingPlaylist()) {
			isPlaying = true;
		} else {
			isPlaying = false;
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Makes index current in the playlist, hands the playlist to the service and starts playback
	 * there by an intent carrying the track index. The list adapter must already be set; with no
	 * bound service, nothing is started.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentTrack(index);
		}

		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null && audioService != null) {
			// Initialize the service with the selected playlist
			audioService.setPlaylist(playlist);
			audioService.setPlayerType(0);
			audioService.setStartedByUser(false);

			// Start playing the selected track
			Intent intent = new Intent(audioService.getPlayAction(), null,
					Audio62540.this, audioService.getClass());
			intent.putExtra("com.lanvilia.fatihseferagic.extra.TRACK_INDEX", index);
			startService(intent);

			// Bind the service if it is not connected yet
			trackTitleView = null;
			// Clearing trackTitleView above makes the next updateSeekBar read the title from the
			// service again. If the service is not yet connected, binding with this intent leads
			// to onServiceConnected, which calls updateSeekBar itself.
			if (!serviceConnected) {
				serviceBindRequested = true;
				bindService(intent, 
						playerConnection, 
						Context.BIND_AUTO_CREATE);
			} else {
				// Update the UI
				updateSeekBar();
			}
		}
	}

	private TextView timeTotalView;
	/**
	 * Caches the view on first use; without the view the call does nothing.
	 */
	private void setTotalTime(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	/**
	 * Builds the "listening to" text. For example, name "Song", title "T", album "A" and artist
	 * "R" give "Song (T, A, R)". When item.isRemote() holds, item.getUri() is appended after a space. With an
	 * empty name, only item.getUri() is used. A null item yields the label built around an empty
	 * string.
	 */
	private String describeItem(AudioItem item) {
		String ret = "";
		if (item != null) {
			ret = item.getTitle();
			if (ret != null && ret.length() > 0) {
				// The parts in parentheses come from getArtist(), getAlbum() and getYear(), in
				// that order, joined by ", " and skipping empty ones. Example: title "Song", an
				// empty artist, album "A" and year "Y" give "Song (A, Y)".
				String title = item.getArtist();
				String album = item.getAlbum();
				String artist = item.getYear();
				boolean hasTitle = (title != null && title.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				if (hasTitle || hasAlbum || hasArtist) {
					ret += " (";
					if (hasTitle) {
						ret += title;
						if (hasAlbum) {
							ret += ", " + album;
						}
						if (hasArtist) {
							ret += ", " + artist;
						}
					} else if (hasAlbum) {
						ret += album;
						if (hasArtist) {
							ret += ", " + artist;
						}
					} else if (hasArtist) {
						ret += artist;
					}
					ret += ")";
				}
				if (item.isRemote()) {
					if (ret.length() > 0) {
						ret += " ";
					}
					ret += item.getUri();
				}
			} else {
				ret = item.getUri();
				if (ret == null || ret.length() <= 0) {
					ret = "";
				} else {
					ret = item.getUri();
				}
			}
		}
		return getString(R.string.listening_to, ret);
	}

	@Override
	public void onClick(View view) {
		// Handle clicks from the player buttons
		if (view != null) {
			// Dispatches on the clicked view's id. Prev and next send service intents only while
			// the service plays this playlist; otherwise they just move the screen's own current
			// track.
			int id = view.getId();
			if (id == R.id.play) {
				// Initialize the service with the selected playlist
				if (audioService != null) {
					// The play button first hands over the screen's playlist, so the service plays
					// this list from its current track index, or from 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.setPlayerType(0);

					// Start playing the current track
					Intent intent = new Intent(audioService.getPlayAction(),
							null, 
							Audio62540.this,
							audioService.getClass());
					if (playlist != null) {
						intent.putExtra("com.lanvilia.fatihseferagic.extra.TRACK_INDEX", playlist.getCurrentTrackIndex());
					} else {
						intent.putExtra("com.lanvilia.fatihseferagic.extra.TRACK_INDEX", 0);
					}
					intent.putExtra("com.lanvilia.fatihseferagic.extra.PLAYER_TYPE", 0);
					startService(intent);
				}

			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), 
							null,
							Audio62540.this,
							audioService.getClass());
					startService(intent);
				}

			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), 
							null,
							Audio62540.this,
							audioService.getClass());
					startService(intent);
				}
				
			} else if (id == R.id.prev) {
				// Play the previous track in the list
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), 
							null,
							Audio62540.this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// Moves the current track without starting playback and redraws the list.
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio62540.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.next) {
				// Play the next track in the list
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), 
							null,
							Audio62540.this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio62540.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.indicator_shuffle_box) {
				// Toggles the mode: SEQUENTIAL goes to SHUFFLE, and any other mode goes back to
				// SEQUENTIAL.
				PlaylistMode shuffle = getShuffleMode();
				if (shuffle == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlaylistMode.SEQUENTIAL, 
							getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
				// with a toast naming the new mode.
				RepeatMode repeat = getRepeatMode();
				switch (repeat) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Sends the chosen track to SetRingtoneService, which broadcasts its result to
	 * SetRingtoneReceiver. External storage must be in the "mounted" state, the index must be
	 * valid and the track must not be a live stream. type must be TYPE_RINGTONE, TYPE_NOTIFICATION
	 * or TYPE_ALARM; any other value throws IllegalArgumentException in the refusal branches.
	 */
	private void setRingtone(int position, int type) {
		// Get selected track
		AudioItem item = null;
		if ("mounted".equals(Environment.getExternalStorageState()) == false) {
			String str;
			if (type == RingtoneManager.TYPE_RINGTONE) {
				str = getString(R.string.ringtone);
			} else if (type == RingtoneManager.TYPE_NOTIFICATION) {
				str = getString(R.string.notification_sound);
			} else if (type == RingtoneManager.TYPE_ALARM) {
				str = getString(R.string.alarm_sound);
			} else {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
			Toast.makeText(Audio62540.this, getString(R.string.unable_to_set_no_external_storage, str), 
					Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
			if (item != null) {
				if (item.getTrackType().isLiveStream()) {
					// A live stream cannot be set as a ringtone
					String str;
					if (type == RingtoneManager.TYPE_RINGTONE) {
						str = getString(R.string.ringtone);
					} else if (type == RingtoneManager.TYPE_NOTIFICATION) {
						str = getString(R.string.notification_sound);
					} else if (type == RingtoneManager.TYPE_ALARM) {
						str = getString(R.string.alarm_sound);
					} else {
						throw new IllegalArgumentException("Invalid type: " + type);
					}
					Toast.makeText(Audio62540.this, getString(R.string.unable_to_set_live_stream, str), 
							Toast.LENGTH_LONG).show();
				} else {
					// Notification and alarm sounds pass this check at once; a ringtone also needs
					// isTelephonyIdle() to hold.
					if (isTelephonyIdle() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(Audio62540.this, SetRingtoneService.class);
						intent.putExtra("com.lanvilia.fatihseferagic.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.lanvilia.fatihseferagic.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.lanvilia.fatihseferagic.SetRingtoneService.RINGTONE_TYPE", type);

						// Start the service
						startService(intent);
					} else {
						Toast.makeText(Audio62540.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				Toast.makeText(Audio62540.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio62540.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * False when either the service or the playlist is missing. It serves throughout as the gate
	 * for showing or changing player state from this screen.
	 */
	final boolean isPlayingPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			result = playlist.matches(audioService.getPlaylist());
		}
		return result;
	}

	// True when the device has no telephony service or has a phone radio
	private boolean isTelephonyIdle() {
		// Gates both the ringtone context entry and the ringtone branch of setRingtone.
		TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Each menu item id carries the row position set in onCreateContextMenu, and its group id
		// selects the action. An id of -1 or an unknown group goes to the superclass. Example: the
		// share entry on row 2, with listOffset 0, works on playlist item 2.
		boolean result = true;
		int position = item.getItemId();
		Intent intent;
		AudioItem mediaItem;

		if (position != -1) {
			// Item id was retained as the position in the list
			position += listOffset;
			switch (item.getGroupId()) {
			case GROUP_SET_RINGTONE:
				if (ringtoneMenuEnabled) {
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case GROUP_SET_NOTIFICATION:
				if (notificationMenuEnabled) {
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case GROUP_SET_ALARM:
				if (alarmMenuEnabled) {
					setRingtone(position, RingtoneManager.TYPE_ALARM);
				}

				break;

			case GROUP_SHARE:
				if (shareMenuEnabled) {
					if (playlist != null) {
						mediaItem = playlist.getItem(position);
						if (mediaItem != null) {
							String msg = describeItem(mediaItem);
							// Falls back to the app title when describeItem gives an empty text.
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeStyle));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
						} else {
							Toast.makeText(Audio62540.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(Audio62540.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Both start groups play the chosen track the same way a row tap does.
			case GROUP_START_IMMEDIATELY:
				playTrack(position);
				break;

			case GROUP_START_MANUALLY:
				playTrack(position);
				break;

			case GROUP_PAUSE:
				if (audioService != null && playlist != null) {
					// Pause and stop act only when the service is playing this playlist and the
					// chosen row passes playlist.isCurrentTrack(position). Any other row is silently ignored.
					if (isPlayingPlaylist() && playlist.isCurrentTrack(position)) {
						audioService.setPlayerType(0);
						audioService.setStartedByUser(false);

						// Pause the current track
						intent = new Intent(audioService.getPauseAction(), 
								null,
								Audio62540.this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;

			case GROUP_STOP:
				if (audioService != null && playlist != null) {
					if (isPlayingPlaylist() && playlist.isCurrentTrack(position)) {
						audioService.setPlayerType(0);
						audioService.setStartedByUser(false);

						// Stop the current track
						intent = new Intent(audioService.getStopAction(), 
								null,
								Audio62540.this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;

			case GROUP_REWIND:
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					// Rewinding the track now playing seeks to 0 and clears its saved progress.
					// For any other track, only the cache service's saved progress is reset, which
					// needs a bound cache service.
					if (isPlayingPlaylist() && playlist.isCurrentTrack(position)) {
						audioService.setPlayerType(0);
						audioService.setStartedByUser(false);

						// Return to beginning of track
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setProgress(playlist.getTrackUri(position), 0);
						}
						refresh = true;

					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getTrackUri(position), 0);
						refresh = true;
					}
					if (refresh) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case GROUP_DOWNLOAD_ONLY:
				if (cacheService != null && playlist != null) {
					mediaItem = playlist.getItem(position);
					// Downloads are offered only for items where isDownloadable() holds and that are not live
					// streams. Without a bound cache service, the same request goes to
					// AudioCacheService through an intent instead.
					if (mediaItem != null && mediaItem.isDownloadable() && !mediaItem.getTrackType().isLiveStream()) {
						// The third argument matches the AUTOPLAY extra used on the intent route:
						// false here, true in GROUP_PLAYBACK.
						cacheService.download(mediaItem.getUri(), false, false);
					}
				} else if (playlist != null) {
					mediaItem = playlist.getItem(position);
					if (mediaItem != null && mediaItem.isDownloadable() && !mediaItem.getTrackType().isLiveStream()) {
						intent = new Intent("com.lanvilia.fatihseferagic.AudioCache.action.DOWNLOAD", 
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.lanvilia.fatihseferagic.extra.FROM_URI", mediaItem.getUri());
						intent.putExtra("com.lanvilia.fatihseferagic.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				break;

			case GROUP_PLAYBACK:
				if (cacheService != null && playlist != null) {
					mediaItem = playlist.getItem(position);
					if (mediaItem != null && mediaItem.isDownloadable() && !mediaItem.getTrackType().isLiveStream()) {
						cacheService.download(mediaItem.getUri(), false, true);
					}
				} else if (playlist != null) {
					mediaItem = playlist.getItem(position);
					if (mediaItem != null && mediaItem.isDownloadable() && !mediaItem.getTrackType().isLiveStream()) {
						intent = new Intent("com.lanvilia.fatihseferagic.AudioCache.action.DOWNLOAD", 
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.lanvilia.fatihseferagic.extra.FROM_URI", mediaItem.getUri());
						intent.putExtra("com.lanvilia.fatihseferagic.extra.AUTOPLAY", true);
						startService(intent);
					}
				}
				break;

			case GROUP_DELETE_FROM_CACHE:
				if (cacheService != null && playlist != null) {
					mediaItem = playlist.getItem(position);
					if (mediaItem != null) {
						// Removing an item from the cache cancels its download. Unlike deletion
						// from storage, there is no intent route when the cache service is not
						// bound.
						cacheService.cancelDownload(mediaItem.getUri()); 
					}
				}
				break;

			case GROUP_DELETE_FROM_STORAGE:
				if (cacheService != null && playlist != null) {
					mediaItem = playlist.getItem(position);
					if (mediaItem != null) {
						cacheService.deleteCache(mediaItem.getUri()); 
					}
				} else if (playlist != null) {
					mediaItem = playlist.getItem(position);
					if (mediaItem != null) {
						Intent deleteIntent = new Intent("com.lanvilia.fatihseferagic.AudioCache.action.DELETE", 
								null,
								getApplicationContext(),
								AudioCacheService.class);
						deleteIntent.putExtra("com.lanvilia.fatihseferagic.extra.FROM_URI", mediaItem.getUri());
						startService(deleteIntent);
					}
				}
				break;

			case GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem selItem = playlist.getItem(position);
					if (selItem != null) {
						// Both item kinds set trackInfoItem and open the loading dialog;
						// onPrepareDialog then picks the lookup by track type.
						if (selItem.getTrackType().isLiveStream()) {
							// Display dialog showing the stream information
							trackInfoItem = selItem;
							showDialog(DIALOG_LOADING_INFO);
						} else {
							// Display dialog showing the track information
							trackInfoItem = selItem;
							showDialog(DIALOG_LOADING_INFO);
						}
					}
				}
				break;

			default:
				result = super.onContextItemSelected(item);
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		// Builds the view, wires the controls, and restores the saved dialog and refresh state. It
		// then builds, loads or waits for the playlist, depending on the playlist manager's state.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// Manually insert the music controls layout
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 lets the inflated root keep the id it has in the music_controls
			// layout.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated != null) {
				TextView trackTitle = inflated.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						trackTitle.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Ignore
					}
				}
			} else {
				stub.setVisibility(View.GONE);
			}
		}

		// Bind the buttons to the views
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Take note of the media control widgets on this screen
		ImageButton button;
		button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Set click listeners for repeating and shuffling
		View indicator;
		indicator = findViewById(R.id.indicator_shuffle_box);
		if (indicator != null) {
			indicator.setOnClickListener(this);
		}
		indicator = findViewById(R.id.indicator_repeat_box);
		if (indicator != null) {
			indicator.setOnClickListener(this);
		}

		// Set up the action bar
		if (themeStyle == -1) {
			themeStyle = ActionBarHelper.getThemeStyle(this);
		}
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, labelHelper.getLabel(this, "list"));
			ActionBarHelper.applyTheme(this, actionBar, themeStyle);
		}

		// Enable context menus in this ListView
		ListView listView = getListView();
		registerForContextMenu(listView);

		View frost = findViewById(R.id.background_frosting);
		if (frost != null) {
			frost.setBackgroundColor(0x7f333333);
		}

		boolean reloadingTrackInfo = false;
		if (savedInstanceState != null) {
			// Reload the screen
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				reloadingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Restore the refresh spinner state
			refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			// Restore whether the refresh action is shown
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

			// Set up for playlist expansion on refresh
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshPending = false;
		// Without the manager state reported by isLoadingOrExpanding(this), either a fixed
		// playlist is built from the resource arrays or a stored one is loaded for expansion.
		// Otherwise only the refresh state is set up, and the manager's broadcasts fill the list later.
		if (!Audio62540_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio62540_track_types,
					R.array.Audio62540_track_files);
			if (playlistExpandable) {
				// Set up for manual refresh
				refreshNeeded = true;

				// Try to load the playlist from storage
				loadPlaylist(showingTrackInfo || reloadingTrackInfo ?
						0 :
							DateUtils.DAY_IN_MILLIS);

			} else {
				// A fixed playlist is built here from the four resource arrays, with the stored
				// shuffle and repeat modes, and shown at once.
				playlist = new PlaylistBuilder(this)
				.setName("Audio62540/playlist_467819_454869_62540")
				.setTracks(this, 
						R.array.Audio62540_track_files, 
						R.array.Audio62540_track_titles, 
						R.array.Audio62540_track_descriptions, 
						R.array.Audio62540_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlaylistMode(getShuffleMode())
						.setRepeatMode(getRepeatMode())
						.setDetailActivityName(this.getClass().getName())
						.build();
				populateList(listView);
			}
		} else {
			// Only a fresh start works out expandability here; after recreation, the saved
			// PlaylistIsExpandable and NeedRefreshAction values are kept.
			if (savedInstanceState == null) {
				// Set up for playlist expansion on refresh
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Audio62540_track_types,
						R.array.Audio62540_track_files);
				refreshNeeded = playlistExpandable;
			}
			// The spinner is only requested here; showRefreshSpinner holds the request until the
			// options menu supplies refreshItem.
			if (Audio62540_PlaylistManager.isExpanding(this)) {
				// Start the progress spinner
				showRefreshSpinner();
			}
		}

		// The volume keys then adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityHelper.setupLayout(this, (LinearLayout)findViewById(R.id.contentLayout));

		WindowSetup.setup(this);

		// Check the rotation
		Display display =
			((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	private void showRefreshSpinner() {
		// Start the refresh spinner
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshProgress = false;
		} else {
			// No refresh item exists yet, so the request is recorded and onCreateOptionsMenu calls
			// this method again once the item exists.
			refreshProgress = true;
		}
	}

	final void savePlaylist() {
		// Start the playlist manager to save the playlist in local storage
		Intent intent = new Intent("com.lanvilia.fatihseferagic.Audio62540.PlaylistManager.action.SAVE",
				null,
				Audio62540.this,
				Audio62540_PlaylistManager.class);
		intent.putExtra("com.lanvilia.fatihseferagic.PlaylistManager.extra.FILENAME",
				"Audio62540_playlist.json");
		// The manager takes the playlist from this static slot, so the slot must be set before the
		// service is started.
		Audio62540_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Retrieve the menu from xml resource
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share provider gets its intent once, from the state at menu creation;
		// onOptionsItemSelected builds a fresh intent for the share id.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				// Set up the share history
				ShareActionProvider actionProvider =
					(ShareActionProvider)item.getActionProvider();
				if (actionProvider != null) {
					actionProvider.setShareHistoryFileName("share_history.xml");
					actionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.addOptionsMenu(inflater, menu, false);
		// refreshItem stays null when the refresh action is removed, so later spinner requests
		// only set refreshProgress.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshProgress) {
				showRefreshSpinner();
			}
		} else {
			refreshItem = null;

			// Hide the refresh button
			menu.removeItem(R.id.refresh);
		}

		// Display the menu
		return super.onCreateOptionsMenu(menu);
	}

	/*
	 * Override this method in order to adjust menu items that are already
	 * displayed
	 */
	@Override  
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu is shown, checks the submenu entries matching the stored shuffle and
		// repeat modes; an unknown repeat value checks the off entry.
		MenuItem item;
		SubMenu sub;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			sub = item.getSubMenu();
			if (sub != null) {
				int itemID;
				if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
					itemID = R.id.shuffle_mode_off;
				} else {
					itemID = R.id.shuffle_mode_on;
				}
				item = sub.findItem(itemID);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			sub = item.getSubMenu();
			if (sub != null) {
				int itemID;
				RepeatMode repeat = getRepeatMode();
				switch (repeat) {
				case OFF:
					itemID = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemID = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemID = R.id.repeat_mode_all;
					break;
				default:
					itemID = R.id.repeat_mode_off;
				}
				item = sub.findItem(itemID);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;
		// handled stays false for unmatched ids and for the shuffle entries, so those still go to
		// ActionBarHelper.handleOptionsItem and then the superclass. The repeat entries count as
		// handled only when a playlist is loaded.
		switch (item.getItemId()) {
		case R.id.stop:
			// Stop the current song
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), 
						null,
						Audio62540.this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		case R.id.refresh:
			// The scroll spot is saved first so populateList can restore it when the expanded
			// playlist arrives.
			savePosition();
			expandPlaylist();
			handled = true;
			break;

		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			break;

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

		case R.id.goto_current_track:
			Toast.makeText(Audio62540.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		default:
			break;
		}

		return handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Row positions become playlist indexes by adding listOffset; negative results are
		// ignored.
		int index = position + listOffset;
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void onBackPressed() {
		ActivityHelper.handleBackPressed(this);
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onDestroy() {
		ActivityHelper.handleDestroy(this);
		super.onDestroy();
		// Cancels a lookup still in flight and drops the item, service and image references held
		// by this instance.
		if (pendingMediaTask != null) {
			pendingMediaTask.cancel(true);
			pendingMediaTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActivityHelper.handleStart(this);

		// Style the action bar
		ActionBarHelper.updateTheme(getSupportActionBar(), themeStyle);

		// Read the player type from the preferences
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind the audio service if it is not already bound
		if (serviceConnected == false && serviceBindRequested == false) {
			// The flag is set before bindService so a second onStart before the connection
			// completes does not bind again. Each registration below is undone in onStop.
			serviceBindRequested = true;

			Intent intent = new Intent("com.lanvilia.fatihseferagic.audio.action.START",
					null,
					Audio62540.this,
					AudioService.class);
			intent.putExtra("com.lanvilia.fatihseferagic.extra.PLAYER_TYPE", 0);

			bindService(intent, 
					playerConnection, 
					Context.BIND_AUTO_CREATE);
		}

		// Listen for broadcasts from the media player
		if (audioServiceReceiver == null) {
			// AudioServiceReceiver acts on these broadcasts only while the service plays this
			// playlist.
			IntentFilter filter = new IntentFilter("com.lanvilia.fatihseferagic.broadcast.STATE_CHANGED");
			filter.addAction("com.lanvilia.fatihseferagic.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lanvilia.fatihseferagic.broadcast.POSITION_CHANGED");
			filter.addAction("com.lanvilia.fatihseferagic.broadcast.TRACK_CHANGED");
			filter.addAction("com.lanvilia.fatihseferagic.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Listen for broadcasts from the ringtone writer
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanvilia.fatihseferagic.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lanvilia.fatihseferagic.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Listen for broadcasts from the playlist manager
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanvilia.fatihseferagic.Audio62540.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lanvilia.fatihseferagic.Audio62540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lanvilia.fatihseferagic.Audio62540.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lanvilia.fatihseferagic.Audio62540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lanvilia.fatihseferagic.Audio62540.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Update the UI
		updateSeekBar();
	}

	// Save player location if the user moves away from it
	private void savePosition() {
		// Stores the first visible row and its top offset; for example, row 12 pushed 40 pixels up
		// under the edge gives top -40, and an empty list gives top 0. The playlist's playback
		// state and current index are stored too.
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				// Save the current player state
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentTrackIndex());
				}

				editor.commit();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Restore the list position
		if (listState != null) {
			// onRestoreInstanceState runs before onResume, so the saved list state is applied here
			// once and then dropped.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityHelper.handleResume(this);
	}

	@Override
	protected void onPause() {
		ActivityHelper.handlePause(this);
		super.onPause();

		// Save the representation of list location
		savePosition();
		retainingConfig = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is written out on stop unless the manager reports isSavingOrExpanding(this).
		if (playlistExpandable && !Audio62540_PlaylistManager.isSavingOrExpanding(this)) {
			// Save the playlist now
			savePlaylist();
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// Unbinding also covers a bind that has not connected yet. Both flags are reset so the
		// next onStart binds afresh.
		if (serviceConnected == true || serviceBindRequested == true) {
			unbindService(playerConnection);
			serviceConnected = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cleared so the next start looks the views up again and reads the title from the service
		// again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
		ActivityHelper.handleStop(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist, acts on the status the manager last recorded: EXPANDED
		// starts another expansion, and SAVED reloads the file with a one-day maximum age. Any
		// other status does nothing.
		if (playlistExpandable) {
			ActivityHelper.handleRestart();
			PlaylistStatus status = Audio62540_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The saved list state waits in listState until onResume applies it.
		listState = savedInstanceState.getParcelable("listState");
	}

	final void expandPlaylist() {
		// Prepare an intent to build the playlist from the source for this 
		// playlist
		Intent intent = new Intent("com.lanvilia.fatihseferagic.Audio62540.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio62540_PlaylistManager.class);
		// This playlist carries no tracks yet; the manager fills it from the resource arrays named
		// in the extras, and the result comes back through PlaylistManagerReceiver.
		Playlist playlist = new PlaylistBuilder(this)
				.setName("Audio62540/playlist_467819_454869_62540")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlaylistMode(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setDetailActivityName(this.getClass().getName())
				.build();
		if (playlist != null) {
			Audio62540_PlaylistManager.setCurrentPlaylist(playlist);

			// Resources listing the tracks by filename, title, description
			// and type
			intent.putExtra("com.lanvilia.fatihseferagic.PlaylistManager.extra.FILES_RES_ID", 
					R.array.Audio62540_track_files);
			intent.putExtra("com.lanvilia.fatihseferagic.PlaylistManager.extra.TITLES_RES_ID", 
					R.array.Audio62540_track_titles);
					intent.putExtra("com.lanvilia.fatihseferagic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
							R.array.Audio62540_track_descriptions);
					intent.putExtra("com.lanvilia.fatihseferagic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
							R.array.Audio62540_track_types);

					// Specify where to store the expanded playlist
					intent.putExtra("com.lanvilia.fatihseferagic.PlaylistManager.extra.FILENAME", 
							"Audio62540_playlist.json");

					// Write out the playlist after expanding it
					intent.putExtra("com.lanvilia.fatihseferagic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

					// Start the playlist manager
					startService(intent);

					// Show a progress spinner
					showRefreshSpinner();
		} else {
			// A failed build leaves the old playlist in place and redraws the list from it.
			Toast.makeText(Audio62540.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

			// Put up the current track list immediately
			populateList(getListView());
		}
	}

	final void hideRefreshSpinner() {
		// Stop the refresh spinner
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		refreshProgress = false;
	}

	@Override 
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Save the representation of list position
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);

		// Channel to display track info
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is up; otherwise no scroll key is
		// written, and onCreate reads the default of 0.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Save the refresh spinner state
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				refreshProgress);

		// Save whether the refresh action is shown
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);

		// Save the playlist expansion status
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save current text
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Share text is chosen in order of precedence: the now-playing text when audioService.isActive()
	 * holds, then the selected playlist item, then the app name.
	 */
	private Intent createShareIntent() {
		// Set up a share intent
		Intent intent;
		String nowPlayingMsg = "";
		if (audioService != null && audioService.isActive()) {
			// Assume the user wants to share the track that is currently playing
			String status = audioService.getNowPlayingTitle();
			if (status != null && status.length() > 0) {
				String lang = getString(R.string.no_track);
				// The no_track placeholder title is not shared as if it were a track.
				if (status.equals(lang) == false) {
					nowPlayingMsg = getString(R.string.listening_to, status);
				}
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isRemote()) {
				// Append the track's address
				if (nowPlayingMsg.length() > 0) {
					nowPlayingMsg += " ";
				}
				nowPlayingMsg += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentTrackIndex() != -1) {
			// Assume the user wants to share the selected track
			nowPlayingMsg = describeItem(playlist.getCurrentItem());
		}
		if (nowPlayingMsg.length() == 0) {
			// Assume the user wants to share the app
			String appName = ActionBarHelper.getAppTitle(this, themeStyle);
			nowPlayingMsg = getString(R.string.listening_to, appName);
		}
		intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, nowPlayingMsg);

		return intent;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Note that the configuration is changing
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	TextView timeCurrentView;
	private TextView trackTitleView;
	SeekBar seekBar;

	/**
	 * The seek bar is looked up again on every call. Its maximum is the track duration. A position
	 * or duration of -1 is shown as "0:00". The one-second refresh is scheduled only while
	 * audioService.isPlaying() holds.
	 */
	final void updateSeekBar() {
		// Initialize seek bar
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isActive()) {
					seekBar.setMax(audioService.getDuration());
					// A cleared trackTitleView, as after playTrack or onStop, makes this call read
					// the now-playing title again.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingTitle());
					}
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(FormatUtils.formatTime(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(FormatUtils.formatTime(duration));
					} else {
						setTotalTime("0:00");
					}
					// Each call posts progressUpdater again, and its run calls this method, so the
					// refresh repeats every second until playback stops or the service no longer
					// plays this playlist.
					if (audioService.isPlaying()) {
						// Update the seek bar every second
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on each call; it seeks only while this playlist is
				// playing.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// With no service, or with another playlist playing, the bar is disabled and left
				// at its last position.
				seekBar.setEnabled(false);
			}
		}
	}

	private void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	final void setTrackTitle(String text) {
		// statusText is stored even when the view is missing, so it can be saved and shown after
		// recreation.
		statusText = text;

		// Find the track title view
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Update the UI in response to the broadcast
			String action = intent.getAction();

			// Broadcasts are dropped unless the service is playing this screen's playlist.
			if (isPlayingPlaylist()) {
				if ("com.lanvilia.fatihseferagic.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.lanvilia.fatihseferagic.extra.STATE");
					intent.getIntExtra("com.lanvilia.fatihseferagic.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant, or valueOf throws.
					PlaybackState state = PlaybackState.valueOf(stateName);
					switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingTitle());
						}
						updatePlayPauseButtons(true);
						if (progressTicker != null && timeCurrentView != null) {
							progressTicker.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (progressTicker != null && timeCurrentView != null) {
							progressTicker.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (progressTicker != null) {
							progressTicker.stop();
						}
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (progressTicker != null && timeCurrentView != null) {
							progressTicker.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// A stopped player blanks the title, unless the title already shows the
						// no_track text.
						if (statusText != null) {
							String str = getString(R.string.no_track);
							if (statusText.equals(str) == false) {
								setTrackTitle("");
							}
						}
						break;

					default:
						break;
					}
					// The list is redrawn after each state change.
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.lanvilia.fatihseferagic.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.lanvilia.fatihseferagic.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(FormatUtils.formatTime(position));
					}
				} else if ("com.lanvilia.fatihseferagic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Update the title of the currently playing track
					String status = intent.getStringExtra("com.lanvilia.fatihseferagic.extra.NOW_PLAYING_TEXT");
					// Example: an empty text shows no_track. A text that arrives while the service
					// is stopped is replaced by an empty title, unless no_track is already shown.
					if (status == null || status.length() == 0) {
						status = getString(R.string.no_track);
					} else if (audioService != null) {
						if (audioService.getPlaybackState() == PlaybackState.Stopped) {
							if (statusText != null) {
								if (statusText.equals(getString(R.string.no_track)) == false) {
									status = "";
								}
							}
						}
					}
					setTrackTitle(status);
				} else if ("com.lanvilia.fatihseferagic.broadcast.TRACK_CHANGED".equals(action)) {
					// No UI change on a track change
				} else if ("com.lanvilia.fatihseferagic.broadcast.ERROR".equals(action)) {
					String msg = intent.getStringExtra("com.lanvilia.fatihseferagic.extra.ERROR_MESSAGE");
					if (msg != null) {
						setTrackTitle(msg);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lanvilia.fatihseferagic.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.lanvilia.fatihseferagic.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Update the UI in response to the broadcast
			String action = intent.getAction();
			// Installs the manager's loaded playlist. reloadService is worked out first, while the
			// field still holds the old playlist, and asks whether the service had no playlist or
			// was on that old one.
			if ("com.lanvilia.fatihseferagic.Audio62540.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Playlist retrieved successfully
				boolean reloadService = (audioService != null && 
						(audioService.getPlaylist() == null || 
						audioService.getPlaylist().matches(Audio62540.this.playlist)));

				RepeatMode repeatMode = getRepeatMode();
				PlaylistMode playlistMode = getShuffleMode();
				Playlist playlist = Audio62540_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio62540.this.playlist = playlist;
					// The stored repeat and shuffle choices override whatever the playlist file
					// carried.
					Audio62540.this.playlist.setRepeatMode(repeatMode);
					Audio62540.this.playlist.setPlaylistMode(playlistMode);
					syncServicePlaylist(Audio62540.this.playlist);

					populateList(getListView());
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is written back through the manager. The expanded branch
					// below makes no such call, and expandPlaylist sends SAVE_AFTER_EXPANDING as
					// true.
					savePlaylist();

					if (reloadService) {
						// Reactivate the audio service, with the updated playlist
						audioService.setPlaylist(Audio62540.this.playlist); 

						// Set the resume position
						audioService.setPlayerType(0); 
					}

					updateSeekBar();
					// A paused player on this playlist stops the ticker, so the time display stays
					// still.
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getPlaybackState() == PlaybackState.Paused) {
							if (progressTicker != null) {
								progressTicker.stop();
							}
						}
					}
				}
			} else if ("com.lanvilia.fatihseferagic.Audio62540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The playlist file could not be loaded.  Generate the 
				// playlist from the source specified in the resources.
				expandPlaylist();

			} else if ("com.lanvilia.fatihseferagic.Audio62540.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to update

			} else if ("com.lanvilia.fatihseferagic.Audio62540.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Playlist has been expanded.  Update the UI.
				boolean reloadService = (audioService != null && 
						(audioService.getPlaylist() == null || 
						audioService.getPlaylist().matches(Audio62540.this.playlist)));

				RepeatMode repeatMode = getRepeatMode();
				PlaylistMode playlistMode = getShuffleMode();
				Playlist playlist = Audio62540_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio62540.this.playlist = playlist;
					Audio62540.this.playlist.setRepeatMode(repeatMode);
					Audio62540.this.playlist.setPlaylistMode(playlistMode);
					syncServicePlaylist(Audio62540.this.playlist);

					populateList(getListView());
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (reloadService) {
						// Reactivate the audio service, with the updated playlist
						audioService.setPlaylist(Audio62540.this.playlist); 

						// Set the resume position
						audioService.setPlayerType(0); 
					}
				}

				// The spinner is hidden even when the manager supplied no playlist.
				hideRefreshSpinner();
			} else if ("com.lanvilia.fatihseferagic.Audio62540.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.lanvilia.fatihseferagic.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// changes the screen, by hiding the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						// Unable to expand media feed source
						hideRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Context menu group ids. onCreateContextMenu adds items under them and onContextItemSelected
	 * switches on them, so each value must stay distinct.
	 */
	final static int
	GROUP_SET_RINGTONE = 1,
	GROUP_SET_NOTIFICATION = 2,
	GROUP_SET_ALARM = 3,
	GROUP_SHARE = 4,
	GROUP_TRACK_INFO = 6,
	GROUP_PLAYBACK = 11,
	GROUP_DOWNLOAD_ONLY = 12,
	GROUP_DELETE_FROM_CACHE = 13,
	GROUP_START_IMMEDIATELY = 14,
	GROUP_START_MANUALLY = 15,
	GROUP_PAUSE = 16,
	GROUP_STOP = 17, 
	GROUP_REWIND = 18,
	GROUP_DELETE_FROM_STORAGE = 19; 

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// Each entry's item id is the visible row position, not the playlist index, and
		// onContextItemSelected adds listOffset again. Nothing is added for an index outside the
		// playlist.
		int index = acmi.position + listOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);

			// Populate the context menu
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(GROUP_TRACK_INFO, acmi.position, 0, getString(R.string.audio_context_menu_track_info));
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs isTelephonyIdle(), the same check setRingtone makes.
			if (ringtoneMenuEnabled && isTelephonyIdle()) {
				menu.add(GROUP_SET_RINGTONE, acmi.position, 0, getString(R.string.audio_context_menu_ringtone));
			}
			if (notificationMenuEnabled) {
				menu.add(GROUP_SET_NOTIFICATION, acmi.position, 0, getString(R.string.audio_context_menu_notification_sound));
			}
			if (alarmMenuEnabled) {
				menu.add(GROUP_SET_ALARM, acmi.position, 0, getString(R.string.audio_context_menu_alarm_sound));
			}
			if (shareMenuEnabled) {
				menu.add(GROUP_SHARE, acmi.position, 0, getString(R.string.audio_context_menu_share));
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs each time a managed dialog is shown. For the info dialog, it fills the inflated
		// trackInfoView from the trackInfo fields; for the loading dialog, it starts the lookup
		// whose callback later replaces that dialog.
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView;
					TextView titleView;

					titleView = trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						// An empty field hides its heading, line and text; only the title falls
						// back to text of its own, track_has_no_title.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleView.setText(trackInfoTitle);
						} else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Restore the scroll position
							ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted to run after the current pass, once the description text
								// has been set.
								scrollView.post(new ScrollToBottom(this, scrollView));
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_LOADING_INFO) {
			if (trackInfoItem != null) {
				if (trackInfoItem.getTrackType().isLiveStream()) {
					AudioItem item = trackInfoItem;
					// The live stream lookup reads the stream at the item's uri. The task is kept
					// in pendingMediaTask so LoadCancelListener and onDestroy can cancel it.
					LiveStreamCallback callback = new LiveStreamCallback(this, trackInfoItem);
					trackInfoItem = item;
					StreamInfoTask task = new StreamInfoTask(callback);
					pendingMediaTask = task;
					task.execute(item.getUri());
				} else {								
					AudioItem item = trackInfoItem;
					TrackInfoCallback callback = new TrackInfoCallback(this, trackInfoItem);
					trackInfoItem = item;
					// After a restart an expandable playlist may still be loading: an asset then
					// waits for it, and populateList() makes this dialog again once it is there.
					if (item.isAsset() && playlist != null) {
						// The media file is in the asset folder
						AssetInfoTask task = new AssetInfoTask(callback);
						pendingMediaTask = task;
						try {
							String path = item.getUri();
							String dir = playlist.getFolder();
							// Example: folder "audio" and uri "a.mp3" open the asset
							// "audio/a.mp3"; a null or empty folder uses the uri alone.
							if (dir != null && "".equals(dir) == false) {
								path = dir + "/" + path;
							}
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
							task.execute(assetFileDescriptor);
						} catch (IOException e) {
							e.printStackTrace();
							// An unreadable asset clears the lookup state and posts the error
							// toast, which also removes this loading dialog.
							pendingMediaTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new ShowIoErrorRunnable(this, item));
							}
						}
					} else if (!item.isAsset()) {
						// Items that are not assets are read by FileInfoTask straight from their
						// uri.
						FileInfoTask task = new FileInfoTask(callback);
						pendingMediaTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				// Unable to retrieve the media item
				if (handler != null) {
					// With no item there is nothing to look up, so a posted runnable dismisses the
					// dialog and shows an error.
					handler.post(new ShowNoInfoRunnable(this));
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		// Obtain handles to UI objects
		Dialog dialog;
		AlertDialog.Builder builder;
		// Called once per dialog id until removeDialog discards that dialog. Removing a dialog and
		// showing it again makes a fresh one and, for the info dialog, a fresh trackInfoView.
		switch (id) {
		case DIALOG_DISABLED_PLAYLIST:
			dialog = DialogFactory.create(this);
			break;

		case DIALOG_LOADING_INFO:
			// Prepare a dialog box for loading track information
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new LoadCancelListener(this));
			dialog = pd;
			break;

		case DIALOG_TRACK_INFO:
			// Prepare a view for displaying track information, and store it
			// in a member variable so that we can access it from
			// onPrepareDialog()
			LayoutInflater inflater = LayoutInflater.from(this);
			// trackInfoView must exist before onPrepareDialog runs for this id, and the activity
			// creates a managed dialog before it prepares it.
			trackInfoView = inflater.inflate(R.layout.audio_track_info,
					null);

			// Prepare a dialog box for displaying track information
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok,
					new InfoOkListener(this));
			builder.setOnCancelListener(new InfoCancelListener(this));
			dialog = builder.create();
			break;

		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog; 
	}

	final static int
	DIALOG_DISABLED_PLAYLIST = 0,
	DIALOG_TRACK_INFO = 2,
	DIALOG_LOADING_INFO = 3;

	/**
	 * Shows each track's title and description.
	 */
	static class PlaylistAdapter extends BaseAdapter {
		private final Context context;
		private Playlist playlist;

		PlaylistAdapter(Context context, Playlist playlist) {
			this.context = context;
			this.playlist = playlist;
		}

		/**
		 * Swaps in the playlist and tells the list to redraw; a null playlist gives a count of 0
		 * and so an empty list.
		 */
		void setPlaylist(Playlist playlist) {
			this.playlist = playlist;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return playlist != null ? playlist.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return playlist != null ? playlist.getItem(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, android.view.ViewGroup parent) {
			// Reuses a recycled row when one is given. getView reads the playlist directly, which
			// works because rows are requested only while getCount is above 0.
			View row = convertView != null ? convertView
					: LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false);
			AudioItem item = playlist.getItem(position);
			((TextView) row.findViewById(R.id.row_title)).setText(item.getTitle());
			((TextView) row.findViewById(R.id.row_detail)).setText(item.getDescription());
			return row;
		}
	}

	/**
	 * Connects the screen to the player, hands it this screen's playlist and shows its state.
	 */
	static class PlayerServiceConnection implements ServiceConnection {
		private final Audio62540 activity;

		PlayerServiceConnection(Audio62540 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder whose service is an AudioService. audioService is
			// set before the sync and the UI refresh, because both read it.
			activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
			activity.serviceConnected = true;
			activity.serviceBindRequested = false;
			activity.syncServicePlaylist(activity.playlist);
			activity.updateShuffleIndicator(activity.getShuffleMode());
			activity.updateRepeatIndicator(activity.getRepeatMode());
			activity.updateSeekBar();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing serviceConnected lets the next onStart bind again, since
			// serviceBindRequested was already cleared on connect.
			activity.audioService = null;
			activity.serviceConnected = false;
		}
	}

	/**
	 * Stores or clears the bound cache service. While it is null, onContextItemSelected falls back
	 * to intents where it has them.
	 */
	static class CacheServiceConnection implements ServiceConnection {
		private final Audio62540 activity;

		CacheServiceConnection(Audio62540 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			activity.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
			activity.cacheBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.cacheService = null;
			activity.cacheBound = false;
		}
	}

	/** Each tick shows the player's position while it plays this screen's playlist. */
	static class ProgressTickListener implements ProgressTicker.Listener {
		private final Audio62540 activity;

		ProgressTickListener(Audio62540 activity) {
			this.activity = activity;
		}

		@Override
		public void onTick() {
			// isPlayingPlaylist() is checked first, so audioService is non-null by the time
			// isPlaying() is called.
			if (activity.isPlayingPlaylist() && activity.audioService.isPlaying()) {
				int position = activity.audioService.getPosition();
				if (activity.seekBar != null)
					activity.seekBar.setProgress(position);
				activity.setCurrentTime(FormatUtils.formatTime(position));
			}
		}
	}

	/** Brings the seek bar and times up to date with the player. */
	static class ProgressUpdater implements Runnable {
		private final Audio62540 activity;

		ProgressUpdater(Audio62540 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.updateSeekBar();
		}
	}

	/** Moving the seek bar seeks the player. */
	static class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
		private final Audio62540 activity;

		SeekBarListener(Audio62540 activity) {
			this.activity = activity;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only drags by the user update the time text while the bar moves.
			if (fromUser)
				activity.setCurrentTime(FormatUtils.formatTime(progress));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The seek happens once, on release, to the bar's final position, and only while this
			// playlist is playing.
			if (activity.isPlayingPlaylist())
				activity.audioService.seekTo(seekBar.getProgress());
		}
	}

	/**
	 * Shows what the track-info task read, with the item's own title and description where the
	 * file has none.
	 */
	static class TrackInfoCallback implements TrackInfoTask.Listener {
		final Audio62540 activity;
		final AudioItem item;

		TrackInfoCallback(Audio62540 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackInfoTask.TrackInfo info) {
			// Clearing both lookup fields first marks the lookup as done, so populateList will not
			// open the loading dialog again.
			activity.pendingMediaTask = null;
			activity.trackInfoItem = null;
			// Example: an empty title read from the file falls back to the item's title; the
			// description comes from the item in every case.
			activity.trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.getTitle();
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
			activity.trackInfoShoutcast = info.shoutcast;
			activity.trackInfoDescription = item.getDescription();
			activity.trackInfoScrollY = 0;
			activity.removeDialog(DIALOG_LOADING_INFO);
			activity.showingTrackInfo = true;
			// showingTrackInfo is set before showDialog because onPrepareDialog fills the dialog
			// only while it is true.
			activity.showDialog(DIALOG_TRACK_INFO);
		}

		@Override
		public void onTrackInfoError(String message) {
			activity.pendingMediaTask = null;
			activity.trackInfoItem = null;
			// Run directly rather than posted; it removes the loading dialog and names the item's
			// title in the error toast.
			new ShowIoErrorRunnable(activity, item).run();
		}
	}

	/** A live stream's station details are shown the same way. */
	static class LiveStreamCallback extends TrackInfoCallback {
		LiveStreamCallback(Audio62540 activity, AudioItem item) {
			super(activity, item);
		}
	}

	static class InfoOkListener implements android.content.DialogInterface.OnClickListener {
		private final Audio62540 activity;

		InfoOkListener(Audio62540 activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			// Clearing the flag keeps it out of the saved state, and removeDialog discards the
			// dialog so the next lookup inflates a fresh trackInfoView.
			activity.showingTrackInfo = false;
			activity.removeDialog(DIALOG_TRACK_INFO);
		}
	}

	static class InfoCancelListener implements android.content.DialogInterface.OnCancelListener {
		private final Audio62540 activity;

		InfoCancelListener(Audio62540 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(android.content.DialogInterface dialog) {
			// Dismissing with back is handled the same as pressing OK.
			activity.showingTrackInfo = false;
			activity.removeDialog(DIALOG_TRACK_INFO);
		}
	}

	/** Cancelling the "getting track info" dialog stops the task. */
	static class LoadCancelListener implements android.content.DialogInterface.OnCancelListener {
		private final Audio62540 activity;

		LoadCancelListener(Audio62540 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(android.content.DialogInterface dialog) {
			// The task is cancelled with interruption, and trackInfoItem is cleared too, so
			// neither populateList nor a restore starts the lookup again.
			if (activity.pendingMediaTask != null) {
				activity.pendingMediaTask.cancel(true);
				activity.pendingMediaTask = null;
			}
			activity.trackInfoItem = null;
			activity.removeDialog(DIALOG_LOADING_INFO);
		}
	}

	/** Puts the track-info dialog back where it was scrolled to. */
	static class ScrollToBottom implements Runnable {
		private final Audio62540 activity;
		private final ScrollView scrollView;

		ScrollToBottom(Audio62540 activity, ScrollView scrollView) {
			this.activity = activity;
			this.scrollView = scrollView;
		}

		@Override
		public void run() {
			// Scrolls to the offset restored from the instance state, or to 0 after a fresh
			// lookup.
			scrollView.scrollTo(0, activity.trackInfoScrollY);
		}
	}

	/**
	 * Ends a failed lookup on the UI thread, either posted from onPrepareDialog or run directly by
	 * the callback.
	 */
	static class ShowIoErrorRunnable implements Runnable {
		private final Audio62540 activity;
		private final AudioItem item;

		ShowIoErrorRunnable(Audio62540 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			// Removes the loading dialog before the toast, so a failed lookup leaves no dialog up.
			activity.removeDialog(DIALOG_LOADING_INFO);
			Toast.makeText(activity, activity.getString(R.string.error_track_info, item.getTitle()),
					Toast.LENGTH_LONG).show();
		}
	}

	static class ShowNoInfoRunnable implements Runnable {
		private final Audio62540 activity;

		ShowNoInfoRunnable(Audio62540 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(DIALOG_LOADING_INFO);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}
}
