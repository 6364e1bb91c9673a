package jp.co.midavex.core;

/**
 * Adds no members; links ServiceChain5 into ConfigurationHelper's chain.
 */
public class ServiceChain1 extends ServiceChain5 {

}
