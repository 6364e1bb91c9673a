/*
 * Adds no members; offers the ContextArrays copy helpers under another name.
 */
package jp.co.midavex.core;

public class ContextArraysAlias extends ContextArrays {

}
