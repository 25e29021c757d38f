package com.milalia.eptt.android.service;

import com.milalia.eptt.core.timer.TimerScheduler;

/**
 * Base type for timer tasks scheduled through the {@link RequestScheduler}.
 */

public abstract class ExpirableTask extends TimerScheduler.TimerCallback { }
