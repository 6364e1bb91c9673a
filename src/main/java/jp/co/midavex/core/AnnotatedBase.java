/*
 * Adds nothing to Base except a lint suppression for newer Android APIs.
 */
package jp.co.midavex.core;

import android.annotation.SuppressLint;

@SuppressLint("NewApi")
public class AnnotatedBase extends Base{
	
}
