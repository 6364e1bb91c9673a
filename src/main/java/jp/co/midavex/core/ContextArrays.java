/*
 * Copies a list of contexts, activities or applications into an array of the same length and
 * order, so an empty list gives an empty array.
 */
package jp.co.midavex.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.List;

public class ContextArrays extends ArrayBase {

	public static Context[] toContextArray (List<Context> list) {
		// A null list fails here with a NullPointerException on list.size().
		Context[] ret = new Context[list.size()];
		for (int i = 0; i < list.size(); i++) {
			ret[i] = list.get(i);
		}
		return ret;
	}

    public static Activity[] toActivityArray (List<Activity> list) {
        Activity[] ret = new Activity[list.size()];
        for (int i = 0; i < list.size(); i++) {
            ret[i] = list.get(i);
        }
        return ret;
    }

    public static Application[] toApplicationArray (List<Application> list) {
        Application[] ret = new Application[list.size()];
        for (int i = 0; i < list.size(); i++) {
            ret[i] = list.get(i);
        }
        return ret;
    }
}
