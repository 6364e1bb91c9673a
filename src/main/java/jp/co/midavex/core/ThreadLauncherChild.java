/*
 * Adds no members; inherits ThreadRunner's thread start and TaskQueue's queries.
 */
package jp.co.midavex.core;

public class ThreadLauncherChild extends ThreadRunner {

}
