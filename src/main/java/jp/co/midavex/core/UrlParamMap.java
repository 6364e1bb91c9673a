/*
 * Adds no members; it inherits toQueryString and map behaviour from QueryMap.
 */
package jp.co.midavex.core;

public class UrlParamMap extends QueryMap{

}
