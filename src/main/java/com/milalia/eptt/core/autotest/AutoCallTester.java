/*
 * Drives automated test calls with one reusable timer. start arms the timer, and each expiry calls
 * advance, which steps through the states. INTER_CALL moves to RECORD, starting the call and
 * pressing PTT, and RECORD moves to PLAY, releasing PTT. PLAY goes back to RECORD, or after
 * cycleLimit rounds ends the call and returns to INTER_CALL. Each step schedules the next expiry,
 * and stop cancels the timer and disables the tester.
 */
package com.milalia.eptt.core.autotest;

import com.milalia.eptt.core.internal.DebugLog;
import com.milalia.eptt.core.internal.TimerScheduler;

public class AutoCallTester {
	public interface Callback {
		void onCallStart(int participant);
		void onCallEnd();
		void onPttPress();
		void onPttRelease();
	}

	public enum State {
		DISABLED, RECORD, PLAY, INTER_CALL
	}

	/**
	 * An inner class whose fields the outer class reads directly; only the initial delay and the
	 * participant are exposed.
	 */
	public class Settings {
		private int cycleLimit = 4;	//  4 rounds of record/play
		private int playFactor = 0;	//  play time x record time
		private int initialDelay = 10000;
		private int interCallDelay = 30000;
		private int recordTime = 5000;
		private int playDelay = 6000;
		private int playOffset = 8000;
		private int participant = -1;

		public int getInitialDelay() {
			return initialDelay;
		}

		public void setParticipant(int participant) {
			this.participant = participant;
		}
	}

	private Settings settings = new Settings();
	private State state = State.DISABLED;
	private int cycleCount = 0;
	private long pressTime;
	private AutomateTimer timer = new AutomateTimer();
	private TimerScheduler scheduler;
	private Callback callback;

	public AutoCallTester(TimerScheduler scheduler, AutoCallTester.Callback callback) {
		this.scheduler = scheduler;
		this.callback = callback;
	}

	public State getState() {
		return state;
	}

	public Settings getSettings() {
		return settings;
	}

	public void start() {
		// Does nothing unless the tester is disabled and setParticipant gave a positive number, so
		// the default of -1 keeps it off.
		if ((state == State.DISABLED) && (settings.participant > 0)) {
			state = State.INTER_CALL;
			scheduler.scheduleTimer(timer, settings.getInitialDelay());
		}
	}

	public void stop() {
		DebugLog.debug1(8, "ACT", " Stop AutoCallTester");
		scheduler.cancelTimer(timer);
		state = State.DISABLED;
	}

	private void advance() {
		switch (state) {
		case DISABLED:
			DebugLog.debug1(2, "ACT", " AutoCallTester disabled");
			break;

		case INTER_CALL:
			DebugLog.debug1(8, "ACT", " START CALL");
			state = State.RECORD;
			cycleCount = 0;
			pressTime = System.currentTimeMillis();
			scheduler.scheduleTimer(timer, settings.recordTime);
			callback.onCallStart(settings.participant);
			callback.onPttPress();					
			break;

		case RECORD: {
			final long releaseTime = System.currentTimeMillis();
			final long recordTime = releaseTime - pressTime;
			DebugLog.debug1(8, "ACT", " RELEASE PTT: " + recordTime);
			callback.onPttRelease();
			state = State.PLAY;
			// With the default playFactor of 0 the wait is just playOffset, 8000 ms. With a factor
			// of 1 and a measured 5000 ms record, it is 8000 + (5000 + 6000) * 1 = 19000 ms.
			scheduler.scheduleTimer(timer, settings.playOffset + (recordTime + settings.playDelay) * settings.playFactor);
			}
			break;

		case PLAY:
			DebugLog.debug1(8, "ACT", " PRESS PTT");
			cycleCount += 1;
			// cycleCount counts only the repeat presses, so with cycleLimit 4 a call has the first
			// press plus three more.
			if (cycleCount < settings.cycleLimit) {
				state = State.RECORD;
				pressTime = System.currentTimeMillis();
				callback.onPttPress();
				scheduler.scheduleTimer(timer, settings.recordTime);
			}
			else {
				DebugLog.debug1(8, "ACT", " END CALL: ");
				callback.onCallEnd();
				state = State.INTER_CALL;
				scheduler.scheduleTimer(timer, settings.interCallDelay);
			}
			break;
		}
	}

	private final class AutomateTimer extends TimerScheduler.TimerCallback {
		public AutomateTimer() {
			name = "AutomateTimer";
		}
		@Override
		public void expired() {
			advance();
		}
	}
}
