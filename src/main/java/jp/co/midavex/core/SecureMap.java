package jp.co.midavex.core;

/**
 * Declares nothing beyond AnnotatedBase; it is not one of the map classes.
 */
public class SecureMap extends AnnotatedBase{

}
