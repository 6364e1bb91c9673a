/*
 * Holds one static Class slot, null until assigned, shared by all subclasses.
 */
package jp.co.midavex.core;

public class ClassHolder {

	protected static Class clazz = null;

}
