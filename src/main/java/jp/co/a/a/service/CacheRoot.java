package jp.co.a.a.service;

/**
 * Root of the cache chain. It holds no state.
 */
public class CacheRoot {
}
