/*
 * Detects stalled progress. Each setProgress call restarts a 9-second timer on a Handler. If no
 * update arrives before it fires, the watchdog marks itself pending and calls onTimeout once. The
 * next update clears pending and calls onRetry before it rearms the timer.
 */
package com.telbeza.lonestar.download;

import android.os.Handler;

public abstract class ProgressWatchdog {

  private final long timeoutMillis = 9000;
  private boolean pending;
  private int progress;
  /**
   * The no-argument Handler posts to the Looper of the thread that builds this object, so
   * timeoutTask runs on that thread.
   */
  private Handler handler = new Handler();

  public abstract void onTimeout();

  public abstract void onRetry();

  public final void setProgress(int progress) {
    this.progress = progress;

    if (pending) {
      pending = false;
      onRetry();
    }

    handler.removeCallbacks(timeoutTask);

    // At 100 the timer stays cancelled, so a finished transfer never times out.
    if (this.progress != 100) {
      handler.postDelayed(timeoutTask, timeoutMillis);
    }
  }

  public final void setPending(boolean pending) {
    this.pending = pending;
  }

  public final int getProgress() {
    return progress;
  }

  // Fires when no progress update has arrived within the timeout.
  private final Runnable timeoutTask =
      new Runnable() {
        @Override
        public void run() {
          // The pending check stops onTimeout from firing twice before progress resumes.
          if (!pending) {
            pending = true;
            onTimeout();
          }
        }
      };
}
