package com.norvania.tools.log;

/**
 * Logs through android.util.Log. The tag is the simple class name of the given object (the
 * object itself when it is a String); the messages are joined, and a Throwable among them adds
 * its stack trace.
 */
public class Log {

	/**
	 * Used when the tag is null.
	 */
	private static final String DEFAULT_TAG = "Log";

	public static void LOG_V(Object tag, Object... msgs) {
		android.util.Log.v(toTag(tag), toMessage(msgs));
	}

	public static void LOG_W(Object tag, Object... msgs) {
		android.util.Log.w(toTag(tag), toMessage(msgs));
	}

	public static void LOG_E(Object tag, Object... msgs) {
		android.util.Log.e(toTag(tag), toMessage(msgs));
	}

	private static String toTag(Object tag) {
		if (tag == null) {
			return DEFAULT_TAG;
		}
		// Passing this tags the line with the caller's simple class name.
		return tag instanceof String ? (String) tag : tag.getClass().getSimpleName();
	}

	private static String toMessage(Object... msgs) {
		StringBuilder builder = new StringBuilder();
		// A null varargs array gives an empty message.
		if (msgs != null) {
			for (Object msg : msgs) {
				// A Throwable adds its full stack trace, not only its toString.
				if (msg instanceof Throwable) {
					builder.append(android.util.Log.getStackTraceString((Throwable) msg));
				} else {
					// A null element appends "null".
					builder.append(msg);
				}
			}
		}
		return builder.toString();
	}
}
