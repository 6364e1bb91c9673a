package jp.co.midavex.core;

/**
 * A message prints only when its level is at most Logger.logLevel. error uses 2, warn and notice
 * 3, trace 5.
 */
public class BaseLogger {

	/**
	 * Logs `[klass::message] fmt` formatted with logData, if logLevel is enabled.
	 * @param logLevel level of the message
	 * @param logType tag type
	 * @param klass class of logger caller
	 * @param message message prepended fmt format
	 * @param fmt format
	 * @param logData data to log
	 */
	protected static void log(int logLevel, String logType, @SuppressWarnings("rawtypes") Class klass, String message, String fmt, Object... logData) {
		// Checked before any formatting, so dropped messages skip String.format.
		if (logLevel > Logger.logLevel) {
			return;
		}
		// The class name and message become part of the format string, so a % in them is read as a
		// directive. For example, message "50%" makes formatting fail, and fmt is then printed
		// raw.
		BaseLogger.logFormatted(logLevel, logType, String.format("[%s::%s] %s", klass.getSimpleName(), message, fmt), logData);
	}

	/**
	 * Logs `[class of obj::message] fmt` formatted with logData, if logLevel is enabled.
	 * @param logLevel level of the message
	 * @param logType tag type
	 * @param obj object of logger caller
	 * @param message message prepended fmt format
	 * @param fmt format
	 * @param logData data to log
	 */
	protected static void log(int logLevel, String logType, Object obj, String message, String fmt, Object... logData) {
		if (logLevel > Logger.logLevel) {
			return;
		}
		// When the level is enabled, a null obj throws NullPointerException here.
		BaseLogger.logFormatted(logLevel, logType, String.format("[%s::%s] %s", obj.getClass().getSimpleName(), message, fmt), logData);
	}

	/**
	 * Text will be formatted as `[logType] fmt % logData\n` then it is logged.
	 * If formatting fails, fmt is logged unformatted.
	 * @param logLevel level of the message
	 * @param logType tag type
	 * @param fmt format
	 * @param logData data to log
	 */
	protected static void logFormatted(int logLevel, String logType, String fmt, Object... logData) {
		// Repeated here because trace(String) and VarDumper call this method directly.
		if (logLevel > Logger.logLevel) {
			return;
		}
		String wrapped;
		try {
			// Example: logType "warn", fmt "%s items" and logData {3} give "[warn] 3 items\n".
			wrapped = String.format("[%s] %s\n", logType, String.format(fmt, logData));
        }catch(Exception e){
        	// On any formatting exception, fmt is printed unformatted and logData is dropped.
        	wrapped = String.format("[%s] %s\n", logType, fmt);
        }

		// levels above 3 go to stdout, the rest to stderr
		if(logLevel > 3) {
			System.out.print(wrapped);
		}else{
			System.err.print(wrapped);
		}
	}

	/**
	 * Logs at level 2 with the "error" tag.
	 * @see Logger.log
	 */
	public static void error(Class klass, String message, String fmt, Object... logData) {
		Logger.log(2, "error", klass, message, fmt, logData);
	}

	/**
	 * Logs at level 2 with the "error" tag.
	 * @see Logger.log
	 */
	public static void error(Object obj, String message, String fmt, Object... logData) {
		Logger.log(2, "error", obj, message, fmt, logData);
	}

	/**
	 * Logs fmt at level 5 with the "trace" tag.
	 * @see Logger.logFormatted
	 */
	public static void trace(String fmt) {
		// The one-null array gives String.format a single null argument, so one %s prints "null".
		Logger.logFormatted(5, "trace", fmt, new Object[]{null});
	}

	/**
	 * Logs at level 3 with the "warn" tag.
	 * @see Logger.log
	 */
	public static void warn(Class klass, String message, String fmt, Object... logData) {
		Logger.log(3, "warn", klass, message, fmt, logData);
	}

	/**
	 * Logs at level 3 with the "warn" tag.
	 * @see Logger.log
	 */
	public static void warn(Object obj, String message, String fmt, Object... logData) {
		Logger.log(3, "warn", obj, message, fmt, logData);
	}

	/**
	 * Logs at level 5 with the "trace" tag.
	 * @see Logger.log
	 */
	public static void trace(Class klass, String message, String fmt, Object... logData) {
		Logger.log(5, "trace", klass, message, fmt, logData);
	}

	/**
	 * Logs at level 3 with the "notice" tag.
	 * @see Logger.log
	 */
	public static void notice(Object obj, String message, String fmt, Object... logData) {
		Logger.log(3, "notice", obj, message, fmt, logData);
	}

	/**
	 * Logs at level 5 with the "trace" tag.
	 * @see Logger.log
	 */
	public static void trace(Object obj, String message, String fmt, Object... logData) {
		Logger.log(5, "trace", obj, message, fmt, logData);
	}
}
