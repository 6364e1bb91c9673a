package jp.co.midavex.core;

import android.util.Base64;

public final class Base64Util {

    /**
     * Throws IllegalArgumentException when the text is not valid Base64.
     */
    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
