/*
 * Adds a shared static string-keyed table of objects to the cache chain.
 */
package jp.co.a.a.service;

import java.util.Hashtable;

public class ObjectCache extends SettingsCache {
  
  protected static Hashtable<String, Object> entries = new Hashtable<String, Object>();

}
