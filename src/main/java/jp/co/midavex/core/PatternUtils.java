package jp.co.midavex.core;

/**
 * Adds no members, so pattern compiling comes from PatternHelper.
 */
public class PatternUtils extends PatternHelper {

}
