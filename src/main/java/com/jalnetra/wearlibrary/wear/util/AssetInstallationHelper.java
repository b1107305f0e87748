/*
 * Copies a file from the APK's assets into the app's files directory when the copy is missing or
 * stale, and returns its path. ensureAssetInstalled asks shouldExtractAssetFile whether to copy.
 * That method clears its cached flags when the APK's modification time or the SDK level changes,
 * and otherwise relies on a per-asset flag or compares the file contents. The asset is looked up
 * under several candidate names chosen from the device's CPU ABI and SDK level, each also tried
 * with a ".jet" suffix.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetInstallationHelper
{
	private static final String PREF_SETTINGS_NAME = "AssetInstallationService";

	private static final String APK_FILE_LAST_MODIFIED_SETTING = "ApkVersion";
	private static final String LAST_SEEN_ANDROID_VERSION_SETTING = "AndroidVersion";


	public static String ensureAssetInstalled(Context context, String assetFileName)
        throws IOException
	{
		// The target uses only the base name, so "x86/tool" and "tool" both end up as the same
		// file in the files directory.
		String targetPath = getAssetFilePath(context, assetFileName);


		if (shouldExtractAssetFile(context, assetFileName))
		{
			InputStream assetInStream = openAssetInputStream(context, assetFileName);
			// Creates the files directory if it does not exist yet, before the copy opens the
			// target.
			new File(targetPath).getParentFile().mkdirs();
			StreamHelper.transfer(assetInStream, new FileOutputStream(targetPath));
		}

		return targetPath;
	}


	/**
	 * Turns a missing asset into null so the caller can try the next candidate, while other
	 * IOExceptions still propagate.
	 */
	private static InputStream tryOpenAssetInputStream(AssetManager assets, String assetFileName)
		throws IOException
	{
		InputStream stream = null;
		try {
			stream = assets.open(assetFileName);
		}
		catch (FileNotFoundException e) {
		}

		return stream;
	}


	/**
	 * Tries the candidates in order and returns the first one that opens; the error message names
	 * only the first candidate.
	 */
	private static InputStream openAssetInputStream(Context context, String ...assetFileNameCandidates)
		throws IOException
	{
		AssetManager assets = context.getAssets();
		for (int i = 0; i < assetFileNameCandidates.length; i++)
		{
			InputStream stream = tryOpenAssetInputStream(assets, assetFileNameCandidates[i]);
			if (stream != null)
				return stream;
		}

		throw new FileNotFoundException("Asset " + assetFileNameCandidates[0] + " not found.");
	}


	private static InputStream openAssetInputStream(Context context, String assetFileName)
			throws IOException
    {
    	InputStream stream;

    	// A name with a directory part is tried only as given, with no ABI folders and no .jet
    	// variant.
    	if (assetFileName.contains(File.separator)) {
    		stream = openAssetInputStream(context, assetFileName, assetFileName);
    	}
		else if (isIntelX86Architecture() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
    		stream = openAssetInputStream(context, assetFileName,
				assetFileName + ".jet",
				"x86-pie" + File.separator + assetFileName,
				"x86-pie" + File.separator + assetFileName + ".jet");
		}
		else if (isIntelX86Architecture()) {
			stream = openAssetInputStream(context, assetFileName,
				assetFileName + ".jet",
				"x86" + File.separator + assetFileName,
				"x86" + File.separator + assetFileName + ".jet");
    	}
		else if (isArm64Architecture()) {
            // On arm64, when none of the arm64 names exist, the lookup falls back to the
            // armeabi-pie names.
            try {
                stream = openAssetInputStream(context, assetFileName,
                    assetFileName + ".jet",
                    "arm64" + File.separator + assetFileName,
                    "arm64" + File.separator + assetFileName + ".jet");
            } catch (FileNotFoundException e) {
                stream = openAssetInputStream(context, assetFileName,
                    assetFileName + ".jet",
                    "armeabi-pie" + File.separator + assetFileName,
                    "armeabi-pie" + File.separator + assetFileName + ".jet");
            }
    	}
		else {
			// Other devices use the armeabi-pie folder from SDK 20 up and the plain armeabi folder
			// below it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                stream = openAssetInputStream(context, assetFileName,
                        assetFileName + ".jet",
                        "armeabi-pie" + File.separator + assetFileName,
                        "armeabi-pie" + File.separator + assetFileName + ".jet");
            } else {
                stream = openAssetInputStream(context, assetFileName,
                        assetFileName + ".jet",
                        "armeabi" + File.separator + assetFileName,
                        "armeabi" + File.separator + assetFileName + ".jet");
            }
        }

    	return stream;
   }


	private static boolean shouldExtractAssetFile(Context context, String assetFileName)
	{
		String assetFilePath = getAssetFilePath(context, assetFileName);
		SharedPreferences prefs = context.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE);

		long settingApkLastModified = prefs.getLong(APK_FILE_LAST_MODIFIED_SETTING, 0);
		long apkFileLastModified = getApkFileLastModified(context);
		long lastSeenAndroidVersion = prefs.getInt(LAST_SEEN_ANDROID_VERSION_SETTING, 0);
		// A changed APK timestamp or SDK level clears every stored key, including each asset's
		// verified flag, so all assets are compared again after an app or OS update.
		if (!areEqualTimestamps(settingApkLastModified, apkFileLastModified) || lastSeenAndroidVersion != Build.VERSION.SDK_INT) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.clear();
			editor.putLong(APK_FILE_LAST_MODIFIED_SETTING, apkFileLastModified);
			editor.putInt(LAST_SEEN_ANDROID_VERSION_SETTING, Build.VERSION.SDK_INT);
			editor.commit();
		}

		// Fast path: a verified flag plus an existing file skips both reading and copying.
		if (prefs.getBoolean(assetFileName, false) && new File(assetFilePath).exists()) {
			return false;
		} else {
			try {
				File file = new File(assetFilePath);
				if (file.exists() && StreamHelper.equals(openAssetInputStream(context, assetFileName), new FileInputStream(assetFilePath))) {
					// The flag is committed only for a file found equal to the asset, so a copy
					// that failed partway is compared and copied again. Later calls then skip the
					// check while the target file exists.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(assetFileName, true);
					editor.commit();
					return false;
				}
				else
					return true;
			} catch (IOException e) {
				// Any failure while comparing leads to a copy being attempted.
				return true;
			}
		}
	}

	private static boolean areEqualTimestamps(long settingApkLastModified, long apkFileLastModified)
	{
		return settingApkLastModified == apkFileLastModified;
	}


	private static String getAssetFilePath(Context context, String assetFileName)
	{
		if (assetFileName.contains(File.separator))
			assetFileName = new File(assetFileName).getName();

		String dirPath = context.getFilesDir().getPath();
		return dirPath + File.separator + assetFileName;
	}


	private static long getApkFileLastModified(Context context)
	{
		// Stays -1 when the package lookup fails; File.lastModified itself returns 0 when the APK
		// path cannot be read.
		long lastModified = -1;
		try {
			PackageManager manager = context.getPackageManager();
			String packageName = context.getPackageName();
			PackageInfo packageInfo = manager.getPackageInfo(packageName, 0);
			String apkFile = packageInfo.applicationInfo.sourceDir;

			lastModified = new File(apkFile).lastModified();
		}
		catch (PackageManager.NameNotFoundException e) {
		}

		return lastModified;
	}


	public static boolean isIntelX86Architecture()
    {
    	// Checks both the primary and the secondary ABI, whereas the arm64 check looks only at the
    	// primary one.
    	return "x86".equals(Build.CPU_ABI) || "x86".equals(Build.CPU_ABI2);
    }


	public static boolean isArm64Architecture() {
		return "arm64-v8a".equals(Build.CPU_ABI);
	}

}
