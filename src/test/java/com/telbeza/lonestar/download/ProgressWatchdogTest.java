/*
 * Drives a progress watchdog on Robolectric's paused main looper and counts its timeout and retry
 * callbacks. It checks that a stall is reported once, nine seconds after the last progress, and
 * that later progress gives one retry.
 */
package com.telbeza.lonestar.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.telbeza.Lonestar.fmcc.R;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProgressWatchdogTest {
  private int timeouts, retries;

  private final ProgressWatchdog watchdog = new ProgressWatchdog() {
    @Override public void onTimeout() { timeouts++; }
    @Override public void onRetry() { retries++; }
  };

  /**
   * Advances the looper clock by the given time and runs the tasks that fall due in it.
   */
  private void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  @Test
  public void reportsOneStallAfterNineSecondsAndOneRetry() {
    // The app's manifest and resource package are loaded.
    assertEquals("Lonestar", RuntimeEnvironment.getApplication().getString(R.string.app_name));

    watchdog.setProgress(10);
    idle(8999);
    assertEquals(0, timeouts);
    // 8999 ms gave no timeout and one more millisecond gives one, so the limit is 9000 ms after
    // the last progress.
    idle(1);
    assertEquals(1, timeouts);
    idle(60000);
    assertEquals(1, timeouts);

    watchdog.setProgress(20);
    assertEquals(1, retries);
    watchdog.setProgress(100);
    idle(60000);
    assertEquals(1, timeouts);
    assertEquals(1, retries);
  }
}
