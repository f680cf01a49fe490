/*
 * Shows one alert telling the user that audio resources are lacking, with its title, message and
 * button text read from string resources. The static mAlertDialog field holds the open dialog, so
 * repeat calls while it is up do nothing, and dismissal clears it so a later call builds a fresh
 * one.
 */
package com.welletec.android.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welletec.flicksoccer.R;

public class AudioResourceWarning {

	/**
	 * Non-null exactly while a dialog built here has not yet been dismissed.
	 */
	static protected AlertDialog mAlertDialog = null;

    public static void presentDialog ()
    {
        // Skipping creation while a dialog exists keeps at most one warning on screen at a time.
        if (mAlertDialog == null)
        {
            Context activity = Gateway.getActivity();
            
            mAlertDialog = new AlertDialog.Builder(activity).create();

            mAlertDialog.setTitle(activity.getText(R.string.fatappactivity_lack_of_audio_resources_title));
            mAlertDialog.setMessage(activity.getText(R.string.fatappactivity_lack_of_audio_resources_caption));

            mAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getText(R.string.fatappactivity_lack_of_audio_resources_button),
            		new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int which) {
            				// The button only dismisses; resetting the field is left to the
            				// dismiss listener.
            				mAlertDialog.dismiss();
            			}
            		});

            mAlertDialog.setOnDismissListener(
                	new DialogInterface.OnDismissListener()
                	{
                		public void onDismiss (DialogInterface dialog)
                		{
                			// Clearing the field on dismissal, whatever caused it, lets the next
                			// presentDialog call build and show a new dialog.
                			mAlertDialog = null;
                		}
                	});

            mAlertDialog.show();        	
        }
    }    
}
