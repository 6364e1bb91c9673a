/*
 * Memberless subclass of AnnotatedBase rather than of any map class.
 */
package jp.co.midavex.core;

public class SecureMap extends AnnotatedBase{

}
