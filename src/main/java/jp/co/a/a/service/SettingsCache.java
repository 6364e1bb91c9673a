/*
 * Adds a shared static string-keyed table named settings to the chain.
 */
package jp.co.a.a.service;

import java.util.Hashtable;

public class SettingsCache extends StateCache {
  
  protected static Hashtable<String, Object> settings = new Hashtable<String, Object>();

}
