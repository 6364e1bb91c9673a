package jp.co.midavex.core;

/**
 * Adds no members, so thread starting comes from ThreadRunner.
 */
public class ThreadLauncherChild extends ThreadRunner {

}
