/*
 * Adds no members; inherits ApplicationChain4's static helpers unchanged.
 */
package jp.co.midavex.core;

public class ApplicationChain5 extends ApplicationChain4 {

}
