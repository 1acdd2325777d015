/*
 * Turns the file downloader's PROGRESS, CANCELLED and ERROR broadcasts into status text, the
 * download progress bar and menu visibility on the episode screen. Each branch acts only when the
 * broadcast's FROM_URI equals the episode's current URI, so downloads of other episodes leave the
 * screen unchanged.
 */
package com.lanvilia.fatihseferagic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast15157_Episode$FileDownloaderReceiver extends BroadcastReceiver
{
  final Podcast15157_Episode episode;

  public Podcast15157_Episode$FileDownloaderReceiver(Podcast15157_Episode episode)
  {
    this.episode = episode;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if ("com.lanvilia.fatihseferagic.FileDownloader.broadcast.PROGRESS".equals(action)) {
      String uri = intent.getStringExtra("com.lanvilia.fatihseferagic.extra.FROM_URI");
      if ((uri != null) && (uri.length() > 0) && (uri.equals(this.episode.getCurrentUri())))
      {
        long progressBytes = intent.getLongExtra("com.lanvilia.fatihseferagic.extra.PROGRESS_BYTES", 0L);
        long totalBytes = intent.getLongExtra("com.lanvilia.fatihseferagic.extra.TOTAL_BYTES", 0L);
        // A known total produces "x of y" text and drives the bar: 2,000,000 of 5,000,000 bytes
        // sets the bar's progress and max from the two values converted by toProgressValue. A
        // total of 0 means the size is unknown, so only the downloaded byte count is shown and the
        // bar is left as it was.
        if (totalBytes > 0L) {
          this.episode.setStatusMessage(FormatUtils.formatDownloadProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
          Podcast15157_Episode.showDownloadProgress(this.episode, FormatUtils.toProgressValue(progressBytes), FormatUtils.toProgressValue(totalBytes));
        } else {
          this.episode.setStatusMessage(FormatUtils.formatDownloadedBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
        }
        // Menu visibility is rechecked on every progress broadcast. refreshMenuItems invalidates
        // the menu only when a visibility actually changes.
        this.episode.refreshMenuItems();
      }
    }
    else if ("com.lanvilia.fatihseferagic.FileDownloader.broadcast.CANCELLED".equals(action)) {
      String uri = intent.getStringExtra("com.lanvilia.fatihseferagic.extra.FROM_URI");
      if ((uri != null) && (uri.length() > 0) && (uri.equals(this.episode.getCurrentUri())))
      {
        Podcast15157_Episode.displayStatus(this.episode, AudioStatus.CANCELLED);
        Podcast15157_Episode.hideDownloadProgress(this.episode);
        this.episode.refreshMenuItems();
      }
    }
    else if ("com.lanvilia.fatihseferagic.FileDownloader.broadcast.ERROR".equals(action)) {
      String uri = intent.getStringExtra("com.lanvilia.fatihseferagic.extra.FROM_URI");
      if ((uri != null) && (uri.length() > 0) && (uri.equals(this.episode.getCurrentUri())))
      {
        String errorMessage = intent.getStringExtra("com.lanvilia.fatihseferagic.extra.ERROR_MESSAGE");
        // The same rule as in the cache receiver applies: a non-empty message is shown in the
        // error_message format, and otherwise the ERROR label is shown.
        if ((errorMessage != null) && (errorMessage.length() > 0))
          this.episode.setStatusMessage(context.getString(R.string.error_message, errorMessage));
        else
          Podcast15157_Episode.displayStatus(this.episode, AudioStatus.ERROR);
        // The bar is hidden on both cancel and error, so it does not stay at its last value.
        Podcast15157_Episode.hideDownloadProgress(this.episode);
        this.episode.refreshMenuItems();
      }
    }
  }
}
