package com.milalia.eptt.android.service;

import com.milalia.eptt.core.internal.TimerScheduler;

/**
 * Base type for timer tasks scheduled through the {@link RequestScheduler}.
 */

public abstract class ExpirableTask extends TimerScheduler.TimerCallback { }
