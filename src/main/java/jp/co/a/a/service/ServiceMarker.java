package jp.co.a.a.service;

/**
 * Has no members of its own. It is used only for the static methods it inherits.
 */
public final class ServiceMarker extends ServiceSupport {

}
