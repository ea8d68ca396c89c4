/*
 * Thin static wrappers over android.util.Log at the debug, info and error levels, passing the tag
 * and message through unchanged.
 */
package com.belnovex.android;

import android.util.Log;

/**
 * SDK 로그
 */
public class FPLogger {
	public static void d(String tag, String message) {
		Log.d(tag, message);
	}

	public static void i(String tag, String message) {
		Log.i(tag, message);
	}

	public static void e(String tag, String message) {
		Log.e(tag, message);
	}
}
