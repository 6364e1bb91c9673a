/*
 * Holds one public static, reassignable default content type string.
 */
package jp.co.midavex.core;

public final class ContentTypes {
	public static String defaultContentType = "application/octet-stream";
}
