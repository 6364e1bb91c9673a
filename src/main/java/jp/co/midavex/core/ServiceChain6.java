package jp.co.midavex.core;

/**
 * Adds no members; joins the application chain to the service chain.
 */
public class ServiceChain6 extends ApplicationChain8 {

}
