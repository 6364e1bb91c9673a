/*
 * Adds no members; passes ApplicationFinder's static helpers down to the chain classes.
 */
package jp.co.midavex.core;

public class ApplicationLink extends ApplicationFinder {

}
