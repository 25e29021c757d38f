package com.milalia.eptt.core.internal;

/**
 * Static logging front end that formats messages and hands them to the sink held in out, an
 * instance supplied through the abstract methods below.
 */
public abstract class DebugLog {
	/* Filters */
	public static final int ERROR = 0x01;
	public static final int WARN = 0x02;
	public static final int STATE = 0x04;
	public static final int DEBUG = 0x08;
	public static final int DEBUG_SENSITIVE = 0x20;
	public static final int EXCEPTION = 0x10;

	public static final int MAX_MESG_LENGTH = 160;

	/**
	 * The default filter enables every level except DEBUG_SENSITIVE, so sensitive messages stay
	 * silent until setFilter adds 0x20.
	 */
	private static int filter = ERROR | WARN | STATE | DEBUG
			| EXCEPTION;
	/**
	 * The output sink for debug and exception messages.
	 */
	protected static DebugLog out;

	/**
	 * The internal buffer we use for hex dump output strings.
	 */
	private static StringBuffer hexDumpBuf = new StringBuffer(1024);

	/**
	 * Set which levels are displayed.
	 */
	public static void setFilter(int level) {
		// The change is logged before the new filter applies, and it goes straight to output at
		// STATE without passing the filter check.
		if (out != null) {
			StringBuffer buf = getBuf();
			buf.append("DEBUG: setFilter: ").append(level);
			out.output(STATE, buf);
		}
		filter = level;
	}

	public static int getFilter() {
		return filter;
	}

	public static void debug0(int level, String msg) {
		debug9(level, msg, null, null, null, null, null, null, null, null, null);
	}

	public static void debug1(int level, String msg, Object o1) {
		debug9(level, msg, o1, null, null, null, null, null, null, null, null);
	}

	public static void debug2(int level, String msg, Object o1, Object o2) {
		debug9(level, msg, o1, o2, null, null, null, null, null, null, null);
	}

	public static void debug3(int level, String msg, Object o1, Object o2,
			Object o3) {
		debug9(level, msg, o1, o2, o3, null, null, null, null, null, null);
	}

	public static void debug4(int level, String msg, Object o1, Object o2,
			Object o3, Object o4) {
		debug9(level, msg, o1, o2, o3, o4, null, null, null, null, null);
	}

	public static void debug5(int level, String msg, Object o1, Object o2,
			Object o3, Object o4, Object o5) {
		debug9(level, msg, o1, o2, o3, o4, o5, null, null, null, null);
	}

	public static void debug6(int level, String msg, Object o1, Object o2,
			Object o3, Object o4, Object o5, Object o6) {
		debug9(level, msg, o1, o2, o3, o4, o5, o6, null, null, null);
	}

	public static void debug7(int level, String msg, Object o1, Object o2,
			Object o3, Object o4, Object o5, Object o6, Object o7) {
		debug9(level, msg, o1, o2, o3, o4, o5, o6, o7, null, null);
	}

	public static void debug8(int level, String msg, Object o1, Object o2,
			Object o3, Object o4, Object o5, Object o6, Object o7, Object o8) {
		debug9(level, msg, o1, o2, o3, o4, o5, o6, o7, o8, null);
	}

	public static void debug9(int level, String msg, Object o1, Object o2,
			Object o3, Object o4, Object o5, Object o6, Object o7, Object o8,
			Object o9) {
		// A level passes only when all of its bits are enabled, so a combined level such as ERROR
		// | WARN (0x03) needs both enabled.
		if ((filter & level) != level) {
			return;
		}

		// With no sink set, getBuf returns null and the message is dropped here.
		StringBuffer buf = getBuf();
		if (buf == null) {
			return;
		}

		// Arguments are appended with no separator and null ones are skipped, so msg must carry
		// its own spacing.
		buf.append(getLevelName(level)).append(": ").append(msg);
		if (o1 != null) {
			buf.append(o1);
		}
		if (o2 != null) {
			buf.append(o2);
		}
		if (o3 != null) {
			buf.append(o3);
		}
		if (o4 != null) {
			buf.append(o4);
		}
		if (o5 != null) {
			buf.append(o5);
		}
		if (o6 != null) {
			buf.append(o6);
		}
		if (o7 != null) {
			buf.append(o7);
		}
		if (o8 != null) {
			buf.append(o8);
		}
		if (o9 != null) {
			buf.append(o9);
		}

		if (out != null) {
			out.output(level, buf);
		} else {
			System.out.println("Level: " + level + ": " + buf);
		}
	}

	/**
	 * With no sink set, the throwable and its stack trace go to standard output.
	 */
	public static void exception(Throwable t) {
		if (out != null) {
			out.exception(EXCEPTION, null, t);
		} else {
			System.out.println(t.toString());
			t.printStackTrace();
		}
	}

	/**
	 * This takes the array of bytes and formats a hex display of the data into
	 * the shared hex dump StringBuffer. It is very simple and just prints out
	 * the hex value of each byte in the array. No line breaks are inserted
	 * anywhere and there is no prefixing on the hex display. There is a space
	 * between every group of 4 bytes (this makes comparison visually easier).
	 */
	public static StringBuffer hexDump(byte[] array, int start, int length) {
		// hexDumpBuf is shared, so it is cleared and filled under its lock. For example, bytes 0a
		// ff 00 01 7f give "0aff0001 7f".
		synchronized (hexDumpBuf) {
			hexDumpBuf.setLength(0);
			for (int i = 0; i < length; i++) {
				// Masking with 0xff turns a negative byte such as -1 into 255 ("ff") instead of a
				// sign-extended value.
				String value = Integer.toHexString(array[start + i] & 0xff);

				if (i > 0 && i % 4 == 0) {
					hexDumpBuf.append(" ");
				}

				// Pads single-digit values so that every byte takes two characters.
				if (value.length() < 2) {
					hexDumpBuf.append("0");
				}
				hexDumpBuf.append(value);
			}

			return new StringBuffer(hexDumpBuf);
		}
	}

	private static StringBuffer getBuf() {
		if (out != null) {
			StringBuffer buf = out.allocateStringBuffer();
			return buf;
		}
		return null;
	}

	public static String getLevelName(int level) {
		// Only single levels are named; a combined level or any other value gives "UNKNOWN".
		if (level == ERROR) {
			return "ERROR";
		} else if (level == WARN) {
			// The leading space pads WARN to five characters, the width of ERROR, STATE and DEBUG.
			return " WARN";
		} else if (level == STATE) {
			return "STATE";
		} else if (level == DEBUG) {
			return "DEBUG";
		} else if (level == DEBUG_SENSITIVE) {
			return "SENSITIVE";
		} else if (level == EXCEPTION) {
			return "EXCEPTION";
		} else {
			return "UNKNOWN";
		}
	}

	/*
	 * Implementation interface.
	 */

	/**
	 * This allocates a new StringBuffer which is used for the debug output
	 * message. The message parameters are then appended to the allocated
	 * StringBuffer and then the output method is called.
	 */
	protected abstract StringBuffer allocateStringBuffer();

	protected abstract void output(int level, StringBuffer buf);

	protected abstract void exception(int level, StringBuffer buf, Throwable t);
}
