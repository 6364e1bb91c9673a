package jp.co.midavex.core;

/**
 * Adds no members, so sameness checks come from StringEquals.
 */
public class StringHelper extends StringEquals {

}
