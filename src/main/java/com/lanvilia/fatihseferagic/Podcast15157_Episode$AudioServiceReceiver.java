/*
 * Mirrors the audio service's broadcasts onto the episode screen. A state change is applied only
 * when the service reports player type 2 and is playing this screen's track of this playlist; any
 * other state change resets the seek bar and shows the play button. Position updates for the shown
 * file move the seek bar and are saved in the cache. A track change redisplays the new track.
 */
package com.lanvilia.fatihseferagic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast15157_Episode$AudioServiceReceiver extends BroadcastReceiver
{
  final Podcast15157_Episode episode;

  public Podcast15157_Episode$AudioServiceReceiver(Podcast15157_Episode episode)
  {
    this.episode = episode;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if ("com.lanvilia.fatihseferagic.broadcast.STATE_CHANGED".equals(action)) {
      String stateName = intent.getStringExtra("com.lanvilia.fatihseferagic.extra.STATE");
      int playerType = intent.getIntExtra("com.lanvilia.fatihseferagic.extra.PLAYER_TYPE", 0);
      AudioItem currentItem = intent.getParcelableExtra("com.lanvilia.fatihseferagic.extra.CURRENT_ITEM");

      // Every check must pass: the broadcast comes from player type 2, a playlist and a current
      // item exist, the playlist's current index equals the shown track, and the reported item
      // matches the playlist's current item.
      if ((playerType == 2) && (this.episode.playlist != null) && (currentItem != null) && (this.episode.playlist.getCurrentTrackIndex() == this.episode.currentTrack) && (AudioItem.isSame(currentItem, this.episode.playlist.getCurrentItem())))
      {
        // The STATE extra must name a PlaybackState constant, because a null or unknown name makes
        // valueOf throw.
        Podcast15157_Episode.applyPlaybackState(this.episode, PlaybackState.valueOf(stateName));
        if (PlaybackState.valueOf(stateName) == PlaybackState.Playing)
          this.episode.updateGotoMenuItem();
      } else {
        this.episode.resetProgress();
        Podcast15157_Episode.showPlayButton(this.episode);
        this.episode.stopProgressTimer();
      }
    } else if ("com.lanvilia.fatihseferagic.broadcast.POSITION_CHANGED".equals(action)) {
      String uri = intent.getStringExtra("com.lanvilia.fatihseferagic.extra.FILE");
      if (this.episode.isCurrentFile(uri))
      {
        int position = intent.getIntExtra("com.lanvilia.fatihseferagic.extra.SEEK_POSITION", 0);
        if (this.episode.getSeekBar() != null) {
          this.episode.seekBar.setProgress(position);
          this.episode.setCurrentTime(FormatUtils.formatTime(position));
        }
        // Each reported position is stored, so updateCachedProgress can put the bar back at that
        // point when the track is shown again.
        if (this.episode.audioCache != null) this.episode.audioCache.setProgress(uri, position);
      }
    } else if (!"com.lanvilia.fatihseferagic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      if ("com.lanvilia.fatihseferagic.broadcast.TRACK_CHANGED".equals(action)) {
        int track = intent.getIntExtra("com.lanvilia.fatihseferagic.extra.TRACK_INDEX", -1);
        // A missing index defaults to -1. showTrack runs only when the index differs from the
        // track already shown.
        if (track != this.episode.currentTrack) Podcast15157_Episode.showTrack(this.episode, track);
      } else if (("com.lanvilia.fatihseferagic.broadcast.ERROR".equals(action)) && (this.episode.audioService != null)) {
        Podcast15157_Episode.displayStatus(this.episode, AudioStatus.ERROR);
      }
    }
  }
}
