/*
 * Adds a shared static table mapping service classes to service instances.
 */
package jp.co.a.a.service;

import java.util.Hashtable;

public class ServiceCache extends CacheRoot {
  
  protected static Hashtable<Class, BaseService> services = new Hashtable<Class, BaseService>();

}
