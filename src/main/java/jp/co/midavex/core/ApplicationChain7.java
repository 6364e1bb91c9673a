/*
 * Adds no members; inherits ApplicationChain6's static helpers unchanged.
 */
package jp.co.midavex.core;

public class ApplicationChain7 extends ApplicationChain6 {

}
