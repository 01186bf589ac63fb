/*
 * Provides static logging entry points by level and tag, but every method body is empty, so calls
 * produce no output; message strings are still built by callers.
 */
package com.elnovik.utilities;

/** Customized Log class */
public class LogUtils {
	public static final String TAG_ADAPTER = "Adapter";
	public static String TAG_MONETIZATION = "MONETIZATION";

	public static void LOGD(String message) {
	}

	public static void LOGD(final String tag, String message) {
	}

	public static void LOGV(final String tag, String string) {
	}

	public static void LOGI(final String tag, String string) {
	}

	public static void LOGW(final String tag, String string) {
	}

	public static void LOGE(final String tag, String string) {
	}

	public static void LOGE(final String tag, String string, Exception e) {
	}

}
