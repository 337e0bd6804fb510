package com.evtetec.starts;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evtetec.glendale.launchpadframework.iap.DMOIAPDelegateProtocol;
import com.evtetec.starts.iap.InAppPurchaseBroadcastReceiver;
import com.evtetec.starts.iap.InAppPurchaseHandler;
import com.evtetec.starts.notifications.NotificationHandler;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Unity activity that owns the IAP handler, notification handler and game services wrapper, and
 * answers device queries from Unity.
 */
public class PluginActivity extends UnityPlayerActivity implements DMOIAPDelegateProtocol
{
	private static boolean shouldAutoMuteOnBackground = true;
	private  GameServicesWrapper mGameServicesWrapper;
	private static PluginActivity 	mInstance;
	private static ActivityManager 	mActivityManager;
	public InAppPurchaseHandler iapHandler;
	public InAppPurchaseBroadcastReceiver iapReceiver;
	public IntentFilter iapUpdateFilter;
	public NotificationHandler notificationHandler;

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		// Handlers are created only while mInstance is unset. An activity created while another is
		// alive keeps its own IAP and notification fields null, so its receiver is not registered
		// and its IAP delegate calls have no handler; onDestroy unsets it for the next activity.
		if (mInstance == null)
		{
			mInstance = this;
			notificationHandler = new NotificationHandler(mInstance);
			iapHandler = new InAppPurchaseHandler(mInstance);
			iapReceiver = new InAppPurchaseBroadcastReceiver(iapHandler);
			iapUpdateFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
		}

		// Initialize Google Play Game Services.
        initializeGooglePlayGameServices();

		// Initialize the notification channel.
		initializeNotificationChannel();

	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Register Broadcast Receiver if IAP functioning.
		if (null != iapHandler && null != iapReceiver) {
			// Registered in onStart and unregistered in onStop under the same condition, so the
			// two calls stay paired.
			registerReceiver(iapReceiver, iapUpdateFilter);
		}

