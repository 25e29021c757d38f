package com.milalia.eptt;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Map;

/**
 * Surefire's listener in each test JVM (pom): a test, or the time between two, that makes no progress for
 * five minutes prints every thread's stack and ends the JVM, so that a hung test fails the build with its
 * cause instead of holding CI (surefire's own fork timeout reports, but does not stop, a hung JVM).
 */
public class TestWatchdog extends RunListener {
    private static final long LIMIT_MS = Long.getLong("test.watchdog.seconds", 300) * 1000;
    private volatile long deadline = Long.MAX_VALUE;
    private volatile String current = "before the first test";

    @Override
    public void testRunStarted(Description description) {
        progress("before the first test");
        Thread watchdog = new Thread(this::watch, "test-watchdog");
        watchdog.setDaemon(true);
        watchdog.start();
    }

    @Override
    public void testStarted(Description description) {
        progress(description.getDisplayName());
    }

    @Override
    public void testFinished(Description description) {
        progress("after " + description.getDisplayName());
    }

    @Override
    public void testRunFinished(Result result) {
        deadline = Long.MAX_VALUE;
    }

    private void progress(String where) {
        current = where;
        deadline = System.currentTimeMillis() + LIMIT_MS;
    }

    private void watch() {
        while (System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
        StringBuilder dump = new StringBuilder("HUNG " + LIMIT_MS / 1000 + " s: " + current + "\n");
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            dump.append('"').append(t.getKey().getName()).append("\" ").append(t.getKey().getState()).append('\n');
            for (StackTraceElement e : t.getValue()) {
                dump.append("\tat ").append(e).append('\n');
            }
        }
        // straight to the process's stderr: surefire's own stream may not be flushed before the halt
        PrintStream err = new PrintStream(new FileOutputStream(FileDescriptor.err), true);
        err.println(dump);
        Runtime.getRuntime().halt(1);
    }
}
