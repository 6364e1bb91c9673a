package jp.co.midavex.core;

/**
 * Adds no members and only passes the helpers on down the chain.
 */
public class ApplicationChain7 extends ApplicationChain6 {

}
