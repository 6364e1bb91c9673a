/*
 * Adds no members; ServiceChain6 builds on it to reach the service helpers.
 */
package jp.co.midavex.core;

public class ApplicationChain8 extends ApplicationChain7 {

}
