/*
 * Adds no members; its behaviour is inherited from IntMap.
 */
package jp.co.midavex.core;

public class FloatMap extends IntMap{

}
