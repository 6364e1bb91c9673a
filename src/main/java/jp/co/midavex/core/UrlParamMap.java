package jp.co.midavex.core;

/**
 * Declares nothing; toQueryString and the typed accessors come from ancestors.
 */
public class UrlParamMap extends QueryMap{

}
