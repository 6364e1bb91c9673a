/*
 * Adds a shared static string-keyed table named states to the chain.
 */
package jp.co.a.a.service;

import java.util.Hashtable;

public class StateCache extends ServiceCache {
  
  protected static Hashtable<String, Object> states = new Hashtable<String, Object>();

}
