/*
 * Concrete DebugLog sink that is installed as the shared instance by create() and read back
 * through getInstance(). Each output line gets a timestamp and is forwarded to an Observer chosen
 * by severity. The line is also queued in a static list, and flush() writes the queue to a
 * rotating set of files named debug-0 to debug-(max-1) once it reaches bufferFlushSize. Startup
 * resumes the most recently modified file unless it is already over the size limit. flush() moves
 * to the next slot, truncating it, when the current file is over a day old or too large.
 */
package com.milalia.eptt.jcommon;

import com.milalia.eptt.core.internal.DebugLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class Debugger extends DebugLog {
	private final static String TAG = "Debugger";
	private static final int BUFFER_LENGTH = 256;
	public static final String DEBUG_FILENAME_PREFIX = "debug-";

	private static final String TIMESTAMP_FORMAT = "MM-dd HH:mm:ss.SSS z";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is measured from when the file was opened, not from
	 * the last write.
	 */
	private static final long LOG_ROTATION_DURATION = 24 * 60 * 60 * 1000;
	private static final long DEFAULT_maxFileSize = 1000 * 1000; // one megabyte
	public static final int DEFAULT_maxDebugFiles = 10;

	public interface Observer {
		void e(String tag, String message);
		void exception(String tag, String message, Throwable throwable);
		void i(String tag, String message);
		void s(String tag, String message);
		void w(String tag, String message);
	}

	public static final int BUFFER_FLUSH_SIZE = 20; // tune this value if needed

	/**
	 * The threshold is static, so setBufferFlushSize affects every later output() and exception()
	 * call.
	 */
	private static int bufferFlushSize = BUFFER_FLUSH_SIZE;

	private Observer observer;
	private String directory;
	private int maxDebugFiles;
	private long maxFileSize;

	private Debugger(String directory, Observer observer, int maxDebugFiles, long maxFileSize) {
		this.observer = observer;
		this.directory = directory;
		this.maxDebugFiles = maxDebugFiles;
		this.maxFileSize = maxFileSize;
		// With a null directory no file is opened here, so fout stays null until flush() tries
		// openNewFile.
		if (this.directory == null) {
			w(TAG, "Fail directory null");
			return;
		}
		File dir = new File(this.directory);
		// A failed mkdirs only logs a warning. The constructor still goes on to open a file, and
		// that failure is reported through the observer.
		dir.mkdirs();
		if(!dir.exists()) {
			w(TAG, "Fail invalid directory");
		}
		// true means append to the chosen file, and false means start the chosen slot empty.
		boolean shouldUseLastFile = determineStartingFileNum();
		openNewFile(shouldUseLastFile);
	}

	// pending log lines, written to the debug file by flush()
	private static List<StringBuffer> buffers = new LinkedList<StringBuffer>();

	public static void create(String dir, Observer receiver) {
		create(dir, receiver, DEFAULT_maxDebugFiles, DEFAULT_maxFileSize);
	}

	public static void create(String dir, Observer receiver, int maxDebugFiles, long maxFileSize) {
		Debugger existingLog = getInstance();
		if (existingLog != null) {
			// Only the old stream is closed. The static buffers list survives and is written by
			// the new instance.
			existingLog.closeFile();
		}
		out = new Debugger(dir, receiver, maxDebugFiles, maxFileSize);
		Debugger.setFilter(0xFF);
	}

	public static void setBufferFlushSize(int newSize) {
		bufferFlushSize = newSize;
	}

	private PrintStream fout = null;
	private File currentDebugFile = null;
	private long lastLogTime = 0;
	private int nextDebugFileNum = 0;

	public static Debugger getInstance() {
		return (Debugger) Debugger.out;
	}

	// picks the most recently modified debug file as the current one. if it
	// exceeds the size limit, advance to the next file and return false so
	// that a new file is created; otherwise return true to keep appending to it
	private boolean determineStartingFileNum() {
		// When no debug files exist, lastModified() returns 0 for each, which beats
		// Long.MIN_VALUE. So slot 0 is chosen with size 0 and opened in append mode. Example with
		// 10 files: debug-3 is newest at 1.2 MB, over 1 MB, so nextDebugFileNum becomes 4 and
		// false is returned.
		long lastModifiedFileSize = 0;
		boolean shouldCreateFile = false;
		long latestDateMod = Long.MIN_VALUE;
		int codeOfCurrentFile = -1;

		for (int i = 0; i < maxDebugFiles; i++) {
			File file = getDebugFile(i);
			if (file != null) {
				long modDate = file.lastModified();
				if (modDate > latestDateMod) {
					lastModifiedFileSize = file.length();
					latestDateMod = modDate;
					codeOfCurrentFile = i;
				}

			}
		}

		if (codeOfCurrentFile != -1) {
			nextDebugFileNum = codeOfCurrentFile;
		}

		if (lastModifiedFileSize > maxFileSize) {
			shouldCreateFile = true;
		}

		if (shouldCreateFile) {
			nextDebugFileNum = ((nextDebugFileNum + 1) % maxDebugFiles);
		}

		return !shouldCreateFile;
	}

	public String getDebugDirectory() {
		return this.directory;
	}

	public String getDebugFileName(int code) {
		// Example: directory "/logs" and code 3 give "/logs/debug-3".
		return this.directory + "/" + DEBUG_FILENAME_PREFIX + Integer.toString(code);
	}

	public File getDebugFile(int code) {
		return (new File(getDebugFileName(code)));
	}

	public int getMaxDebugFiles() {
		return maxDebugFiles;
	}

	/**
	 * Opens slot nextDebugFileNum and then advances the index modulo maxDebugFiles, so the next
	 * rotation overwrites the following slot. If opening fails, fout stays null and the index is
	 * not advanced.
	 */
	private synchronized void openNewFile(boolean append) {
		observer.i(TAG,
				"openNewFile: " + nextDebugFileNum + ", append: " + append + ", 0x" + Integer.toHexString(getFilter()).toUpperCase(Locale.getDefault()));
		currentDebugFile = getDebugFile(nextDebugFileNum);
		try {
			if (fout != null) {
				fout.close();
				fout = null;
			}
			fout = new PrintStream(new FileOutputStream(currentDebugFile, append));
			// flush() checks this open time for the one-day rotation.
			lastLogTime = System.currentTimeMillis();
			nextDebugFileNum = ((nextDebugFileNum + 1) % maxDebugFiles);
		} catch (FileNotFoundException e) {
			observer.e("DEBUGGER", "FAILURE OPENING NEW FILE: " + currentDebugFile);
		}
	}

	private synchronized void closeFile() {
		if (fout != null) {
			fout.close();
			fout = null;
		}
	}

	@Override
	protected synchronized void output(int severity, StringBuffer s) {
		try {
			// If the insert throws, the line is still sent and queued, just without a timestamp.
			s.insert(0, getTime() + ": ");
		} catch (java.lang.StringIndexOutOfBoundsException e) {
			observer.w(TAG, "Failed to insert time into message: " + BUFFER_LENGTH + ": " + s.length() + ": " + s);
		}

		// Severities 1, 4 and 16 go to observer.e, 32 to s, 8 to i and 2 to w. Any other value
		// reaches only the file buffer.
		switch (severity) {
		case 4:
		case 16:
			observer.e("ESCHAT", s.toString());
			break;
		case 1:
			observer.e("ESCHAT", s.toString());
			break;
		case 32:
			observer.s("ESCHAT", s.toString());
			break;
		case 8:
			observer.i("ESCHAT", s.toString());
			break;
		case 2:
			observer.w("ESCHAT", s.toString());
			break;
		}

		// The buffer is queued by reference. With the default size of 20, the 20th queued line
		// triggers a write.
		buffers.add(s);
		if (buffers.size() >= bufferFlushSize) {
			flush();
		}
	}

	@Override
	// outputs the exception as the stack trace, so it needs to be the last debug
	// output
	// buffer is optional
	protected void exception(int severity, StringBuffer s, Throwable e) {
		synchronized (this) {
			// A null s is still queued. In flush() its toString() throws inside the per-line
			// catch, so that entry is skipped.
			String msg = (s != null) ? s.toString() : null;
			observer.exception("ESCHAT", msg, e);
			buffers.add(s);
			if (e != null) {
				synchronized (this) {
					StringWriter writer = new StringWriter();
					PrintWriter printer = new PrintWriter(writer);
					e.printStackTrace(printer);
					printer.flush();
					printer.close();
					// The whole stack trace becomes a single queued entry that follows the
					// message.
					buffers.add(writer.getBuffer());
				}
			}
			if (buffers.size() >= bufferFlushSize) {
				flush();
			}
		}
	}

	public synchronized void flush() {
		// A new file (truncated) is opened when there is no stream, when the open time is more
		// than a day ago, or when the file is over maxFileSize. For example, at the default limit
		// a 1,000,001-byte file forces the switch.
		if (fout == null || currentDebugFile == null
				|| (System.currentTimeMillis() - lastLogTime) > Debugger.LOG_ROTATION_DURATION
				|| currentDebugFile.length() > maxFileSize) {
			openNewFile(false);
		}
		if (fout != null) {
			int bufCount = buffers.size();
			for (int i = 0; i < bufCount; i++) {
				try {
					// Each entry ends with a newline. An exception on one entry drops only that
					// entry.
					fout.append(buffers.get(i).toString());
					fout.append("\n");
				} catch (Exception e) {
				}
			}
			fout.flush();
		} else {
			observer.e("DEBUGGER", "FLUSH FAILURE. CLEARING BUFFERS");
		}
		// Always clear buffers, since file write can fail.
		buffers.clear();
	}

	@Override
	protected synchronized StringBuffer allocateStringBuffer() {
		// The 256-character capacity is only a starting size, and the buffer grows when needed.
		return new StringBuffer(BUFFER_LENGTH);
	}

	public static String getTime() {
		Calendar logTime = Calendar.getInstance();

		// A fresh formatter is made on every call, so no formatter state is shared between
		// threads. The pattern gives month-day, time to milliseconds and the zone name.
		SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);

		return sdf.format(logTime.getTime());
	}

	// Static Log API

	// Handy mechanism to log information, tagged as ESCHAT
	public static void i(String subsystem, String message) {
		// Severity 8 maps to observer.i in output().
		Debugger.debug7(8, subsystem, " ", message, null, null, null, null, null);
	}

	public static void s(String subsystem, String message) {
		// Severity 32 maps to observer.s in output().
		Debugger.debug2(32, subsystem, " ", message);
	}

	// Handy mechanism to log errors, tagged as ESCHAT
	public static void e(String subsystem, String message) {
		// Severity 1 maps to observer.e in output().
		Debugger.debug2(1, subsystem, " ", message);
	}

	public static void e(String subsystem, String message, Exception e) {
		// The exception is appended to the logged line, and its stack trace is also printed to
		// standard error.
		Debugger.debug4(1, subsystem, " ", message, " ", e);
		e.printStackTrace();
	}

	public static void w(String subsystem, String message) {
		Debugger.debug2(2, subsystem, " ", message);
	}
	
	/**
	 * Same severity as w(String, String). Unlike e(...), it does not print the stack trace.
	 */
	public static void w(String subsystem, String message, Exception e) {
		Debugger.debug4(2, subsystem, " ", message, " ", e);
	}
}
