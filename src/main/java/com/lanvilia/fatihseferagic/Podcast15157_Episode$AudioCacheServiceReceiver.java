/*
 * Reacts to the audio cache service's broadcasts by updating the episode screen it holds. Each
 * action is tested in turn. Only the LOADED case checks a file name; every other branch first
 * compares a URI extra with the episode's current URI, so events for other episodes are ignored.
 * DOWNLOADED and ALREADY_IN_CACHE share the final branch, which hides download progress and then
 * either starts playback through the audio service or records the DOWNLOADED status. The receiver
 * keeps no state of its own and works only through the episode's methods and its handler and
 * currentTrack fields.
 */
package com.lanvilia.fatihseferagic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Podcast15157_Episode$AudioCacheServiceReceiver extends BroadcastReceiver
{
  /**
   * The activity that every branch updates; it is set once in the constructor and never replaced.
   */
  final Podcast15157_Episode episode;

  public Podcast15157_Episode$AudioCacheServiceReceiver(Podcast15157_Episode episode)
  {
    this.episode = episode;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // Menus are refreshed only when the reloaded cache file is this podcast's own, which is the
    // same name the activity saves in onStop and switches to on connection.
    if ("com.lanvilia.fatihseferagic.AudioCache.broadcast.LOADED".equals(action)) {
      String fileName = intent.getStringExtra("com.lanvilia.fatihseferagic.extra.FILENAME");
      if ((fileName != null) && (fileName.equals("Podcast15157_cache.dat")))
        this.episode.refreshMenuItems();
    }
    else if ("com.lanvilia.fatihseferagic.AudioCache.broadcast.DOWNLOADING".equals(action)) {
      String uri = intent.getStringExtra("com.lanvilia.fatihseferagic.extra.FROM_URI");
      if ((uri != null) && (uri.length() > 0) && (uri.equals(this.episode.getCurrentUri())))
      {
        this.episode.refreshMenuItems();
      }
    }
    else if ((!"com.lanvilia.fatihseferagic.AudioCache.broadcast.DOWNLOADED".equals(action))
        && (!"com.lanvilia.fatihseferagic.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
      if ("com.lanvilia.fatihseferagic.AudioCache.broadcast.DELETED".equals(action)) {
        String uri = intent.getStringExtra("com.lanvilia.fatihseferagic.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (uri.equals(this.episode.getCurrentUri())))
        {
          this.episode.setStatusMessage(context.getString(R.string.status_deleted));
          if (this.episode.handler != null)
            this.episode.handler.postDelayed(new ResetTitleRunnable(this), 4500L);
          Toast.makeText(this.episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG)
            .show();
        }
      }
      else if ("com.lanvilia.fatihseferagic.AudioCache.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("com.lanvilia.fatihseferagic.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (uri.equals(this.episode.getCurrentUri())))
        {
          Podcast15157_Episode.displayStatus(this.episode, AudioStatus.CANCELLED);
          this.episode.refreshMenuItems();
        }
      }
      else if ("com.lanvilia.fatihseferagic.AudioCache.broadcast.ERROR".equals(action)) {
        // ERROR and STATUS_CHANGE carry the URI in the FILE extra, while the other actions use
        // FROM_URI.
        String uri = intent.getStringExtra("com.lanvilia.fatihseferagic.extra.FILE");
        if ((uri != null) && (uri.length() > 0) && (uri.equals(this.episode.getCurrentUri())))
        {
          String errorMessage = intent.getStringExtra("com.lanvilia.fatihseferagic.extra.ERROR_MESSAGE");
          // A non-empty message from the service is shown inside the error_message format. A
          // missing or empty message falls back to the generic ERROR label. In both cases the
          // menus are refreshed afterwards.
          if ((errorMessage != null) && (errorMessage.length() > 0))
            this.episode.setStatusMessage(context.getString(R.string.error_message, errorMessage));
          else
            Podcast15157_Episode.displayStatus(this.episode, AudioStatus.ERROR);
          this.episode.refreshMenuItems();
        }
      }
      else if ("com.lanvilia.fatihseferagic.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        String uri = intent.getStringExtra("com.lanvilia.fatihseferagic.extra.FILE");
        if ((uri != null) && (uri.length() > 0) && (uri.equals(this.episode.getCurrentUri())))
        {
          String statusName = intent.getStringExtra("com.lanvilia.fatihseferagic.extra.STATUS");
          if (statusName != null) {
            // The STATUS extra must be the exact name of an AudioStatus constant, or valueOf
            // throws IllegalArgumentException out of onReceive. A null name skips both the display
            // and the menu refresh.
            AudioStatus status = AudioStatus.valueOf(statusName);
            Podcast15157_Episode.displayStatus(this.episode, status);
            this.episode.refreshMenuItems();
          }
        }
      }
    }
    else {
      String uri = intent.getStringExtra("com.lanvilia.fatihseferagic.extra.FROM_URI");
      if ((uri != null) && (uri.length() > 0) && (uri.equals(this.episode.getCurrentUri())))
      {
        Podcast15157_Episode.hideDownloadProgress(this.episode);
        this.episode.refreshMenuItems();
        // With AUTOPLAY set, the status is shown and stored as PLAYING, and the service is then
        // asked to play currentTrack with player type 2, the same type that startPlayback sends.
        // Without AUTOPLAY the file is only marked DOWNLOADED.
        if (intent.getBooleanExtra("com.lanvilia.fatihseferagic.extra.AUTOPLAY", false)) {
          Intent playIntent = new Intent("com.lanvilia.fatihseferagic.audio.action.PLAY", null, this.episode.getApplicationContext(), AudioService.class);
          Podcast15157_Episode.displayStatus(this.episode, AudioStatus.PLAYING);
          // storeStatus also saves the player's current position when the audio service is bound;
          // otherwise it stores only the status.
          Podcast15157_Episode.storeStatus(this.episode, uri, AudioStatus.PLAYING);
          playIntent.putExtra("com.lanvilia.fatihseferagic.extra.TRACK_INDEX", this.episode.currentTrack);
          playIntent.putExtra("com.lanvilia.fatihseferagic.extra.PLAYER_TYPE", 2);
          Podcast15157_Episode.launchAudioService(this.episode, playIntent);
        } else {
          Podcast15157_Episode.displayStatus(this.episode, AudioStatus.DOWNLOADED);
          Podcast15157_Episode.storeStatus(this.episode, uri, AudioStatus.DOWNLOADED);
        }
      }
    }
  }
}
