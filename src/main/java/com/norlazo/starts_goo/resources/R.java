package com.norlazo.starts_goo.resources;

/**
 * Wrapper class for application resources used in code.
 */
public final class R
{
	/**
	 * Strings.xml (strings)
	 */
	public static final class string
	{
		// App Name 
		public static final int app_name = com.norlazo.starts_goo.R.string.app_name;
		
		// Main Activity
		public static final int main_activity = com.norlazo.starts_goo.R.string.main_activity;
		
		// Notification Title
		public static final int notif_name = com.norlazo.starts_goo.R.string.notif_name;

		// Notification Description
		public static final int notif_desc = com.norlazo.starts_goo.R.string.notif_desc;
		
		// GCM Sender ID
		public static final int gcm_defaultSenderId = com.norlazo.starts_goo.R.string.gcm_defaultSenderId;		
		
		// Google API Key
		public static final int google_api_key = com.norlazo.starts_goo.R.string.google_api_key;
		
		// Google App ID
		public static final int google_app_id = com.norlazo.starts_goo.R.string.google_app_id;
		
		// GPGS App ID
		public static final int gpgs_app_id = com.norlazo.starts_goo.R.string.gpgs_app_id;
		
		// Crittercism Keys
		public static final int CrittercismDelaySendingAppLoad = com.norlazo.starts_goo.R.string.CrittercismDelaySendingAppLoad;
		public static final int CrittercismAppID = com.norlazo.starts_goo.R.string.CrittercismAppID;
		public static final int CrittercismCustomVersionName = com.norlazo.starts_goo.R.string.CrittercismCustomVersionName;
		public static final int CrittercismShouldCollectLogcat = com.norlazo.starts_goo.R.string.CrittercismShouldCollectLogcat;	
		
		// GamehelperSignInFailedText
		public static final int gamehelper_sign_in_failed = com.norlazo.starts_goo.R.string.gamehelper_sign_in_failed;
		
		// GamehelperLicenseFailedText
		public static final int gamehelper_license_failed = com.norlazo.starts_goo.R.string.gamehelper_license_failed; 
		
		// GamehelperAppMisconfiguredText
		public static final int gamehelper_app_misconfigured = com.norlazo.starts_goo.R.string.gamehelper_app_misconfigured;
		
		// GamehelperUnknownErrorText
		public static final int gamehelper_unknown_error = com.norlazo.starts_goo.R.string.gamehelper_unknown_error;
				
		private string() {}
	}
	
	public static final class style
	{
		public static final int AppBaseTheme = com.norlazo.starts_goo.R.style.AppBaseTheme;
		public static final int AppTheme = com.norlazo.starts_goo.R.style.AppTheme; 
		public static final int DialogBaseTheme = com.norlazo.starts_goo.R.style.DialogBaseTheme; 
		public static final int DialogTheme = com.norlazo.starts_goo.R.style.DialogTheme; 
		
		private style() {}
	}
	
	public static final class raw
	{
		public static final int notification_default = com.norlazo.starts_goo.R.raw.notification_default;
		public static final int sfx_ui_notification = com.norlazo.starts_goo.R.raw.sfx_ui_notification;
		
		private raw() {}
	}
	
	public static final class drawable
	{
		public static final int app_icon = com.norlazo.starts_goo.R.drawable.app_icon;
		public static final int app_icon_b = com.norlazo.starts_goo.R.drawable.app_icon_b;
		public static final int app_icon_f = com.norlazo.starts_goo.R.drawable.app_icon_f;
		public static final int app_icon_rnd_b = com.norlazo.starts_goo.R.drawable.app_icon_rnd_b;
		public static final int app_icon_rnd_f = com.norlazo.starts_goo.R.drawable.app_icon_rnd_f;
		public static final int app_icon_round = com.norlazo.starts_goo.R.drawable.app_icon_round;
		public static final int notif_icon = com.norlazo.starts_goo.R.drawable.notif_icon;
		
		private drawable() {}
	}
	
	public static final class integer
	{
		// Play Services Version
		public static final int google_play_services_version = com.norlazo.starts_goo.R.integer.google_play_services_version;
		
		private integer() {}
	}
	
	private R() {}
}
