package jp.co.midavex.core;

/**
 * Adds no members; exposes PatternHelper and StringUtils helpers under another name.
 */
public class PatternUtils extends PatternHelper {

}
