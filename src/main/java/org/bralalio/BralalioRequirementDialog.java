/*
 * Shows one reused yes/no alert telling the user that a network, location, VPN or combined
 * connection is required. Callers get the shared instance through getInstance, may set
 * exitAppWhenAccepted, then call displayRequirementDialog with a Type. That call rebuilds the
 * title, message and both buttons for the chosen requirement before showing it. The context stored
 * at creation must be an Activity, because it is cast to one to check whether it is finishing and
 * to start activities for a result.
 */
package org.bralalio;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Window;

import org.bralalio.management.LocationProviderManagement;

public class BralalioRequirementDialog extends AlertDialog {
    /**
     * The single shared dialog; it is replaced only when none exists yet or when the activity it
     * was built for is finishing.
     */
    private static BralalioRequirementDialog instance;
    private boolean mExitWhenAccepted = false;
    /**
     * Static and overwritten by every construction, so all button handlers use the context of the
     * most recently created instance.
     */
    private static Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the dialog's content is set up, which happens
        // in super.onCreate, so this call has to come first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }

    private BralalioRequirementDialog(Context context) {
        super(context);
        mContext = context;
    }

    public static BralalioRequirementDialog getInstance(Context context) {
        if (instance == null) {
            instance = new BralalioRequirementDialog(context);
        } else {
            // Checks the previous context, not the one passed in: if the old activity is still
            // alive, the existing dialog and its context are returned and the new context is
            // ignored.
            if (((Activity)mContext).isFinishing()) {
                instance = new BralalioRequirementDialog(context);
            }
        }

        return instance;
    }

    private void setPositiveButton(OnClickListener listener) {
        // setButton replaces any earlier button in that slot, so every display call rebinds both
        // buttons for the new requirement.
        setButton(BUTTON_POSITIVE, mContext.getString(R.string.yes), listener);
    }

    private void setNegativeButton(OnClickListener listener) {
        // A null listener gives a "no" button that only dismisses the dialog.
        if (listener == null) {
            setButton(BUTTON_NEGATIVE, mContext.getString(R.string.no), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            setButton(BUTTON_NEGATIVE, mContext.getString(R.string.no), listener);
        }
    }

    /**
     * The flag stays on the shared instance, so it carries over to later displays until it is set
     * again.
     */
    BralalioRequirementDialog exitAppWhenAccepted(boolean exitWhenAccepted) {
        mExitWhenAccepted = exitWhenAccepted;
        return this;
    }

    public void displayRequirementDialog(BralalioRequirementDialog.Type requirement) {
        // A dialog that is already showing is dismissed first so that it reappears with the new
        // content.
        if (isShowing()) {
            dismiss();
        }

        switch (requirement) {
            case INTERNET_CONNECTION:
                setTitle(mContext.getResources().getString(R.string.network_setting));
                setMessage(mContext.getResources().getString(R.string.network_setting_requirement));
                setPositiveButton(new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent wirelessSettings = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        mContext.startActivity(wirelessSettings);
                    }
                });
                setNegativeButton(null);
                break;
            case GPS:
                setTitle(mContext.getResources().getString(R.string.location_setting));
                setMessage(mContext.getResources().getString(R.string.location_setting_requirement));
                setPositiveButton(new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Started for a result so the hosting activity can react to the location
                        // settings screen closing under that request code.
                        Intent locationSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        ((Activity)mContext).startActivityForResult(locationSettings, LocationProviderManagement.MANUALLY_SET_LOCATION_SETTING_REQUEST);
                    }
                });
                setNegativeButton(null);
                break;
            case VPN_CONNECTION:
                setTitle(mContext.getResources().getString(R.string.vpn_connection));
                setMessage(mContext.getResources().getString(R.string.vpn_connection_requirement));
                setPositiveButton(new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This should start OpenVPN.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setPackage("net.openvpn.openvpn");
                        mContext.startActivity(intent);
                        // The VPN app is launched first and the app exits afterwards only when
                        // exitAppWhenAccepted(true) was set.
                        if (mExitWhenAccepted) {
                            LinphoneActivity.instance().exit();
                        }
                    }
                });
                setNegativeButton(null);
                break;
            case ALL_CONNECTION:
                setTitle(mContext.getResources().getString(R.string.all_connection));
                setMessage(mContext.getResources().getString(R.string.all_connection_requirement));
                setPositiveButton(new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mExitWhenAccepted) {
                            LinphoneActivity.instance().exit();
                        }
                    }
                });
                setNegativeButton(null);
                break;
        }

        // Showing a dialog on a finishing activity would fail, so the content is prepared but not
        // shown in that case.
        if (!((Activity) mContext).isFinishing()) {
            show();
        }
    }

    public enum Type {
        INTERNET_CONNECTION,
        GPS,
        VPN_CONNECTION,
        ALL_CONNECTION,
    }
}
