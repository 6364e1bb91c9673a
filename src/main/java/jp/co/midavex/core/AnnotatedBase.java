package jp.co.midavex.core;

import android.annotation.SuppressLint;

/**
 * NewApi lint warnings are suppressed for this class; it declares no members.
 */
@SuppressLint("NewApi")
public class AnnotatedBase extends Base{
	
}
