/*
 * Adds no members; inherits ApplicationChain5's static helpers unchanged.
 */
package jp.co.midavex.core;

public class ApplicationChain6 extends ApplicationChain5 {

}
