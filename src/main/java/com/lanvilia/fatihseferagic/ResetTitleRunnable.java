package com.lanvilia.fatihseferagic;

/**
 * Puts the episode's status line back to its cache status after a passing message.
 */
public class ResetTitleRunnable implements Runnable
{
  private final Podcast15157_Episode$AudioCacheServiceReceiver receiver;

  public ResetTitleRunnable(Podcast15157_Episode$AudioCacheServiceReceiver receiver)
  {
    this.receiver = receiver;
  }

  @Override
  public void run()
  {
    // The playlist may be null when this runs; then the status line is left unchanged.
    if (this.receiver.episode.playlist != null)
      this.receiver.episode.updateStatusFor(this.receiver.episode.getCurrentUri());
  }
}
