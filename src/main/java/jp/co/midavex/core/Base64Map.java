/*
 * Adds byte access to the string map: getBytes decodes a stored value with Base64Util and returns
 * null when the key is absent or decoding throws.
 */
package jp.co.midavex.core;

public class Base64Map extends ObjectMap{

	private boolean isBase64(String key) {
		if (!hasKey(key)) {
			return false;
		}
		try {
			String value = getString(key, "");
			Base64Util.decode(value);
			return true;
		}catch(Exception e){
			return false;
		}
	}

    public final byte[] getBytes(String key) {
        if (!isBase64(key)) {
        	return null;
        }
        try {
        	String value = getString(key, "");
        	return Base64Util.decode(value);
        }catch(Exception e){
        	
        }
    	return null;
    }
    
}
