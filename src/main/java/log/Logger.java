/*
 * Static logging front end that formats printf-style messages and passes them to a fixed list of
 * sinks: logcat and an in-memory buffer. Each public level method goes through emit and then
 * emitWithThrowable. Level 1 (verbose) messages are filtered there and never reach a sink.
 */
package log;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class Logger {

	// Levels: 1 verbose, 2 debug, 3 info, 4 warn, 5 error.
	public static void debug(String format, Object... args) {
		emit(2, format, args);
	}

	public static void error(String format, Object... args) {
		emit(5, format, args);
	}

	public static void info(String format, Object... args) {
		emit(3, format, args);
	}

	public static void verbose(String format, Object... args) {
		emit(1, format, args);
	}

	public static void warn(String format, Object... args) {
		emit(4, format, args);
	}

	public static class MemoryLogSink implements LogSink {
		@Override
		public synchronized void log(int level, Throwable t, String format,
				Object... args) {
			// The Throwable is ignored here. Only the latest 1000 formatted messages are kept, and
			// the oldest is dropped first. The method is synchronized so that concurrent loggers
			// do not interleave the remove and add calls.
			String message = String.format(format, args);
			if (sink.size() >= 1000)
				sink.remove(0);
			sink.add(message);
		}

		private List<String> sink = new LinkedList<String>();
	}

	private static List<LogSink> sinks;

	static {
		// The sinks are fixed when the class loads, and no shown code adds or removes one.
		sinks = new ArrayList<LogSink>();
		sinks.add(new LogcatSink());
		sinks.add(new MemoryLogSink());
	}

	private static void emit(int level, String format, Object... args) {
		// The public methods always pass a null throwable, so this path never appends a stack
		// trace.
		emitWithThrowable(level, null, format, args);
	}

	private static void emitWithThrowable(int level, Throwable t,
			String format, Object... args) {

		// Verbose messages are dropped.
		if (level >= 2) {
			for (LogSink sink : sinks) {
				sink.log(level, t, format, args);
			}
		}
	}

	static class LogcatSink implements LogSink {
		@Override
		public void log(int priority, Throwable t, String format,
				Object... args) {

			String tag = "ivrjack";
			String message = String.format(format, args);

			// A stack trace is appended after the message, on a new line when the message is not
			// empty.
			if (t != null) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				t.printStackTrace(pw);
				if (message.length() != 0) {
					message += "\n";
				}

				message += sw.toString();
			}

			// Priorities outside 1 to 5 are formatted but never written.
			switch (priority) {
			case 1:
				Log.v(tag, message);
				break;

			case 2:
				Log.d(tag, message);
				break;

			case 3:
				Log.i(tag, message);
				break;

			case 4:
				Log.w(tag, message);
				break;

			case 5:
				Log.e(tag, message);
				break;

			}
		}
	}

	interface LogSink {
		public void log(int priority, Throwable t, String format,
				Object... args);
	}
}
