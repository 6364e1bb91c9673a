/*
 * Adds nothing of its own; it exposes every inherited static helper under one class name.
 */
package jp.co.midavex.core;

public class ApplicationHub extends ServiceStarter {

}
