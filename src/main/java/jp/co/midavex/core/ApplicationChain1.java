/*
 * Adds no members; passes ApplicationLink's static helpers one step further down the chain.
 */
package jp.co.midavex.core;

public class ApplicationChain1 extends ApplicationLink {

}
