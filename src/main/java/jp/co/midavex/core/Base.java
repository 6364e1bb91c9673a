package jp.co.midavex.core;

/**
 * Empty root for AnnotatedBase and SecureMap; declares no members.
 */
public class Base {


}
