/*
 * Adds no members; it inherits all query-map behaviour from UrlParamMap.
 */
package jp.co.midavex.core;

public class ExtendedMap extends UrlParamMap{

}
