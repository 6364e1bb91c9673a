package jp.co.a.a.service;

import jp.co.midavex.core.ApplicationHub;

public class ServiceSupport extends ObjectCache {

  //-----------------------------------------------------------------------
  // Public functions
  //-----------------------------------------------------------------------
  
  public static boolean startService(final Class classObject) {
    // Starts the class as a service; true once startService was called.
    return ApplicationHub.startService(classObject);
  }

}
