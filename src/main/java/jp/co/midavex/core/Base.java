/*
 * Empty class with no members; AnnotatedBase extends it.
 */
package jp.co.midavex.core;

public class Base {


}
