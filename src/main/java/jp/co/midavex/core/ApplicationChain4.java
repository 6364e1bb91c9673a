/*
 * Adds no members; inherits ApplicationChain3's static helpers unchanged.
 */
package jp.co.midavex.core;

public class ApplicationChain4 extends ApplicationChain3 {

}
