/*
 * Persists two flags in the "InstallCompanionAppActivity" preferences: whether installing the
 * companion app was skipped, and whether the device has ever connected. Both setters only write
 * true, and nothing here clears either flag.
 */
package com.jalnetra.wearlibrary.wear.connection;

import android.content.Context;

import com.jalnetra.wearlibrary.wear.util.VersionHelper;

public class CompanionApp {
	public static boolean installHasBeenSkipped(Context context) {
		return context.getSharedPreferences("InstallCompanionAppActivity", Context.MODE_PRIVATE).getBoolean("hasBeenSkipped", false);
	}

	public static void setInstallHasBeenSkipped(Context context) {
		context.getSharedPreferences("InstallCompanionAppActivity", Context.MODE_PRIVATE).edit().putBoolean("hasBeenSkipped", true).commit();
	}
	
	/**
	 * Per-process guard, so setHasEverConnected writes the preference at most once per process.
	 */
	private static boolean hasEverConnected = false;
	public static boolean hasEverConnected(Context context) {
		// On devices that are not Wear 2, reports true without reading the preference.
		if (!VersionHelper.isAndroidWear2(context))
			return true;
		
		return context.getSharedPreferences("InstallCompanionAppActivity", Context.MODE_PRIVATE).getBoolean("hasEverConnected", false);
	}

	public static void setHasEverConnected(Context context) {
		if (!hasEverConnected) {
			hasEverConnected = true;
			context.getSharedPreferences("InstallCompanionAppActivity", Context.MODE_PRIVATE).edit().putBoolean("hasEverConnected", true).commit();
		}
	}
}
