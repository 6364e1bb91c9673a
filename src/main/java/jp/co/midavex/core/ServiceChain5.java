package jp.co.midavex.core;

/**
 * Adds no members; inherits everything from ServiceChain6 unchanged.
 */
public class ServiceChain5 extends ServiceChain6 {

}
