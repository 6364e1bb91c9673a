package jp.co.midavex.core;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class UrlUtil {

    /**
     * Encodes text as a UTF-8 form value, so a space becomes "+".
     */
    public static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }
}
