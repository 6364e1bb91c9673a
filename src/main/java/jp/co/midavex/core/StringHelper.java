/*
 * Adds no members; bundles the string and pattern helpers under one name.
 */
package jp.co.midavex.core;

public class StringHelper extends StringEquals {

}
