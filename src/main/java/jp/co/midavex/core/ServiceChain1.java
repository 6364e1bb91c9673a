package jp.co.midavex.core;

/**
 * Adds no members and only links the service chain to its parent.
 */
public class ServiceChain1 extends ServiceChain5 {

}
