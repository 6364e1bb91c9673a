package jp.co.midavex.core;

import jp.co.sdk.core.ThreadUtil;

public final class TimerHelper {

    /**
     * Waits out the delay before a repeating task runs again, on the task's own thread.
     */
    public static void sleep(int ms) {
        ThreadUtil.sleep(ms);
    }
}
