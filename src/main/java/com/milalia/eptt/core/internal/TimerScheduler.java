package com.milalia.eptt.core.internal;

/**
 * A timer event dispatcher.
 */
public interface TimerScheduler {
	/**
	 * Listen for expired timer events.
	 */
	public interface TimerListener {
		/**
		 * Called with the callback whose timer has just expired.
		 */
		public void onTimerExpired(TimerCallback action);
	}

	/**
	 * This is the object that will be called back at a scheduled time in
	 * future.
	 */
	public abstract class TimerCallback {
		/**
		 * toString returns this value, so a subclass can overwrite it to label its timer.
		 */
		protected String name = "Timer";

		public abstract void expired();

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Schedule a timer for this action. Scheduling the same callback again moves its timer.
	 */
	public boolean scheduleTimer(TimerCallback action, long delay);

	/**
	 * Cancel the timer of this action, if any.
	 */
	public void cancelTimer(TimerCallback action);

	/**
	 * Add a listener to the now expiring timer action.
	 */
	public void addListener(TimerListener listener);

	/**
	 * The current time in milliseconds.
	 */
	public long currentTimeMillis();
}
