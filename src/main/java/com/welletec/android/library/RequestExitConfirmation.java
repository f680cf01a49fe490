/*
 * Asks the user whether to exit: askForConfirmation queues presentDialog on Gateway's event queue,
 * which builds and shows a Yes/No dialog whose Yes button calls exitGame on the activity. The
 * static mAlertDialog marks a dialog as showing, so repeated requests while it is open do nothing.
 */
package com.welletec.android.library;

import android.app.AlertDialog;
import android.content.DialogInterface;

public class RequestExitConfirmation
{
    static void askForConfirmation()
    {
        Gateway.queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
                presentDialog();
            }
        });
    }

    static void presentDialog()
    {
        if( mAlertDialog == null )
        {
            mAlertDialog = new AlertDialog.Builder( Gateway.getActivity() ).create();

            mAlertDialog.setTitle( "Exit?" );
            mAlertDialog.setMessage( "Are you sure you want to exit?" );

            mAlertDialog.setButton( DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                }
            } );
            mAlertDialog.setButton( DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                    Gateway.getActivity().exitGame();
                }
            } );

            // Clearing the field on dismiss, whichever button closed it, lets the next request
            // show a new dialog.
            mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss( DialogInterface dialog )
                {
                    mAlertDialog = null;
                }
            } );

            mAlertDialog.show();
        }

    }

    /**
     * Holds the dialog while it is on screen; null means none is showing.
     */
    protected static AlertDialog mAlertDialog;
}
