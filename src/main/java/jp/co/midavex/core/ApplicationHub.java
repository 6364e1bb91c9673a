package jp.co.midavex.core;

/**
 * Adds no members. The shown code calls the inherited static helpers through this name.
 */
public class ApplicationHub extends ServiceStarter {

}
