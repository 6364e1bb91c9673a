package jp.co.midavex.core;

/**
 * Adds no members; sits between SystemServiceHelper and ServiceStarter.
 */
public class ServiceChain2 extends SystemServiceHelper {

}
