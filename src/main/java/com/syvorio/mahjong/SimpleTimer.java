package com.syvorio.mahjong;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.util.Locale;

/**
 * A simple handler based timer which calls back with an "elapsed"
 * time during the time of execution between a start and an end time.
 *  The final elapsed time is available when the {@link #stop()} method
 *  has been called.
 */
public class SimpleTimer implements Handler.Callback {

  // A timer task
  private static final int TICK_TASK = 1;

  // One hour in seconds
  private static final int HOUR = 60 * 60;

  // One minute in seconds
  private static final int MINUTE = 60;

  // Base time
  private long baseTime;

  // Elapsed time
  private long elapsed;

  public interface Callback {

    /**
     * The only call back - allow the listener to handle an update.
     * @param elapsed the number of millis since the base time.
     */
    void onTimerUpdate(long elapsed);

  }


  private Handler handler = new Handler(this);
  private Callback callback;
  private boolean started = false;

  /**
   * Construct a Timer class.
   * @param callback must be non-null.
   */
  public SimpleTimer(Callback callback) {
    // Checked up front because every update calls the callback without a null check.
    if (callback == null) {
      throw new NullPointerException("Timer class must have callback");
    }
    this.callback = callback;
  }


  /**
   * Set the initial "baseTime". This will trigger an initial
   * callback.
   * @param base the base time, as might be returned by a call
   * to {@link SystemClock#elapsedRealtime()}.
   */
  public void setBase(long base) {
    // An update fires here even when the timer is not started.
    baseTime = base;
    // Initial update
    long now = SystemClock.elapsedRealtime();
    dispatchTimeUpdate(now);
  }

  /**
   * The elapsed time in millis since the base time, as of the last update.
   */
  public long getElapsed() {
    return elapsed;
  }

  /**
   * Start tick tock. A subsequent call to {@link #setBase(long)}
   * will cause a jump in time.
   */
  public void start() {
    started = true;
    updateRunning();
  }


  /**
   * Stop the timer. Has no effect if the timer is already
   * stopped.
   */
  public void stop() {
    started = false;
    updateRunning();
  }


  /**
   * Util method to format a length of time as a string H:mm:ss
   * @param elapsed number of millis
   * @return a string in Hours:Minutes:Seconds, or Minutes:Seconds under an hour.
   */
  public static String getAsText(long elapsed) {
    // Whole seconds only; 3,725,999 ms gives 3725 s, then h=1, m=2, s=5, shown as "1:02:05".
    long seconds = elapsed / 1000;
    int h = (int)(seconds / HOUR);
    seconds -= h * HOUR;
    int m = (int)(seconds / MINUTE);
    seconds -= m * MINUTE;

    if (h > 0) {
      return String.format(Locale.US, "%d:%02d:%02d", h, m, seconds);
    }
    else {
      // Minutes are not padded under an hour: 65,000 ms shows as "1:05".
      return String.format(Locale.US, "%d:%02d", m, seconds);
    }
  }


  /**
   * Recalculate the elapsed time and pass it to the callback.
   */
  private void dispatchTimeUpdate(long now) {
    // Measured against the last base, so a base set after start() makes the reported time jump.
    elapsed = now - baseTime;
    callback.onTimerUpdate(elapsed);
  }

  private void updateRunning() {
    if (started) {
      // The tick is queued before the immediate update, so a callback that calls stop() still
      // removes it.
      handler.sendEmptyMessageDelayed(TICK_TASK, 1000);
      long now = SystemClock.elapsedRealtime();
      dispatchTimeUpdate(now);
    }
    else {
      handler.removeMessages(TICK_TASK);
    }
  }

  @Override
  public boolean handleMessage(Message msg) {
    switch (msg.what) {
      case TICK_TASK: {
        // Clears any duplicate tick queued by repeated start() calls, so only one tick chain runs
        // at a time.
        handler.removeMessages(TICK_TASK);
        handler.sendEmptyMessageDelayed(TICK_TASK, 1000);
        // Tick tock
        long now = SystemClock.elapsedRealtime();
        dispatchTimeUpdate(now);
        break;
      }
    }
    // Every message is reported as handled, including unknown ones.
    return true;
  }


}
