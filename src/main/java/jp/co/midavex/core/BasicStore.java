/*
 * Final, memberless class that inherits all behaviour from ContextArraysAlias.
 */
package jp.co.midavex.core;

public final class BasicStore extends ContextArraysAlias{

}
