/*
 * Adds one static ValueTable, created when the class loads and shared by all subclasses.
 */
package jp.co.midavex.core;

public class SharedTableHolder extends ClassHolder {

    protected static ValueTable table = new ValueTable();
}
