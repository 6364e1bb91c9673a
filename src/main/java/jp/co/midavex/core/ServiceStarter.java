/*
 * Starts a service class through ContextHolder's context with an explicit Intent. It returns false
 * and logs an error for a null class or a missing context.
 */
package jp.co.midavex.core;

import android.content.Intent;

public class ServiceStarter extends ServiceChain2 {

    public static boolean startService(Class clazz) {
        boolean ret = false;

        if (clazz == null) {
            Logger.error(ApplicationHub.class, "startService", "clazz is null.");
        } else if (ContextHolder.isAvailable() == false) {
            Logger.error(ApplicationHub.class, "startService", "context is not available.");
        } else {
            // Availability is checked again before the Intent is built and before it is sent; each
            // failed check logs an error and leaves ret false.
            Intent intent;
            if (ContextHolder.isAvailable() == false) {
                Logger.error(SecureMap.class, "get", "context is null.");
                intent = null;
            } else {
                intent = new Intent(ContextHolder.getContext(), clazz);
            }
            if (intent == null) {
                Logger.error(ApplicationHub.class, "startService", "clazz is null.");
            } else if (ContextHolder.isAvailable() == false) {
                Logger.error(ApplicationHub.class, "startService", "context is not available.");
            } else {
                ContextHolder.getContext().startService(intent);
                // true only means the Intent was handed to startService, not that the service is
                // running.
                ret = true;
            }
        }
        return ret;
    }
}
