package com.pelvodor.atha;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * Runs a task on the main thread every {@link #INTERVAL_MS} milliseconds between start() and
 * stop(). The scheduled tick holds the helper only weakly, so a helper left running does not
 * keep its screen alive.
 */
public class BlinkHelper {
	private static final long INTERVAL_MS = 500;

	private final Runnable task;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Tick tick = new Tick(this);
	private boolean running;

	public BlinkHelper(Runnable task) {
		this.task = task;
	}

	/**
	 * Starts the repeats; does nothing when already running.
	 */
	public void start() {
		if (running) {
			return;
		}
		running = true;
		handler.postDelayed(tick, INTERVAL_MS);
	}

	/**
	 * Stops the repeats; does nothing when not running.
	 */
	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}

	private static final class Tick implements Runnable {
		private final WeakReference<BlinkHelper> helperRef;

		Tick(BlinkHelper helper) {
			helperRef = new WeakReference<BlinkHelper>(helper);
		}

		@Override
		public void run() {
			BlinkHelper helper = helperRef.get();
			if (helper != null && helper.running) {
				helper.task.run();
				helper.handler.postDelayed(this, INTERVAL_MS);
			}
		}
	}
}
