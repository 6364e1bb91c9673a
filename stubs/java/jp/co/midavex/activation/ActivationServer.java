package jp.co.midavex.activation;

/**
 * Stand-in for the SDK's licence (activation) server, which cannot be had here. It always refuses.
 */
public class ActivationServer {

  public static boolean activate(final String appId) {
    return false;
  }

}
