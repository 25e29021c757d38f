package com.milalia.eptt.android.common.data;

import android.util.Log;

import com.milalia.eptt.jcommon.Debugger;

/**
 * Sends every debug line to the Android log as well; sensitive lines (s) go out at verbose level.
 */
public class DebugSink implements Debugger.Observer {
    @Override
    public void e(String tag, String message) {
        Log.e(tag, message);
    }

    @Override
    public void exception(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    @Override
    public void i(String tag, String message) {
        Log.i(tag, message);
    }

    @Override
    public void s(String tag, String message) {
        Log.v(tag, message);
    }

    @Override
    public void w(String tag, String message) {
        Log.w(tag, message);
    }
}
