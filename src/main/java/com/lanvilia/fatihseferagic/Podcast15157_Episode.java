/*
 * Shows one episode of a playlist and controls its playback and download. onStart takes the
 * current playlist, binds the audio and cache services, and registers the three broadcast
 * receivers. onStop saves the cache file, undoes the bindings and registrations, and nulls both
 * service references, so each method checks for them. playTrack fills the views for currentTrack
 * and seeds the status and saved position; startPlayback picks between playing, streaming and
 * downloading. The receivers, connections, listeners and ticker call back through package-private
 * fields and static bridge methods.
 */
package com.lanvilia.fatihseferagic;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast15157_Episode extends SherlockActivity
{
  /**
   * These are static and shared by every instance. downloadsEnabled gates the download entries in
   * both the context menu and the options menu.
   */
  private static boolean downloadsEnabled = true;
  private static LabelHelper labelHelper = new LabelHelper();

  private boolean shareEnabled = false;
  private MenuItem gotoTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  /**
   * Each flag is set when bindService is called and cleared in onStop. This stops onStart and
   * startAudioService from binding a second time before onServiceConnected sets the matching bound
   * flag.
   */
  private boolean audioServiceBindRequested;
  private boolean cacheBindRequested;
  private Podcast15157_Episode$AudioServiceReceiver audioServiceReceiver;
  private Podcast15157_Episode$FileDownloaderReceiver fileDownloaderReceiver;
  private Podcast15157_Episode$AudioCacheServiceReceiver audioCacheReceiver;
  /**
   * The service connections set these flags, and onStop clears them together with the service
   * fields.
   */
  boolean audioServiceBound;
  boolean cacheServiceBound;
  /**
   * This is true while the user drags the seek bar. The ticker and ProgressUpdater skip their
   * updates meanwhile, so they do not move the thumb under the finger.
   */
  boolean userSeeking;
  AudioService audioService;
  AudioCacheService audioCache;
  private ServiceConnection audioServiceConnection;
  private ServiceConnection audioCacheConnection;
  /**
   * The handler is created on the thread that constructs the activity. The cache receiver uses it
   * to reset the status line after a delay.
   */
  final Handler handler;
  Runnable progressRunnable;
  private ProgressTicker progressTimer;
  /**
   * Holds the position of this screen in the configured activity list, resolved once in onCreate.
   * A value of -1 means no match was found, and the app name becomes the title.
   */
  int activityIndex = -1;
  /**
   * Index into the playlist of the episode being shown, where -1 means none. It is saved in
   * onSaveInstanceState under the "Track" key.
   */
  int currentTrack = -1;
  TextView currentTimeText;
  private TextView totalTimeText;
  private TextView statusText;
  SeekBar seekBar;
  private ImageView frostingView;
  ProgressBar downloadProgress;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;
  private PlayClickListener playClickListener;
  private PauseClickListener pauseClickListener;
  /**
   * This is the mode used by the play button. onStart replaces it with the user's preferred
   * default.
   */
  PlayMode playMode = PlayMode.STREAM;
  Playlist playlist;

  /**
   * All listeners and connections are built once, so the same objects are bound, unbound,
   * registered and attached on every pass through onStart and onStop.
   */
  public Podcast15157_Episode()
  {
    this.handler = new Handler();
    this.playClickListener = new PlayClickListener(this);
    this.pauseClickListener = new PauseClickListener(this);
    this.audioServiceConnection = new AudioServiceConnection(this);
    this.audioCacheConnection = new AudioCacheConnection(this);
    this.progressTimer = new ProgressTicker(new ProgressTimerListener(this));
    this.progressRunnable = new ProgressUpdater(this);
  }

  /**
   * The id is added only if it is absent, so the same context menu entry never appears twice.
   */
  private static void addMenuItem(ContextMenu menu, int itemId, int titleRes)
  {
    if (menu.findItem(itemId) == null) {
      menu.add(0, itemId, 0, titleRes);
    }
  }

  /**
   * A download is allowed only when the cache is bound and the URI is not queued, downloading,
   * downloaded or playing. For example, CANCELLED or ERROR returns true, while any status returns
   * false when no cache is bound.
   */
  private boolean canDownload(String uri)
  {
    boolean result = false;
    if (this.audioCache != null) {
      AudioStatus status = this.audioCache.getStatus(uri);
      if ((status != AudioStatus.QUEUED) && (status != AudioStatus.DOWNLOADING) && (status != AudioStatus.DOWNLOADED) && (status != AudioStatus.PLAYING)) result = true;
    }
    return result;
  }

  private boolean isPlayingThisPlaylist()
  {
    // This is true when the service's playlist matches this one, whichever track the service is
    // on. It does not check whether anything is actually playing.
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist()));
  }

  private boolean isPlayingCurrentTrack() {
    // This is narrower than isPlayingThisPlaylist because the service must also be on the shown
    // track. Callers check isPlaying or isPaused separately.
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && (this.audioService.getTrackIndex() == this.currentTrack);
  }

  /**
   * This decides whether the context menu offers to cancel a download. It is false when no cache
   * is bound.
   */
  private boolean isQueuedOrDownloading(String uri)
  {
    boolean result = false;
    if (this.audioCache != null) {
      AudioStatus status = this.audioCache.getStatus(uri);
      if ((status == AudioStatus.QUEUED) || (status == AudioStatus.DOWNLOADING)) result = true;
    }
    return result;
  }

  /**
   * Makes track the shown episode and fills every view from its AudioItem. It then syncs the
   * status, saved position, menus and play/pause controls with the cache and the service. An index
   * for which getItem returns null changes nothing, and currentTrack stays as it was.
   */
  private void playTrack(int track)
  {
    if (this.playlist != null) {
      AudioItem item = this.playlist.getItem(track);
      if (item != null) {
        this.currentTrack = track;
        String title = item.getTitle();
        String description = item.getDescription();
        String dateText;
        // A date that DateParser cannot read is shown as its raw text, and a missing or empty date
        // hides the date view.
        if ((item.getDate() != null) && (item.getDate().length() > 0)) {
          Date date = DateParser.parse(item.getDate());
          Date now = new Date();
          if (date != null)
          {
            // The minimum resolution of a minute means relative times are given in minutes at the
            // finest, so recent items read like "5 minutes ago" rather than in seconds.
            dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
          }
          else
          {
            dateText = item.getDate();
          }
        }
        else {
          dateText = "";
        }
        TextView titleView = (TextView)findViewById(R.id.title_text);
        if (titleView != null) titleView.setText(title);
        TextView trackView = (TextView)findViewById(R.id.track_text);
        if ((this.currentTrack != -1) && (this.playlist != null)) {
          // The label is one-based: currentTrack 0 in a playlist of 12 passes 1 and 12 to x_of_y.
          String trackText = getString(R.string.x_of_y, 1 + this.currentTrack, this.playlist.size());
          if (trackView != null) {
            trackView.setText(trackText);
            trackView.setVisibility(View.VISIBLE);
          }
        } else if (trackView != null) {
          trackView.setVisibility(View.GONE);
        }
        TextView dateView = (TextView)findViewById(R.id.date_text);
        if ((dateText != null) && (dateText.length() > 0)) {
          if (dateView != null) {
            dateView.setText(dateText);
            dateView.setVisibility(View.VISIBLE);
          }
        } else if (dateView != null) {
          dateView.setVisibility(View.GONE);
        }
        TextView descriptionView = (TextView)findViewById(R.id.description_text);
        if (descriptionView != null) if (description != null)
            descriptionView.setText(description);
          else
            descriptionView.setText(getString(R.string.no_description));

        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistView = (TextView)findViewById(R.id.artist_text);
        String artist = "";
        if (artist.length() > 0) {
          if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
          if (artistView != null) {
            artistView.setText(artist);
            artistView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) artistHeading.setVisibility(View.GONE);
          if (artistLine != null) artistLine.setVisibility(View.GONE);
          if (artistView != null) artistView.setVisibility(View.GONE);
        }

        // The cache status and saved position are applied first, so the service state handled
        // below can then override them.
        updateStatusFor(item.getUri());
        updateCachedProgress(item.getUri());
        // The item's duration is multiplied by 1000 to match the seek bar's scale, so a duration
        // of 1,800 gives a max of 1,800,000. A duration of 0 or less leaves the total time and max
        // unchanged.
        if (item.getDuration() > 0) {
          setTotalTime(FormatUtils.formatDuration(item.getDuration()));
          if (getSeekBar() != null) this.seekBar.setMax(item.getDuration() * 1000);
        }
        updateGotoMenuItem();
        refreshMenuItems();
        // This follows the same per-state handling as applyPlaybackState, except that button
        // visibility comes from isPlaying rather than from the state.
        if (this.audioService != null) {
          setPlayPauseVisible(this.audioService.isPlaying());
          PlaybackState state = this.audioService.getPlaybackState();
          if (state == PlaybackState.Playing) {
            updateSeekBar();
            startProgressTimer();
            showStatus(resolveStatus(getCurrentUri(), AudioStatus.PLAYING));
          } else if (state == PlaybackState.Paused) {
            stopProgressTimer();
            showStatus(AudioStatus.PAUSED);
          } else if (state == PlaybackState.Stopped) {
            resetProgress();
            startProgressTimer();
            showStatus(resolveStatus(getCurrentUri(), AudioStatus.STOPPED));
          } else if (state == PlaybackState.Preparing) {
            startProgressTimer();

            if (this.playlist != null) {
              AudioItem currentItem = this.playlist.getItem(this.currentTrack);
              // Buffering text is shown only for remote items that the cache does not hold; cached
              // and local items show no buffering message.
              if ((currentItem != null) && (currentItem.isRemote()))
                if ((this.audioCache == null) || (!this.audioCache.isCached(currentItem.getUri()))) setStatusMessage(getString(R.string.buffering));
            }
          }
        }
      }
    }
  }

  final void pausePlayback()
  {
    // Pausing acts only when the service is on this playlist and the shown track. The cache status
    // is set to PAUSED before the PAUSE intent is sent, so the stored state changes right away.
    if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && (this.audioService.getTrackIndex() == this.currentTrack))
    {
      if (this.audioCache != null) this.audioCache.setStatus(getCurrentUri(), AudioStatus.PAUSED);
      startService(new Intent("com.lanvilia.fatihseferagic.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
    }
  }

  /**
   * The container's click listener swaps with the state, so tapping it pauses while playing and
   * plays otherwise. The three views are looked up lazily and kept in their fields.
   */
  private void setPlayPauseVisible(boolean playing)
  {
    if (this.playButton == null) this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.pauseButton == null) this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.buttonsView == null) this.buttonsView = findViewById(R.id.buttons);
    if (this.buttonsView != null) this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
    if (this.playButton != null) this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    if (this.pauseButton != null) this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
  }

  private void setTotalTime(String text)
  {
    if (this.totalTimeText == null) this.totalTimeText = ((TextView)findViewById(R.id.time_total));
    if (this.totalTimeText != null) this.totalTimeText.setText(text);
  }

  private void startAudioService(Intent intent)
  {
    // A service started with startService stays alive after this activity unbinds, so playback
    // outlives the binding.
    startService(intent);

    // Binding happens only once. When the service is already bound, no onServiceConnected follows,
    // so the seek bar is refreshed here instead.
    if (this.audioServiceBound == false) {
      this.audioServiceBindRequested = true;
      bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
    }
    else
    {
      updateSeekBar();
    }
  }

  /**
   * These static bridges give the receivers and listener classes access to private members of the
   * activity.
   */
  static void showTrack(Podcast15157_Episode episode, int track)
  {
    episode.playTrack(track);
  }

  /**
   * The bar hides itself once progress reaches max: 5 of 5 hides it, while 2 of 5 shows it.
   */
  static void showDownloadProgress(Podcast15157_Episode episode, int progress, int max)
  {
    if (episode.downloadProgress == null) episode.downloadProgress = ((ProgressBar)episode.findViewById(R.id.download_progress));
    if (episode.downloadProgress != null) {
      episode.downloadProgress.setMax(max);
      episode.downloadProgress.setProgress(progress);
      episode.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
    }
  }

  static void launchAudioService(Podcast15157_Episode episode, Intent intent)
  {
    episode.startAudioService(intent);
  }

  /**
   * Applies a service state to the controls. Playing starts the ticker and reads position from the
   * player; Paused stops the ticker; Stopped clears progress but keeps the ticker running;
   * Preparing may show buffering text.
   */
  static void applyPlaybackState(Podcast15157_Episode episode, PlaybackState state)
  {
    episode.setPlayPauseVisible(state == PlaybackState.Playing);
    if (state == PlaybackState.Playing) {
      episode.updateSeekBar();
      episode.startProgressTimer();
      episode.showStatus(episode.resolveStatus(episode.getCurrentUri(), AudioStatus.PLAYING));
    } else if (state == PlaybackState.Paused) {
      episode.stopProgressTimer();
      episode.showStatus(AudioStatus.PAUSED);
    } else if (state == PlaybackState.Stopped) {
      episode.resetProgress();
      episode.startProgressTimer();
      episode.showStatus(episode.resolveStatus(episode.getCurrentUri(), AudioStatus.STOPPED));
    } else if (state == PlaybackState.Preparing) {
      episode.startProgressTimer();
      if (episode.playlist != null) {
        AudioItem item = episode.playlist.getItem(episode.currentTrack);
        if ((item != null) && (item.isRemote()) && ((episode.audioCache == null) || (!episode.audioCache.isCached(item.getUri()))))
          episode.setStatusMessage(episode.getString(R.string.buffering));
      }
    }
  }

  static void displayStatus(Podcast15157_Episode episode, AudioStatus status)
  {
    episode.showStatus(status);
  }

  static void beginPlayback(Podcast15157_Episode episode, PlayMode mode)
  {
    episode.startPlayback(mode);
  }

  /**
   * This needs a URI, a bound cache and a playlist, and otherwise does nothing. With the service
   * bound, the position and status are stored in one call. Without it, the position stays -1 and
   * only the status is stored.
   */
  static void storeStatus(Podcast15157_Episode episode, String uri, AudioStatus status)
  {
    if ((uri != null) && (episode.audioCache != null) && (episode.playlist != null)) {
      int position = episode.audioService != null ? episode.audioService.getPosition() : -1;
      if (position != -1) episode.audioCache.setProgressAndStatus(uri, position, status); else {
        episode.audioCache.setStatus(uri, status);
      }
    }
  }

  static void hideDownloadProgress(Podcast15157_Episode episode)
  {
    if (episode.downloadProgress == null) episode.downloadProgress = ((ProgressBar)episode.findViewById(R.id.download_progress));
    if (episode.downloadProgress != null) episode.downloadProgress.setVisibility(View.GONE);
  }

  static void showPlayButton(Podcast15157_Episode episode)
  {
    episode.setPlayPauseVisible(false);
  }

  /**
   * The cache's status takes precedence: DOWNLOADED in the cache is returned instead of a PLAYING
   * fallback. NONE, or no bound cache, returns the fallback.
   */
  final AudioStatus resolveStatus(String uri, AudioStatus fallback) {
    AudioStatus cachedStatus = this.audioCache != null ? this.audioCache.getStatus(uri) : AudioStatus.NONE;
    return cachedStatus != AudioStatus.NONE ? cachedStatus : fallback;
  }

  /**
   * STOPPED and READY clear the text instead of showing their labels.
   */
  private void showStatus(AudioStatus status)
  {
    if (this.statusText == null) this.statusText = ((TextView)findViewById(R.id.status_text));
    if (this.statusText != null)
      if ((status == AudioStatus.STOPPED) || (status == AudioStatus.READY))
        this.statusText.setText("");
      else
        this.statusText.setText(status.getLabel(this));
  }

  /**
   * Chooses one of three routes for the shown track. Local files and assets play at once. Remote
   * items that are not live streams play from the cache if cached, stream in STREAM mode, or else
   * start a download that plays on completion. The service receives the playlist first, so the
   * intent's TRACK_INDEX refers to it. A remote live-stream item starts nothing here.
   */
  private void startPlayback(PlayMode mode)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(this.currentTrack))) {
      if (this.audioService != null) {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.setPlayerType(2);
        this.audioService.setPlaylistActive(true);
      }

      AudioItem item = this.playlist.getItem(this.currentTrack);
      if ((item != null) && ((item.isLocalFile()) || (item.isAsset()))) {
        Intent intent = new Intent("com.lanvilia.fatihseferagic.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
        intent.putExtra("com.lanvilia.fatihseferagic.extra.TRACK_INDEX", this.currentTrack);
        intent.putExtra("com.lanvilia.fatihseferagic.extra.PLAYER_TYPE", 2);
        // The seek bar's position is sent as SEEK_TO and stored in the cache, so playback starts
        // where the bar shows.
        int position = getSeekProgress();
        intent.putExtra("com.lanvilia.fatihseferagic.extra.SEEK_TO", position);

        if (this.audioCache != null) this.audioCache.setProgress(item.getUri(), position);
        showStatus(AudioStatus.PLAYING);
        startAudioService(intent);
      }
      else if ((item != null) && (!item.getTrackType().isLiveStream()) && (item.isRemote()))
        if (this.audioCache != null) {
          if (this.audioCache.isCached(item.getUri())) {
            Intent intent = new Intent("com.lanvilia.fatihseferagic.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.lanvilia.fatihseferagic.extra.TRACK_INDEX", this.currentTrack);
            intent.putExtra("com.lanvilia.fatihseferagic.extra.PLAYER_TYPE", 2);

            int position = getSeekProgress();
            intent.putExtra("com.lanvilia.fatihseferagic.extra.SEEK_TO", position);

            this.audioCache.setProgress(item.getUri(), position);

            // STREAMING is shown only when the service is already streaming this same file;
            // otherwise a cached file is labelled PLAYING.
            if ((this.audioService != null) && (this.audioService.getCurrentItem() != null) && (isCurrentFile(this.audioService.getCurrentItem().getUri())) && (this.audioService.isStreaming()))
              showStatus(AudioStatus.STREAMING);
            else
              showStatus(AudioStatus.PLAYING);
            startAudioService(intent);
          }
          else if (mode == PlayMode.STREAM) {
            Intent intent = new Intent("com.lanvilia.fatihseferagic.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.lanvilia.fatihseferagic.extra.TRACK_INDEX", this.currentTrack);
            intent.putExtra("com.lanvilia.fatihseferagic.extra.PLAYER_TYPE", 2);

            int position = getSeekProgress();
            intent.putExtra("com.lanvilia.fatihseferagic.extra.SEEK_TO", position);

            this.audioCache.setProgress(item.getUri(), position);
            // This is the reverse of the cached case: streaming is labelled STREAMING unless the
            // service is already playing this file from the cache.
            if ((this.audioService != null) && (this.audioService.getCurrentItem() != null) && (isCurrentFile(this.audioService.getCurrentItem().getUri())) && (this.audioService.isPlayingFromCache()))
              showStatus(AudioStatus.PLAYING);
            else
              showStatus(AudioStatus.STREAMING);
            startAudioService(intent);
          } else if (canDownload(item.getUri())) {
            String uri = item.getUri();
            if ((uri != null) && (uri.length() > 0)) {
              if (NetworkUtils.isExternalStorageAvailable()) {
                this.audioCache.setProgress(item.getUri(), getSeekProgress());
                // A false return means the cache could not start the download, which the user sees
                // as a toast.
                if (!this.audioCache.download(uri, false, true)) Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
              }
              else {
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
              }
            }
          }
        }
        else
          Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
    }
  }

  private int getSeekProgress()
  {
    // When the seek bar is not in the layout, playback starts from 0.
    return getSeekBar() != null ? this.seekBar.getProgress() : 0;
  }

  final boolean isCurrentFile(String uri)
  {
    // A null or empty URI never matches, even when getCurrentUri returns "" because there is no
    // playlist.
    return (uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()));
  }

  /**
   * Recomputes the download, cancel and delete items from the cache state. The options menu is
   * invalidated only when at least one visibility changed, so frequent callers such as progress
   * broadcasts do not rebuild it each time. The cancel item here follows only the DOWNLOADING
   * status, and downloadsEnabled is not consulted.
   */
  final void refreshMenuItems() {
    boolean changed = false;
    if ((this.audioCache != null) && (this.playlist != null)) {
      String uri = getCurrentUri();
      AudioItem item = this.playlist.getItem(this.currentTrack);
      boolean notCached = (item != null) && (item.isRemote()) && (!this.audioCache.isCached(uri));
      if (this.downloadItem != null) {
        boolean wasVisible = this.downloadItem.isVisible();
        boolean visible = (notCached) && (canDownload(uri));
        if (wasVisible != visible) {
          this.downloadItem.setVisible(visible);
          changed = true;
        }
      }
      if (this.cancelDownloadItem != null) {
        boolean wasVisible = this.cancelDownloadItem.isVisible();
        boolean visible = (notCached) && (this.audioCache != null) && (this.audioCache.getStatus(uri) == AudioStatus.DOWNLOADING);
        if (wasVisible != visible) {
          this.cancelDownloadItem.setVisible(visible);
          changed = true;
        }
      }
      if (this.deleteItem != null) {
        boolean wasVisible = this.deleteItem.isVisible();
        boolean visible = this.audioCache.isCached(getCurrentUri());
        if (wasVisible != visible) {
          this.deleteItem.setVisible(visible);
          changed = true;
        }
      }
    }
    else {
      // With no cache or no playlist, all three items are hidden.
      if ((this.downloadItem != null) && (this.downloadItem.isVisible())) {
        this.downloadItem.setVisible(false);
        changed = true;
      }
      if ((this.cancelDownloadItem != null) && (this.cancelDownloadItem.isVisible())) {
        this.cancelDownloadItem.setVisible(false);
        changed = true;
      }
      if ((this.deleteItem != null) && (this.deleteItem.isVisible())) {
        this.deleteItem.setVisible(false);
        changed = true;
      }
    }
    if (changed) invalidateOptionsMenu();
  }

  final String getCurrentUri()
  {
    // Returns an empty string when there is no playlist, and otherwise the URI of the item at
    // currentTrack.
    return this.playlist != null ? this.playlist.getItem(this.currentTrack).getUri() : "";
  }

  final SeekBar getSeekBar()
  {
    if (this.seekBar == null) this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    return this.seekBar;
  }

  /**
   * Moves the bar to 0 and shows "0:00" for the current time; the total time is left unchanged.
   */
  final void resetProgress()
  {
    if (this.seekBar == null) this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null) this.seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  final void setCurrentTime(String text)
  {
    if (this.currentTimeText == null) this.currentTimeText = ((TextView)findViewById(R.id.time_current));
    if (this.currentTimeText != null) this.currentTimeText.setText(text);
  }

  final void setStatusMessage(String message)
  {
    if (this.statusText == null) this.statusText = ((TextView)findViewById(R.id.status_text));
    if (this.statusText != null) this.statusText.setText(message);
  }

  final void startProgressTimer()
  {
    // The ticker starts only after currentTimeText has been looked up, for example by
    // setCurrentTime. Before that, this call does nothing.
    if ((this.progressTimer != null) && (this.currentTimeText != null)) {
      this.progressTimer.start();
      this.currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  final void stopProgressTimer()
  {
    if (this.progressTimer != null) this.progressTimer.stop();
  }

  /**
   * When no cache is bound, the status line keeps its current text.
   */
  final void updateStatusFor(String uri)
  {
    if (this.audioCache != null) showStatus(this.audioCache.getStatus(uri));
  }

  final void updateCachedProgress(String uri)
  {
    if (this.audioCache != null) {
      int progress = this.audioCache.getProgress(uri);
      // Only a positive saved position moves the bar, so a saved 0 leaves the bar as it is.
      if ((progress > 0) && (getSeekBar() != null)) {
        this.seekBar.setProgress(progress);
        setCurrentTime(FormatUtils.formatTime(progress));
      }
    }
  }

  /**
   * The "go to current track" item is shown when the service is on this playlist but on another
   * track. For example, playing track 3 while showing track 5 shows the item. The menu is
   * invalidated only when the visibility flips.
   */
  final void updateGotoMenuItem()
  {
    if (this.gotoTrackItem != null) {
      boolean wasVisible = this.gotoTrackItem.isVisible();
      boolean visible = false;
      if ((this.audioService != null) && (this.currentTrack != -1) && (isPlayingThisPlaylist()))
      {
        boolean isCurrent = (this.playlist != null) && (this.playlist.getCurrentTrackIndex() == this.currentTrack);

        if (!isCurrent) visible = true;
      }
      if (wasVisible != visible) {
        this.gotoTrackItem.setVisible(visible);
        invalidateOptionsMenu();
      }
    }
  }

  final void updateSeekBar()
  {
    // The bar is looked up again on every call, since onStop drops the cached reference.
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if ((this.seekBar != null) && (this.audioService != null)) {
      boolean isCurrent = (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && (this.audioService.getTrackIndex() == this.currentTrack);

      // Player values are used only when the service is prepared and on the shown track; otherwise
      // the cache's saved position is used.
      boolean prepared = (this.audioService.isPrepared()) && (isCurrent);

      if (prepared) {
        this.seekBar.setMax(this.audioService.getDuration());

        int position = this.audioService.getPosition();
        if (position > 0) {
          this.seekBar.setProgress(position);
          setCurrentTime(FormatUtils.formatTime(position));
        } else {
          this.seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
        int duration = this.audioService.getDuration();
        if (duration > 0) setTotalTime(FormatUtils.formatTime(duration)); else {
          setTotalTime("0:00");
        }
        // While playing, ProgressUpdater runs a second later and calls this method again. That
        // repeats every second while the track is prepared, current and playing, and stops at a
        // tick where the user is seeking.
        if (this.audioService.isPlaying()) this.seekBar.postDelayed(this.progressRunnable, 1000L);
      } else {
        AudioItem item = this.playlist != null ? this.playlist.getItem(this.currentTrack) : null;

        if ((this.audioCache != null) && (item != null)) {
          int progress = this.audioCache.getProgress(item.getUri());
          if (progress > 0) {
            this.seekBar.setProgress(progress);
            setCurrentTime(FormatUtils.formatTime(progress));
          }
          else
          {
            this.seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        } else {
          this.seekBar.setProgress(0);
        }
      }
      // A new listener is attached on each call and replaces the previous one.
      this.seekBar.setOnSeekBarChangeListener(new SeekListener(this));

      // The pause button shows only when the service is playing and is on the shown track.
      setPlayPauseVisible((this.audioService.isPlaying()) && (isCurrent));
    }
  }

  @Override
  public void onBackPressed() {
    ActivityHelper.handleBackPressed(this);
    finish();
  }

  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    // The ids 11 to 19 match the entries added in onCreateContextMenu; any other id goes to the
    // superclass.
    boolean handled = true;

    switch (item.getItemId())
    {
    // Download and play: the bound cache is called directly. Without a bound cache, a DOWNLOAD
    // intent is sent to the cache service with AUTOPLAY true.
    case 11:
      if (this.audioCache != null) {
        this.audioCache.download(getCurrentUri(), false, true);
      } else {
        Intent intent = new Intent("com.lanvilia.fatihseferagic.AudioCache.action.DOWNLOAD", 
          null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.lanvilia.fatihseferagic.extra.FROM_URI", getCurrentUri());
        intent.putExtra("com.lanvilia.fatihseferagic.extra.AUTOPLAY", true);
        startService(intent);
      }
      break;
    // This is the same as 11 but does not play when done, so AUTOPLAY is false.
    case 12:
      if (this.audioCache != null) {
        this.audioCache.download(getCurrentUri(), false, false);
      } else {
        Intent intent = new Intent("com.lanvilia.fatihseferagic.AudioCache.action.DOWNLOAD", 
          null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.lanvilia.fatihseferagic.extra.FROM_URI", getCurrentUri());
        intent.putExtra("com.lanvilia.fatihseferagic.extra.AUTOPLAY", false);
        startService(intent);
      }
      break;
    case 13:
      if (this.audioCache != null) this.audioCache.cancelDownload(getCurrentUri());
      break;
    case 14:
      startPlayback(PlayMode.STREAM);
      break;
    // Play uses the configured mode, whereas 14 always streams.
    case 15:
      startPlayback(this.playMode);
      break;
    case 16:
      if (isPlayingCurrentTrack()) pausePlayback();
      break;
    case 17:
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent("com.lanvilia.fatihseferagic.audio.action.STOP", null, getApplicationContext(), AudioService.class);
        startService(intent);
      }
      break;
    // Rewind seeks the service to 0 and clears the saved position of the playlist's current item,
    // which is the one playing and may differ from the shown track. The bar is reset only when the
    // shown track is the one playing.
    case 18:
      if (isPlayingThisPlaylist()) {
        this.audioService.seekTo(0);
        if ((this.audioCache != null) && (this.playlist != null)) {
          AudioItem currentItem = this.playlist.getCurrentItem();
          if (currentItem != null) this.audioCache.setProgress(currentItem.getUri(), 0);
        }
        if ((getSeekBar() != null) && (isPlayingCurrentTrack())) {
          this.seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      }
      break;
    // Delete uses the bound cache if there is one, and otherwise sends a DELETE intent to the
    // cache service.
    case 19:
      if (this.audioCache != null) {
        this.audioCache.deleteCache(getCurrentUri());
      } else {
        Intent intent = new Intent("com.lanvilia.fatihseferagic.AudioCache.action.DELETE", 
          null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.lanvilia.fatihseferagic.extra.FROM_URI", getCurrentUri());
        startService(intent);
      }
      break;
    default:
      handled = super.onContextItemSelected(item);
    }

    return handled;
  }

  @Override
  public void onCreate(Bundle savedState)
  {
    super.onCreate(savedState);
    setContentView(R.layout.podcast_episode_podcast15157);

    TextView statusView = (TextView)findViewById(R.id.status_text);
    if (statusView != null) {
      try {
        // If the color cannot be parsed, the layout's color is kept.
        statusView.setTextColor(ColorParser.parse("#bebebe"));
      } catch (IllegalArgumentException e) {
        // keep the layout's default color
      }
    }
    if (this.playButton == null) this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this.playClickListener);
      // The context menu is registered on both buttons and on their container, so a long press on
      // any of them opens the same menu.
      registerForContextMenu(this.playButton);
    }
    if (this.pauseButton == null) this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this.pauseClickListener);
      registerForContextMenu(this.pauseButton);
    }
    if (this.buttonsView == null) this.buttonsView = findViewById(R.id.buttons);
    if (this.buttonsView != null) registerForContextMenu(this.buttonsView);

    // find this activity's position in the configured activity list
    if (this.activityIndex == -1) {
      int[] arrayIds = { R.array.activity_000_classes };
      int index = -1;
      search:
      for (int j = 0; j < arrayIds.length; j++) {
        String[] classNames = getResources().getStringArray(arrayIds[j]);
        String prefix = getPackageName() + ".";
        for (int k = 0; k < classNames.length; k++) {
          if ("com.lanvilia.fatihseferagic.Podcast15157".equals(prefix + classNames[k])) {
            index = k;
            break search;
          }
        }
      }
      this.activityIndex = index;
    }

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      ActionBarHelper.setupActionBar(actionBar, true, labelHelper.getLabel(this, "list"));
      if (this.activityIndex >= 0)
        ActionBarHelper.setTitle(actionBar, ActionBarHelper.getActivityTitle(this, this.activityIndex));
      else {
        ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
      }
    }

    View frosting = findViewById(R.id.background_frosting);
    if (frosting != null) frosting.setBackgroundColor(0x7f333333);

    // The restored track is shown here only if a playlist already exists. Otherwise onStart shows
    // it, because currentTrack is no longer -1.
    if (savedState != null) {
      this.currentTrack = savedState.getInt("Track");
      if ((this.playlist != null) && (this.currentTrack != -1)) playTrack(this.currentTrack);
    }

    if ((this.playlist != null) && (this.currentTrack == -1)) {
      Intent intent = getIntent();
      if (intent != null) {
        int track = intent.getIntExtra("TRACK_INDEX", -1);
        this.playlist = Podcast15157_PlaylistManager.getCurrentPlaylist();
        playTrack(track);
      }
    }

    ActivityHelper.handleCreate(this);
    // The hardware volume keys control media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
    // Builds the long-press menu from the current state; with no cache or playlist, only the
    // header is shown. Uncached remote items get download, cancel, stream, pause and stop entries.
    // Other items get play, pause and stop when the service is bound. Rewind and delete are
    // considered in every case.
    super.onCreateContextMenu(menu, view, menuInfo);
    if (menu != null) {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
      if ((this.audioCache == null) || (this.playlist == null))
        return;
      AudioItem item = this.playlist.getItem(this.currentTrack);
      if ((item != null) && (item.isRemote()) && (!this.audioCache.isCached(getCurrentUri())))
      {
        if ((downloadsEnabled) && (canDownload(getCurrentUri())))
        {
          addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
          addMenuItem(menu, 12, R.string.audio_context_menu_download);
        }

        if (isQueuedOrDownloading(getCurrentUri())) {
          addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
        }
        String uri = getCurrentUri();
        boolean canStream = false;
        if (this.audioCache != null) {
          AudioStatus status = this.audioCache.getStatus(uri);
          // Streaming is offered unless the status already shows the file streaming, downloading,
          // downloaded, playing or paused.
          if ((status != AudioStatus.STREAMING) && (status != AudioStatus.DOWNLOADING) && (status != AudioStatus.DOWNLOADED)
              && (status != AudioStatus.PLAYING) && (status != AudioStatus.PAUSED))
            canStream = true;
        }
        if (canStream) {
          addMenuItem(menu, 14, R.string.audio_context_menu_stream);
        }
        if ((isPlayingCurrentTrack()) && (this.audioService.isPlaying())) {
          addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        }
        if ((isPlayingCurrentTrack()) && ((this.audioService.isPlaying()) || (this.audioService.isPaused()))) {
          addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }
      } else if (this.audioService != null) {
        if ((!isPlayingCurrentTrack()) || (!this.audioService.isPlaying())) {
          addMenuItem(menu, 15, R.string.audio_context_menu_play);
        }
        if ((isPlayingCurrentTrack()) && (this.audioService.isPlaying())) {
          addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        }
        if ((isPlayingCurrentTrack()) && ((this.audioService.isPlaying()) || (this.audioService.isPaused()))) {
          addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }
      } else if ((!isPlayingCurrentTrack()) || (!this.audioService.isPlaying())) {
        addMenuItem(menu, 15, R.string.audio_context_menu_play);
      }

      // Rewind is offered only when the bar shows progress beyond 0.
      if ((this.seekBar != null) && (this.seekBar.getProgress() > 0)) {
        addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
      }
      if (this.audioCache.isCached(getCurrentUri())) addMenuItem(menu, 19, R.string.audio_context_menu_delete);
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
    // Dialog id 0 is built by DialogFactory; any other id goes to the superclass.
    case 0:
      dialog = DialogFactory.create(this);
      break;
    default:
      dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    // References to the four items are kept so that refreshMenuItems, updateGotoMenuItem and
    // onPrepareOptionsMenu can toggle them later.
    this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
    this.downloadItem = menu.findItem(R.id.download);
    this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
    this.deleteItem = menu.findItem(R.id.delete);
    if (this.shareEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        ShareActionProvider actionProvider = (ShareActionProvider)shareItem.getActionProvider();
        if (actionProvider != null) {
          actionProvider.setShareHistoryFileName("share_history.xml");
          String shareText = "";
          String activityTitle = getTitle().toString();
          if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.currentTrack);
            if (item != null) {
              String text = item.getTitle();
              String artist = item.getArtist();
              String album = item.getAlbum();
              String dateString = item.getDate();
              boolean hasArtist = (artist != null) && (artist.length() > 0);
              boolean hasAlbum = (album != null) && (album.length() > 0);
              boolean hasDate = (dateString != null) && (dateString.length() > 0);
              // The details go in parentheses and are joined by ", ". With the title "Ep 1", the
              // artist "Ann" and the album "Live" and no date, the result is "Ep 1 (Ann, Live) "
              // followed by the item's URI. A date alone gets no leading comma, and a date that
              // DateParser cannot read adds nothing.
              if ((hasArtist) || (hasAlbum) || (hasDate)) {
                text = text + " (";
                if (hasArtist) {
                  text = text + artist;
                  if (hasAlbum) text = text + ", " + album;
                  if (hasDate) {
                    Date date = DateParser.parse(dateString);
                    if (date != null) text = text + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
                else if (hasAlbum) {
                  text = text + album;
                  if (hasDate) {
                    Date date = DateParser.parse(dateString);
                    if (date != null) text = text + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
                else if (hasDate) {
                  Date date = DateParser.parse(dateString);
                  if (date != null) text = text + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
                text = text + ")";
              }
              text = text + " ";
              shareText = text + item.getUri();
            }
          } else {
            // Without a playlist, the activity title is shared instead.
            shareText = activityTitle;
          }
          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
          actionProvider.setShareIntent(intent);
        }
      }
    } else {
      // When sharing is off, the share item is taken out of the menu.
      menu.removeItem(R.id.share);
    }
    ActionBarHelper.addOptionsMenu(inflater, menu, true);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy()
  {
    ActivityHelper.handleDestroy(this);
    super.onDestroy();
    if (this.frostingView != null) {
      // Drops the frosting view's drawables and its field reference.
      this.frostingView.setImageDrawable(null);
      this.frostingView.setBackgroundDrawable(null);
      this.frostingView = null;
    }
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    if (intent != null) {
      setIntent(intent);
      // The playlist is replaced only when the manager has one. A TRACK_INDEX of -1 keeps the
      // episode already shown.
      Playlist newPlaylist = Podcast15157_PlaylistManager.getCurrentPlaylist();
      if (newPlaylist != null) this.playlist = newPlaylist;
      int track = intent.getIntExtra("TRACK_INDEX", -1);
      if (track != -1) playTrack(track);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;

    switch (item.getItemId()) {
    case R.id.stop:
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent("com.lanvilia.fatihseferagic.audio.action.STOP", null, getApplicationContext(), AudioService.class);
        startService(intent);
      }
      break;
    case R.id.preferences:
      Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
      startActivity(preferencesIntent);
      break;
    case R.id.download:
      if (this.audioCache != null) {
        this.audioCache.download(getCurrentUri(), false, false);
      } else {
        Intent intent = new Intent("com.lanvilia.fatihseferagic.AudioCache.action.DOWNLOAD", 
          null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.lanvilia.fatihseferagic.extra.FROM_URI", getCurrentUri());
        intent.putExtra("com.lanvilia.fatihseferagic.extra.AUTOPLAY", false);
        startService(intent);
      }
      break;
    case R.id.cancel_download:
      if (this.audioCache != null) this.audioCache.cancelDownload(getCurrentUri());
      break;
    // Shows the playlist's current track, or shows a toast when there is none or no playlist.
    case R.id.goto_current_track:
      if (this.playlist != null) {
        int current = this.playlist.getCurrentTrackIndex();
        if (current != -1) playTrack(current); else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      break;
    case R.id.rewind:
      if (isPlayingThisPlaylist()) {
        this.audioService.seekTo(0);
        if ((this.audioCache != null) && (this.playlist != null)) {
          AudioItem currentItem = this.playlist.getCurrentItem();
          if (currentItem != null) this.audioCache.setProgress(currentItem.getUri(), 0);
        }
        if ((getSeekBar() != null) && (isPlayingCurrentTrack())) {
          this.seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      }
      break;
    case R.id.delete:
      if (this.audioCache != null) {
        this.audioCache.deleteCache(getCurrentUri());
      } else {
        Intent intent = new Intent("com.lanvilia.fatihseferagic.AudioCache.action.DELETE", 
          null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.lanvilia.fatihseferagic.extra.FROM_URI", getCurrentUri());
        startService(intent);
      }
      break;
    default:
      // The helper is tried first and then the superclass; the item counts as unhandled only if
      // neither accepts it.
      if ((!ActionBarHelper.handleOptionsItem(this, item)) && (!super.onOptionsItemSelected(item)))
        handled = false;
    }

    return handled;
  }

  @Override
  protected void onPause()
  {
    ActivityHelper.handlePause(this);
    super.onPause();
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Runs on every menu preparation. The go-to item is shown when the service is on this playlist
    // at a track other than the shown one: at track 4 while showing 2 it is visible, and while
    // showing 4 it is hidden.
    if (this.gotoTrackItem != null) {
      if ((this.playlist != null) && (this.audioService != null)) {
        boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
        int current = this.playlist.getCurrentTrackIndex();
        this.gotoTrackItem.setVisible((samePlaylist) && (current != -1) && (current != this.currentTrack));
      } else {
        this.gotoTrackItem.setVisible(false);
      }
    }
    // Unlike refreshMenuItems, this respects downloadsEnabled and shows cancel while the download
    // is queued as well as downloading.
    if ((downloadsEnabled) && (this.audioCache != null) && (this.playlist != null)) {
      String uri = getCurrentUri();
      AudioItem item = this.playlist.getItem(this.currentTrack);
      boolean notCached = (item != null) && (item.isRemote()) && (!this.audioCache.isCached(uri));
      if (this.downloadItem != null) this.downloadItem.setVisible((notCached) && (canDownload(uri)));
      if (this.cancelDownloadItem != null) this.cancelDownloadItem.setVisible((notCached) && (isQueuedOrDownloading(uri)));
      if (this.deleteItem != null) this.deleteItem.setVisible(this.audioCache.isCached(getCurrentUri()));
    } else {
      if (this.downloadItem != null) this.downloadItem.setVisible(false);
      if (this.cancelDownloadItem != null) this.cancelDownloadItem.setVisible(false);
      if (this.deleteItem != null) this.deleteItem.setVisible(false); 
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedState)
  {
    super.onRestoreInstanceState(savedState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    ActivityHelper.handleResume(this);
  }

  @Override
  public Object onRetainNonConfigurationInstance()
  {
    return super.onRetainNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // onCreate reads this value back when the activity is recreated.
    outState.putInt("Track", this.currentTrack);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    ActivityHelper.handleStart(this);

    // The playlist is fetched only when none is held, so a playlist set by onNewIntent is kept.
    if (this.playlist == null) {
      this.playlist = Podcast15157_PlaylistManager.getCurrentPlaylist();
    }
    if (this.playlist != null)
      if (this.currentTrack != -1) playTrack(this.currentTrack);
      else {
        Intent intent = getIntent();
        if (intent != null) {
          int track = intent.getIntExtra("TRACK_INDEX", -1);
          if (track != -1) playTrack(track);
        }
      }
    // The mode is read on every start, so a preference change applies after returning from the
    // preferences screen.
    this.playMode = PodcastPreferences.getDefaultPlayMode(this);

    // The request flag stops a second bindService while a connection is still pending. Both flags
    // are reset in onStop.
    if (!this.audioServiceBound) {
      if (!this.audioServiceBindRequested) {
        this.audioServiceBindRequested = true;
        Intent intent = new Intent("com.lanvilia.fatihseferagic.audio.action.START", null, getApplicationContext(), AudioService.class);
        intent.putExtra("com.lanvilia.fatihseferagic.extra.PLAYER_TYPE", 2);
        bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
      }
    }
    if (!this.cacheServiceBound) {
      if (!this.cacheBindRequested) {
        this.cacheBindRequested = true;
        Intent intent = new Intent("com.lanvilia.fatihseferagic.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        bindService(intent, this.audioCacheConnection, BIND_AUTO_CREATE);
      }
    }
    // The receivers are registered once per start. onStop unregisters them and nulls the fields,
    // so the next onStart registers fresh ones.
    if (this.audioServiceReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.lanvilia.fatihseferagic.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.lanvilia.fatihseferagic.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.lanvilia.fatihseferagic.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.lanvilia.fatihseferagic.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.lanvilia.fatihseferagic.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

      this.audioServiceReceiver = new Podcast15157_Episode$AudioServiceReceiver(this);
      if (this.audioServiceReceiver != null) {
        registerReceiver(this.audioServiceReceiver, audioFilter);
      }
    }

    if (this.fileDownloaderReceiver == null) {
      IntentFilter downloaderFilter = new IntentFilter("com.lanvilia.fatihseferagic.FileDownloader.broadcast.DOWNLOADED");
      downloaderFilter.addAction("com.lanvilia.fatihseferagic.FileDownloader.broadcast.PROGRESS");
      downloaderFilter.addAction("com.lanvilia.fatihseferagic.FileDownloader.broadcast.CANCELLED");
      downloaderFilter.addAction("com.lanvilia.fatihseferagic.FileDownloader.broadcast.ERROR");
      downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

      this.fileDownloaderReceiver = new Podcast15157_Episode$FileDownloaderReceiver(this);
      if (this.fileDownloaderReceiver != null) {
        registerReceiver(this.fileDownloaderReceiver, downloaderFilter);
      }
    }

    if (this.audioCacheReceiver == null) {
      IntentFilter cacheFilter = new IntentFilter("com.lanvilia.fatihseferagic.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction("com.lanvilia.fatihseferagic.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addAction("com.lanvilia.fatihseferagic.AudioCache.broadcast.ALREADY_IN_CACHE");
      cacheFilter.addAction("com.lanvilia.fatihseferagic.AudioCache.broadcast.DELETED");
      cacheFilter.addAction("com.lanvilia.fatihseferagic.AudioCache.broadcast.CANCELLED");
      cacheFilter.addAction("com.lanvilia.fatihseferagic.AudioCache.broadcast.ERROR");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

      this.audioCacheReceiver = new Podcast15157_Episode$AudioCacheServiceReceiver(this);
      if (this.audioCacheReceiver != null) registerReceiver(this.audioCacheReceiver, cacheFilter);
    }

    // This does nothing until the audio service is bound, and onServiceConnected then calls it
    // again.
    updateSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // The cache is saved under the same file name that AudioCacheConnection switches to. When the
    // cache is not bound, the service is asked to save through a SAVE_CACHE intent.
    if (this.audioCache != null) this.audioCache.saveCache("Podcast15157_cache.dat"); else {
      Intent intent = new Intent("com.lanvilia.fatihseferagic.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
      intent.putExtra("com.lanvilia.fatihseferagic.extra.FILENAME", "Podcast15157_cache.dat");
      startService(intent);
    }
    // The service is unbound when it is bound or only requested, so a pending bind is also undone.
    // Clearing both flags lets onStart bind again.
    if (this.audioServiceBound || this.audioServiceBindRequested) {
      unbindService(this.audioServiceConnection);
      this.audioServiceBound = false;
      this.audioServiceBindRequested = false;
      this.audioService = null;
    }
    if (this.cacheServiceBound || this.cacheBindRequested) {
      unbindService(this.audioCacheConnection);
      this.cacheServiceBound = false;
      this.cacheBindRequested = false;
      this.audioCache = null;
    }
    if (this.audioServiceReceiver != null) {
      unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.fileDownloaderReceiver != null) {
      unregisterReceiver(this.fileDownloaderReceiver);
      this.fileDownloaderReceiver = null;
    }
    if (this.audioCacheReceiver != null) {
      unregisterReceiver(this.audioCacheReceiver);
      this.audioCacheReceiver = null;
    }
    // These view references are dropped so they are looked up again after a restart; updateSeekBar
    // and setStatusMessage do that lookup.
    this.statusText = null;
    this.seekBar = null;
    ActivityHelper.handleStop(this);
  }

  /** The play button: plays the episode in the chosen play mode. */
  static class PlayClickListener implements View.OnClickListener
  {
    private final Podcast15157_Episode episode;

    PlayClickListener(Podcast15157_Episode episode)
    {
      this.episode = episode;
    }

    @Override
    public void onClick(View view)
    {
      Podcast15157_Episode.beginPlayback(this.episode, this.episode.playMode);
    }
  }

  /**
   * The pause button; pausePlayback ignores the tap unless the service is on the shown track.
   */
  static class PauseClickListener implements View.OnClickListener
  {
    private final Podcast15157_Episode episode;

    PauseClickListener(Podcast15157_Episode episode)
    {
      this.episode = episode;
    }

    @Override
    public void onClick(View view)
    {
      this.episode.pausePlayback();
    }
  }

  /** Each tick shows the player's position while it plays this episode. */
  static class ProgressTimerListener implements ProgressTicker.Listener
  {
    private final Podcast15157_Episode episode;

    ProgressTimerListener(Podcast15157_Episode episode)
    {
      this.episode = episode;
    }

    @Override
    public void onTick()
    {
      // The position is copied only while the service plays the shown track and the user is not
      // dragging the bar.
      if (this.episode.isPlayingCurrentTrack() && this.episode.audioService.isPlaying() && !this.episode.userSeeking) {
        int position = this.episode.audioService.getPosition();
        if (this.episode.getSeekBar() != null) this.episode.seekBar.setProgress(position);
        this.episode.setCurrentTime(FormatUtils.formatTime(position));
      }
    }
  }

  /** Moving the seek bar seeks the player on this episode, or else moves its saved position. */
  static class SeekListener implements SeekBar.OnSeekBarChangeListener
  {
    private final Podcast15157_Episode episode;

    SeekListener(Podcast15157_Episode episode)
    {
      this.episode = episode;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
      // Only user drags update the time text here; code that sets the progress also sets the text
      // itself.
      if (fromUser) this.episode.setCurrentTime(FormatUtils.formatTime(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
      this.episode.userSeeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
      // The drag ends here. If the service is on the shown track, the player seeks to the chosen
      // point; otherwise the point becomes the saved position in the cache.
      this.episode.userSeeking = false;
      if (this.episode.isPlayingCurrentTrack())
        this.episode.audioService.seekTo(seekBar.getProgress());
      else if ((this.episode.audioCache != null) && (this.episode.playlist != null))
        this.episode.audioCache.setProgress(this.episode.getCurrentUri(), seekBar.getProgress());
    }
  }

  /**
   * Holds the bound audio service in the activity and syncs the seek bar and go-to item once it
   * connects.
   */
  static class AudioServiceConnection implements ServiceConnection
  {
    private final Podcast15157_Episode episode;

    AudioServiceConnection(Podcast15157_Episode episode)
    {
      this.episode = episode;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder must be a ServiceBinder, or the cast throws ClassCastException.
      this.episode.audioService = (AudioService) ((ServiceBinder) binder).getService();
      this.episode.audioServiceBound = true;
      this.episode.updateSeekBar();
      this.episode.updateGotoMenuItem();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      this.episode.audioService = null;
      this.episode.audioServiceBound = false;
    }
  }

  static class AudioCacheConnection implements ServiceConnection
  {
    private final Podcast15157_Episode episode;

    AudioCacheConnection(Podcast15157_Episode episode)
    {
      this.episode = episode;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      this.episode.audioCache = (AudioCacheService) ((ServiceBinder) binder).getService();
      this.episode.cacheServiceBound = true;
      // The cache switches to this podcast's file before the status and saved position are read,
      // so both come from that file.
      this.episode.audioCache.switchCache("Podcast15157_cache.dat");
      if ((this.episode.playlist != null) && (this.episode.currentTrack != -1)) {
        this.episode.updateStatusFor(this.episode.getCurrentUri());
        this.episode.updateCachedProgress(this.episode.getCurrentUri());
      }
      this.episode.refreshMenuItems();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      this.episode.audioCache = null;
      this.episode.cacheServiceBound = false;
    }
  }

  /** Brings the seek bar and times up to date with the player. */
  static class ProgressUpdater implements Runnable
  {
    private final Podcast15157_Episode episode;

    ProgressUpdater(Podcast15157_Episode episode)
    {
      this.episode = episode;
    }

    @Override
    public void run()
    {
      // The seek bar is refreshed only while the user is not dragging it. Because updateSeekBar
      // reposts this runnable, skipping here also ends the one-second loop.
      if (!this.episode.userSeeking) this.episode.updateSeekBar();
    }
  }
}
