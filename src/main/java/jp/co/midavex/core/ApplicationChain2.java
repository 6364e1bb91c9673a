/*
 * Adds no members; inherits ApplicationChain1's static helpers unchanged.
 */
package jp.co.midavex.core;

public class ApplicationChain2 extends ApplicationChain1 {

}
