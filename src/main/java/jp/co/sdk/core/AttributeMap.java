package jp.co.sdk.core;

import jp.co.midavex.core.ExtendedMap;

/**
 * String attribute map, with null-tolerant emptiness checks.
 */
public class AttributeMap extends ExtendedMap {

  public static boolean isEmpty(final AttributeMap map) {
    return map == null || map.isEmpty();
  }

  public static boolean isEmptyArray(final Object[] array) {
    return array == null || array.length == 0;
  }

}
