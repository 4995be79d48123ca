/*
 * An AsyncTask that shows a cancellable progress dialog while its background step either sleeps
 * for a set time or polls BralalioManager for authentication. Call setOptions before execute:
 * onPreExecute cancels the task when no context is set, and the request code selects both the
 * dialog text and the background work. isRunning stays true from onPreExecute until onPostExecute
 * or onCancelled finishes, and getIsRunning reports it.
 */
package org.bralalio.xmpp.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import org.bralalio.BralalioManager;
import org.bralalio.LinphoneActivity;
import org.bralalio.R;

public class XMPPCustomProgressDialog extends AsyncTask< Void, Void, Void >
{

    private ProgressDialog dialog;
    private Context mContext;
    private long mlngWaitTime;
    private int mintRequestCode ;
    private boolean isRunning = false;

    public static final int REQUEST_CODE_WAIT = 0;
    public static final int REQUEST_CODE_CONNECT = 1;

    public boolean getIsRunning()
    {
        return isRunning;
    }

    /**
     * waitTime is in milliseconds and is used only for REQUEST_CODE_WAIT.
     */
    public void setOptions( Context context, int requestCode, long waitTime )
    {
        this.mContext = context;
        this.mintRequestCode = requestCode;
        this.mlngWaitTime = waitTime;
    }

    @Override
    protected void onPreExecute()
    {
        if ( this.mContext == null )
        {
            this.cancel( true );
        }
        else
        {
            this.isRunning = true;

            if ( this.dialog == null )
            {
                // The dialog is attached to LinphoneActivity.instance(), not to the context from
                // setOptions, which is only checked for null.
                this.dialog = new ProgressDialog( LinphoneActivity.instance() );

                switch ( this.mintRequestCode )
                {
                    case REQUEST_CODE_WAIT:
                        this.dialog.setMessage( LinphoneActivity.instance().getString( R.string.progress_dialog_message_default ) );
                        break;

                    case REQUEST_CODE_CONNECT:
                        this.dialog.setMessage( LinphoneActivity.instance().getString( R.string.connecting_xmpp_messg ) );
                        break;


                    // Any other request code shows a dialog with no message.
                    default:
                        break;
                }

                this.dialog.setCancelable( true );
                // Cancelling the dialog cancels the task, so the polling loop stops at its next
                // check and onCancelled runs instead of onPostExecute.
                this.dialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        XMPPCustomProgressDialog.this.cancel( true );
                    }
                } );

                this.dialog.show();
            }
        }
    }

    @Override
    protected Void doInBackground( Void... params )
    {
        try
        {
            this.isRunning = true;

            if ( ! this.isCancelled() )
            {
                switch ( this.mintRequestCode )
                {
                    case REQUEST_CODE_WAIT:
                        // Blocks the worker thread for mlngWaitTime milliseconds, and cancel(true)
                        // interrupts the sleep into the catch block.
                        Thread.sleep( this.mlngWaitTime );
                        break;

                    case REQUEST_CODE_CONNECT:

                        // Leaves early once authenticated, cancelled, or when no BralalioManager
                        // exists.
                        int counter = 0;

                        // Wait up to three seconds for authentication
                        while ( BralalioManager.isInstanciated()
                                && ! BralalioManager.getInstance().isAuthenticated() && !
                                this.isCancelled() && counter != 3  )
                        {
                            // The counter goes from 0 to 1, 2 and 3 with a one-second sleep after
                            // each increment, and the check fails at 3, so the loop sleeps at most
                            // three times.
                            counter++;

                            Thread.sleep( 1000 );
                        }
                        break;

                    default:
                        break;
                }
            }
        }
        catch ( InterruptedException e )
        {
            this.cancel( true );
            this.dialog.dismiss();
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A cancelled task gets no onPostExecute, so the dialog is closed and the task marked done here.
     */
    @Override
    protected void onCancelled( Void result )
    {
        if ( this.dialog != null )
        {
            this.dialog.dismiss();
        }
        this.isRunning = false;
    }

    @Override
    protected void onPostExecute( Void result )
    {
        if ( this.isCancelled() )
        {
            this.dialog.dismiss();
        }

        if ( this.dialog != null && this.dialog.isShowing() )
        {
            switch ( this.mintRequestCode )
            {
                case REQUEST_CODE_WAIT:
                    this.dialog.dismiss();
                    break;

                case REQUEST_CODE_CONNECT:

                    // If the user is still unauthenticated after the wait, the activity is
                    // notified before the dialog closes. If no manager exists, nothing is
                    // reported.
                    if ( BralalioManager.isInstanciated()
                            && ! BralalioManager.getInstance().isAuthenticated() )
                    {
                        LinphoneActivity.instance().onConnectivityChanged( 4 );
                    }

                    this.dialog.dismiss();
                    break;

                default:
                    break;
            }
        }

        this.isRunning = false;
    }
}
