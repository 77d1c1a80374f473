/*
 * Keeps the deadline as an elapsedRealtime instant while running and as a remaining duration while
 * paused; pause and resume convert between the two. A self-reposting Runnable on a main-looper
 * Handler drives the ticks. create() must run first to load the full duration.
 */
package com.melsarel.hk.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A countdown on the main thread that can be paused and resumed. It ticks every interval and calls
 * onFinish() once when the time runs out. Created with runAtStart false, create() leaves it paused
 * until resume().
 */
public abstract class CountDownTimerWithPause {
	private final long millisInFuture;
	private final long countDownInterval;
	private final boolean runAtStart;
	private long stopTimeInFuture;
	private long pauseTimeRemaining;
	private boolean running = false;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			long millisLeft = stopTimeInFuture - SystemClock.elapsedRealtime();
			if (millisLeft <= 0) {
				running = false;
				onFinish();
			} else {
				onTick(millisLeft);
				// Capping the delay at the time left makes the last run land on the deadline. With
				// interval 1000 and 300 ms left, the next run comes in 300 ms and calls onFinish.
				handler.postDelayed(this, Math.min(countDownInterval, millisLeft));
			}
		}
	};

	public CountDownTimerWithPause(long millisInFuture, long countDownInterval, boolean runAtStart) {
		this.millisInFuture = millisInFuture;
		this.countDownInterval = countDownInterval;
		this.runAtStart = runAtStart;
	}

	public abstract void onTick(long millisUntilFinished);

	public abstract void onFinish();

	public final CountDownTimerWithPause create() {
		pauseTimeRemaining = millisInFuture;
		if (runAtStart)
			resume();
		return this;
	}

	public void pause() {
		if (running) {
			// For example, a 60000 ms timer paused 15500 ms after resume stores 44500. The next
			// resume adds that to the current clock.
			pauseTimeRemaining = stopTimeInFuture - SystemClock.elapsedRealtime();
			running = false;
			handler.removeCallbacks(tick);
		}
	}

	public void resume() {
		if (isPaused()) {
			stopTimeInFuture = SystemClock.elapsedRealtime() + pauseTimeRemaining;
			running = true;
			handler.post(tick);
		}
	}

	public final void cancel() {
		running = false;
		// Zero remaining makes isPaused false, so resume() does nothing after cancel until
		// create() loads the duration again.
		pauseTimeRemaining = 0;
		handler.removeCallbacks(tick);
	}

	public boolean isRunning() {
		return running;
	}

	public boolean isPaused() {
		return !running && pauseTimeRemaining > 0;
	}
}
