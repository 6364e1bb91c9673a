package jp.co.midavex.core;

/**
 * Adds no members and only extends the chain of static helper classes.
 */
public class ApplicationLink extends ApplicationFinder {

}
