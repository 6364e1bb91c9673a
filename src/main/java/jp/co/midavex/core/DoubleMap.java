package jp.co.midavex.core;

public class DoubleMap extends FloatMap{

    public final String putDouble(String key, double value) {
        // "%f" keeps six decimals in the default locale: 1.5 becomes "1.500000".
        return putString(key, String.format("%f", value));
    }
    
}
