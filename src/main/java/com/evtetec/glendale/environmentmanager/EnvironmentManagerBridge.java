/*
 * Static helpers that report device, locale, storage and audio facts and show a native alert. Most
 * of them read the shared mContext, which setContext must fill first. Until then, the
 * context-dependent getters return "", false or do nothing, and showAlert shows nothing.
 */
package com.evtetec.glendale.environmentmanager;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.UserManager;
import android.util.Log;

import java.io.File;
import java.util.Currency;
import java.util.Locale;

public class EnvironmentManagerBridge{

	/**
	 * Shared by every context-dependent method; showAlert also needs it to be an Activity.
	 */
	private static Context mContext = null;

	public static void setContext(Context context) {
		mContext = context;
	}
	public static String getLocale() {
		Locale locale = Locale.getDefault();
		return locale.toString();
	}
	public static String getCurrencyCode() {
		Locale locale = Locale.getDefault();
		// For a default locale with no country, Currency.getInstance throws
		// IllegalArgumentException, which this method does not catch.
		return Currency.getInstance(locale).getCurrencyCode();
	}
	public static String getBundleIdentifier() {
		String bundleIdentifier = "";
		if (mContext != null) {
			bundleIdentifier = mContext.getPackageName();
		}
		return bundleIdentifier;
	}
	public static String getBundleVersion() {
		String bundleVersionString = "";
		if (mContext != null) {
			try{
				// Any failure, such as the package lookup failing, is logged and leaves the result
				// as "".
				PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				bundleVersionString =  pInfo.versionName;
			}catch (Exception e) {
				Log.e("EnvironmentManagerBridge", "Error getBundleVersion() " + e.toString());
			}
		}
		return bundleVersionString;
	}
	public static int getAPILevel() {
		return Build.VERSION.SDK_INT;
	}
	public static int getDiskSpaceFreeMegabytes() {
		// Measures the data partition that holds the app's own files, not external storage.
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Bytes are divided down to whole megabytes with integer division, so 1000 free blocks of
		// 4096 bytes give 4,096,000 / 1024 / 1024 = 3, not 3.9.
		return (int)(availableBlocks * blockSize / 1024 / 1024); // In MB
	}
	public static boolean getIsKindleFire() {
		// True only for devices that report the manufacturer "Amazon" together with the model
		// "Kindle Fire" or a model starting with "KF".
		return android.os.Build.MANUFACTURER.equals("Amazon") && (android.os.Build.MODEL.equals("Kindle Fire") || android.os.Build.MODEL.startsWith("KF"));
	}
	public static boolean getIsMusicPlaying() {
		boolean isMusicActive = false;
		if (mContext != null){
			AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
			isMusicActive = audioManager.isMusicActive();
		}

		Log.d("EnvironmentManagerBridge", "isMusicActive: " + isMusicActive);
		return isMusicActive;
	}

	public static void gainAudioFocus() {
		if (mContext != null) {
			AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
			// A null listener is passed, so later focus changes are not observed; the result is
			// only logged.
			int result = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				Log.d("EnvironmentmanagerBridge", "Audio focus request granted");
			}
			else {
				Log.d("EnvironmentmanagerBridge", "Audio focus request denied");

			}
		}
	}

	public static boolean getAreHeadphonesConnected(){
		boolean areHeadphonesConnected = false;
		if (mContext != null){
			AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
			areHeadphonesConnected = audioManager.isWiredHeadsetOn();
		}
		return areHeadphonesConnected;
	}


	public static boolean getIsRestrictedProfile() {
		boolean isRestricted = false;
		//starting SDK 18 we perform the check for restriction. We catch any exceptions to be extra safe.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
			try{
				// Any exception here, including one from a context that was never set, is caught
				// and leaves the result false.
				UserManager um = (UserManager)mContext.getSystemService(Context.USER_SERVICE);
				Bundle restrictions = um.getUserRestrictions();
				isRestricted = restrictions.getBoolean(UserManager.DISALLOW_MODIFY_ACCOUNTS, false);
			}catch (Exception e){
				//in case something goes wrong, the profile is treated as unrestricted.
				isRestricted = false;
			}
		}
		return isRestricted;
	}

	public static boolean isTablet(){
		boolean isTablet = false;

		if (mContext != null){
			int screenLayout = mContext.getResources().getConfiguration().screenLayout;
			// Masking keeps only the size bits. Because the size values are ordered from small to
			// extra large, the >= test counts large and extra-large screens as tablets.
			screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
			isTablet = (screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE);
		}

		return isTablet;
	}

	public static void showAlert(String titleText, String messageText, String leftButtonText, String rightButtonText) {
		if (mContext != null) {
			// The cast requires the stored context to be an Activity.
			Activity activity = (Activity) mContext;
			// The AlertDialog is queued as a runnable operation on the UI thread.
			activity.runOnUiThread( new AlertDialogRunner(mContext, titleText, messageText, leftButtonText, rightButtonText));
		}
	}
}
