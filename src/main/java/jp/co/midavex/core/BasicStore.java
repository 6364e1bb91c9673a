package jp.co.midavex.core;

/**
 * Final and empty; join and every other member come from ContextArraysAlias or above.
 */
public final class BasicStore extends ContextArraysAlias{

}
