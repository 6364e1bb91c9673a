package jp.co.midavex.core;

/**
 * Adds no members, so every conversion comes from ContextArrays.
 */
public class ContextArraysAlias extends ContextArrays {

}
