package jp.co.midavex.core;

/**
 * Adds no members and only passes the helpers on down the chain.
 */
public class ApplicationChain4 extends ApplicationChain3 {

}
