package jp.co.midavex.core;

/**
 * At its default of 0, levels 2, 3 and 5 are all dropped.
 */
public final class Logger extends VarDumper {

	/** Messages with a level above this value are dropped. */
	protected static int logLevel = 0;

}
