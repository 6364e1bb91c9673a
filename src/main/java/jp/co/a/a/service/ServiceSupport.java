/*
 * Starts a service by its class through ApplicationHub, returning that call's success flag; it
 * also inherits each static cache table above it.
 */
package jp.co.a.a.service;

import jp.co.midavex.core.ApplicationHub;

public class ServiceSupport extends ObjectCache {

  //-----------------------------------------------------------------------
  // Public functions
  //-----------------------------------------------------------------------
  
  public static boolean startService(final Class classObject) {
    return ApplicationHub.startService(classObject);
  }

}
