package jp.co.midavex.core;

/**
 * Adds no members and only links the map chain to QueryMap.
 */
public class KeyValueMap extends Base64Map{

}
