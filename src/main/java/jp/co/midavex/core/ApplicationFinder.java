/*
 * Collects the Application objects in ContextHolder.contexts and picks one that is not restricted.
 * getApplications returns null when no context is available. getApplication and
 * hasUnrestrictedApplication call it through ApplicationHub, which inherits these static methods,
 * and treat that null as an empty list.
 */
package jp.co.midavex.core;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import java.util.ArrayList;

public class ApplicationFinder extends SharedTableHolder {

    /**
     * The NewApi suppression silences the lint check on the API level of Context.isRestricted.
     */
    @SuppressLint("NewApi")
    protected static boolean isUnrestricted(Application app) {
        return !app.isRestricted();
    }

    public static Application[] getApplications() {
        Application[] ret = null;

        if (ContextHolder.isAvailable() == false) {
            Logger.error(ApplicationHub.class, "getApplications", "context is null.");
        } else {
            ArrayList<Application> apps = new ArrayList<Application>();
            // Walking from the last index down reverses list order, so getApplication returns the
            // unrestricted Application nearest the end of contexts.
            for (int i = ContextHolder.contexts.size() - 1; i >= 0; --i) {
                Context c = ContextHolder.contexts.get(i);
                if (c instanceof Application) {
                    apps.add((Application) c);
                }
            }
            ret = BasicStore.toApplicationArray(apps);
        }
        return ret;
    }

    public static Application getApplication() {
        Application ret = null;
        Application[] apps = ApplicationHub.getApplications();

        // A null array, returned when there is no context, becomes an empty loop, so the result
        // stays null.
        for (Application app : apps == null ? new Application[0] : apps) {
            if (ApplicationHub.isUnrestricted(app)) {
                ret = app;
                break;
            }
        }
        if (ret == null) {
            Logger.info(ApplicationHub.class, "getApplication", "Application is not found.");
        }
        return ret;
    }

    public static boolean hasUnrestrictedApplication() {
        boolean ret = false;
        Application[] apps = ApplicationHub.getApplications();

        for (Application app : apps == null ? new Application[0] : apps) {
            if (ApplicationHub.isUnrestricted(app)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

}
