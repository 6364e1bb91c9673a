package jp.co.midavex.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The contexts handed to the SDK, oldest first; jp.co.sdk.core.ContextHolder adds to them.
 */
public class ContextHolder {

    protected static List<Context> contexts = new ArrayList<Context>();

    public static boolean isAvailable() {
        return contexts.isEmpty() == false;
    }

    /**
     * The latest context, or null when none is held.
     */
    public static Context getContext() {
        return isAvailable() ? contexts.get(contexts.size() - 1) : null;
    }
}
