package jp.co.midavex.core;

/**
 * Declares no float methods; everything is inherited from IntMap upward.
 */
public class FloatMap extends IntMap{

}
