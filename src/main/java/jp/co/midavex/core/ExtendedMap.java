package jp.co.midavex.core;

/**
 * Declares nothing; all behavior comes from UrlParamMap and its ancestors.
 */
public class ExtendedMap extends UrlParamMap{

}
