/*
 * Adds no members; inherits ApplicationChain2's static helpers unchanged.
 */
package jp.co.midavex.core;

public class ApplicationChain3 extends ApplicationChain2 {

}
