package jp.co.midavex.core;

import android.text.TextUtils;

import java.util.List;

public class ArrayBase {

    public static String join(String separator, List<String> list) {
        return TextUtils.join(separator, list);
    }
}
