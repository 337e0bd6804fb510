/*
 * Shows a themed alert dialog and reports which button was pressed to the Unity object
 * "Environment Manager" by sending "OnNativeAlertDismissed" with "yes" or "no". The constructor
 * only stores the texts. All dialog work happens in run(), so it must be posted to the UI thread,
 * as EnvironmentManagerBridge.showAlert does.
 */
package com.evtetec.glendale.environmentmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import com.unity3d.player.UnityPlayer;

public class AlertDialogRunner implements Runnable {
	private final String GAMEOBJECT_NAME = "Environment Manager";
	private final String MESSAGE_NAME = "OnNativeAlertDismissed";
	
	private Context mContext = null;
	private String mTitleText = null;
	private String mMessageText = null;
	private String mYesButtonText = null;
	private String mNoButtonText = null;
	
	public AlertDialogRunner(Context context, String titleText, String messageText, String yesButtonText, String noButtonText) {
		mContext = context;
		mTitleText = titleText;
		mMessageText = messageText;
		mYesButtonText = yesButtonText;
		mNoButtonText = noButtonText;
	}
	
	@Override
	public void run() {
		// The style is looked up by name at run time; if no "DialogTheme" style exists,
		// getIdentifier returns 0.
		int styleId = mContext.getResources().getIdentifier("DialogTheme", "style", mContext.getPackageName());
		AlertDialog alertDialog = new AlertDialog.Builder( new ContextThemeWrapper(mContext, styleId) ).create();
		alertDialog.setTitle(mTitleText);
		alertDialog.setMessage(mMessageText);

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mYesButtonText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				UnityPlayer.UnitySendMessage(GAMEOBJECT_NAME, MESSAGE_NAME, "yes");
			} 
		} );
		
		// The no-button text must be non-null; an empty string gives a dialog with only the yes
		// button, so only "yes" can be sent.
		if ( mNoButtonText.length() > 0 ) {
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mNoButtonText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					UnityPlayer.UnitySendMessage(GAMEOBJECT_NAME, MESSAGE_NAME, "no");
				} 
			} );
		}
		
		alertDialog.show();
	}
}
