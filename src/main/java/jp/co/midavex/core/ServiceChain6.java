package jp.co.midavex.core;

/**
 * Adds no members and only links the service chain to its parent.
 */
public class ServiceChain6 extends ApplicationChain8 {

}
