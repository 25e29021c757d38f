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
		public void onExpired(TimerCallback action);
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
	 * A timer is started on this callback.
	 */
	public void startTimer(TimerCallback action);

	/**
	 * Schedule a timer for this action.
	 */
	public boolean scheduleTimer(TimerCallback action, long delay);

	/**
	 * Add a listener to the now expiring timer action.
	 */
	public void addListener(TimerListener listener);

	/**
	 * The current time.
	 */
	public long getTime();
}
