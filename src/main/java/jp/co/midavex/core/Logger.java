package jp.co.midavex.core;

/**
 * At its default of 0, levels 2 to 5 are all dropped.
 */
public final class Logger extends VarDumper {

	/** Messages with a level above this value are dropped. */
	protected static int logLevel = 0;

	/**
	 * Logs at level 4 with the "info" tag.
	 * @see Logger.log
	 */
	public static void info(Class klass, String message, String fmt, Object... logData) {
		Logger.log(4, "info", klass, message, fmt, logData);
	}

	/**
	 * Logs at level 4 with the "debug" tag.
	 * @see Logger.log
	 */
	public static void debug(Object obj, String message, String fmt, Object... logData) {
		Logger.log(4, "debug", obj, message, fmt, logData);
	}

	/**
	 * Logs the text of obj at level 5 with the "trace" tag.
	 * @see Logger.logFormatted
	 */
	public static void trace(Object obj) {
		Logger.logFormatted(5, "trace", "%s", obj);
	}

}