        if( mGameServicesWrapper != null )
        {
            mGameServicesWrapper.onStart();
        }
	}

	@Override
	protected void onStop()
	{
		// Unregister Broadcast Receiver if IAP functioning.
		if (null != iapHandler && null != iapReceiver) {
			unregisterReceiver(iapReceiver);
		}
		else {
			Log.e("IAP", "Unregister IAP Receiver FAILED");
		}

        if( mGameServicesWrapper != null )
        {
            mGameServicesWrapper.onStop();
        }

		// super.onStop runs last, after the receiver is unregistered and GameHelper is stopped.
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		if (mInstance == this) mInstance = null;
		super.onDestroy();
	}

	// Results go to the IAP handler first, then to Google Play Game Services.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		boolean handled = false;

		// IAP sees the result only once it is configured. Whatever it leaves unhandled goes to
		// GameHelper, then to super.
		if( null != iapHandler && iapHandler.getIsConfigured())
		{
			handled = iapHandler.onActivityResult(requestCode, resultCode, data);
		}

		if (!handled && mGameServicesWrapper != null)
		{
			handled = mGameServicesWrapper.onActivityResult(requestCode, resultCode, data);
		}

		if( !handled )
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
    }

	/**
	 * Callback for the result from requesting permissions. Starts the sign in
	 * once the GET_ACCOUNTS permission has been granted.
	 *
	 * @param requestCode The request code passed with the request.
	 * @param permissions The requested permissions.
	 * @param grantResults The grant results for the corresponding permissions.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// If request is cancelled, the result arrays are empty.
		switch( requestCode )
		{
			case  GameServicesWrapper.MY_PERMISSIONS_REQUEST_GET_ACCOUNTS:
			{
				// An empty array means the request was cancelled, so no sign-in starts. Only one
				// permission is requested, so only index 0 is checked.
				if( grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					GameServicesWrapper.signInInternal();
				}
				// Other request codes fall through without reaching super.
				return;
			}
		}
	}
 
	public static PluginActivity getInstance()
	{
		if(mInstance == null)
		{
			// An instance made with new here has gone through no onCreate, so its handlers stay
			// null and it has no system context behind it.
			mInstance = new PluginActivity();
		}
		return mInstance;
	}

	public long getMemoryUsage()
	{
		if(mActivityManager == null)
		{
			// Cached in a static field on the first call.
			mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		}

		int[] mypid = new int[]{android.os.Process.myPid()};
		android.os.Debug.MemoryInfo[] memoryInfo = mActivityManager.getProcessMemoryInfo(mypid);
		if (memoryInfo.length > 0)
			return memoryInfo[0].getTotalPss() * 1024L;
		else 
			return 0;
	}
	
	public String GetDeviceId()
	{
		return Settings.Secure.getString(getContentResolver(),
        	Settings.Secure.ANDROID_ID); 
	}

	public boolean IsAutoRotationEnabled()
	{
		// When the setting is missing, the default of 1 counts as enabled.
		return Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1) == 1;
	}

	public String GetIMEI()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId needs READ_PHONE_STATE. "NO_IMEI" is returned when it yields null.
		if (telephonyManager.getDeviceId() != null)
			return telephonyManager.getDeviceId();
		else
			return "NO_IMEI";
	}

	/**
	 *	Fetches advertising identifier. Needs to be done on a separate thread as
	 *	this method will only work in the background.
	 */
	public String GetAdvertisingId()
	{
		String advertisingId = "no_advertising";

		try
		{
			// Called on the main thread, the library throws; the catch below then leaves
			// "no_advertising" as the result.
			advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(mInstance).getId();
		}
		catch( Exception e )
		{
			Log.w( "PluginActivity", "Failed get AdvertisingID. Possibly incompatible OS version." );
		}

		return advertisingId;
	}

	public static String GetManufacturer()
	{
		return Build.MANUFACTURER;
	}

	public static String GetModel()
	{
		return Build.MODEL;
	}

	public boolean IsScreenOn()
	{
		PowerManager powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);

	  	return powerManager.isScreenOn();
	}
	
	public static void SetAutoMuteOnBackgroundMute(boolean shouldAutoMute)
	{
		PluginActivity.shouldAutoMuteOnBackground = shouldAutoMute;
	}

	//IAP Methods
	// These Methods enable Unity to communicate with the IAP handler
	@Override
	public void onGetInfoForProducts(String response)
	{
		// The IAP delegate methods need iapHandler, which only the first instance's onCreate
		// creates.
		iapHandler.onGetInfoForProducts(response);
	}

	@Override
	public void onPurchaseProduct(String response)
	{
		iapHandler.onPurchaseProduct(response);
	}

	@Override
	public void onConsumePurchase(String response)
	{
		iapHandler.onConsumePurchase(response);
	}

	@Override
	public void onRestorePurchases(String response)
	{
		iapHandler.onRestorePurchases(response);
	}

	@Override
	public void sendBILog(String info)
	{
		iapHandler.sendBILog(info);
	}

	/**
	 * Method Called to Initialize the Notification Channel on Apps Running Build 26 and Up.
	 * Notification Channels must be initialized before Notifications will work.
	 */
	private void initializeNotificationChannel() {
		// Notification channels exist only on API 26 (O) and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			CharSequence name = getString(R.string.notif_name);
			String description = getString(R.string.notif_desc);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;

			// Notifications have to be posted with this same channel ID to use its sound,
			// vibration and badge settings.
			NotificationChannel channel = new NotificationChannel("starts_goo_default", name, importance);
			channel.setDescription(description);
			channel.enableVibration(true);

			// getIdentifier returns 0 when the raw resource is missing, and the URI then ends in
			// "/0".
			int resIdentifier = getResources().getIdentifier("sfx_ui_notification", "raw", getPackageName());

			Uri defaultSoundUri= Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +  getPackageName() + "/" + resIdentifier);
			channel.setSound(defaultSoundUri, new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
					.build());
			channel.setShowBadge(true);

			// register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Creates the GameServicesWrapper for managing connection and interaction
	 * with Google Play Game Services.
	 */
	private void initializeGooglePlayGameServices()
	{
        mGameServicesWrapper = new GameServicesWrapper(this);
	}

}
