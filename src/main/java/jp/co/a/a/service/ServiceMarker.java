/*
 * Final, memberless end of the service chain, used to call inherited static methods.
 */
package jp.co.a.a.service;

public final class ServiceMarker extends ServiceSupport {

}
