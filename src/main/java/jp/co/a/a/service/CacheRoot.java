/*
 * Empty root of the chain of classes that hold shared static tables.
 */
package jp.co.a.a.service;

public class CacheRoot {
}
