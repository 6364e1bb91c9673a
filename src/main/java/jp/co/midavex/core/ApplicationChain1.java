package jp.co.midavex.core;

/**
 * Adds no members and only passes the helpers on down the chain.
 */
public class ApplicationChain1 extends ApplicationLink {

}
