package jp.co.midavex.core;

public class DoubleMap extends FloatMap{

    public final String putDouble(String key, double value) {
        // String.valueOf keeps every digit and a decimal point in any locale: 1.5 becomes "1.5".
        return putString(key, String.valueOf(value));
    }
    
}
