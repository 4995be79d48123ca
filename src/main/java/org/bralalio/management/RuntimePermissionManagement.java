/*
 * Wraps Android runtime-permission checks and requests. Static helpers test a single permission or
 * a whole group, show a rationale dialog and open the app's settings page.
 * requestCustomPermissions chains them: it collects the missing permissions, shows a rationale
 * listing their titles when Android says one is due, otherwise asks directly on a first request,
 * and otherwise points the user to settings through a Snackbar. The singleton keeps one Context
 * for string lookups and handles location through requestLocationPermission in the same way.
 * Snackbars and the instance rationale dialog appear only while LinphoneActivity exists and is not
 * finishing; otherwise those steps do nothing.
 */
package org.bralalio.management;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import org.bralalio.LinphoneActivity;
import org.bralalio.LinphonePreferences;
import org.bralalio.R;

/**
 * A class include features to ease runtime permission management, for Android M and later version.
 */
public class RuntimePermissionManagement {
    /**
     * Created lazily by getInstance and never cleared, so once built it lives for the rest of the
     * process.
     */
    private static RuntimePermissionManagement mInstance;

    /**
     * Request codes handed to requestPermissions; Android returns the same code to the activity's
     * onRequestPermissionsResult, and the distinct values let it tell the answers apart.
     */
    public static final int PERMS_REQ_QRCODE_INSTALLATION = 213;
    public static final int PERMS_REQ_LOCATION = 214;
    public static final int PERMS_REQ_CAMERA = 215;
    public static final int PERMS_REQ_PHONE = 216;
    public static final int PERMS_REQ_MICROPHONE = 217;
    public static final int PERMS_REQ_CONTACT = 218;
    public static final int PERMS_REQ_STORAGE = 219;
    public static final int PERMS_REQ_RECORD_AUDIO = 220;

    /**
     * Short alias for PackageManager.PERMISSION_GRANTED, compared against checkSelfPermission
     * results.
     */
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;

    /**
     * Maps a permission name to the string resource id of its user-facing title;
     * requestCustomPermissions looks up a title for each missing permission that needs a
     * rationale.
     */
    private static HashMap<String, Integer> PERMS_REQ_TITLES = new HashMap<>();

    /**
     * Permission groups meant to be passed whole to hasGroupPermission or
     * requestCustomPermissions; every entry in these arrays is also a key in PERMS_REQ_TITLES.
     */
    public final static String[] PERMS_CAMERA = new String[]{Manifest.permission.CAMERA};
    public final static String[] PERMS_CAMERA_STORAGE = new String[]{Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public final static String[] PERMS_STORAGE = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public final static String[] PERMS_MICROPHONE = new String[]{ Manifest.permission.RECORD_AUDIO};
    /**
     * Unlike PERMS_MICROPHONE, this group adds both storage permissions to RECORD_AUDIO, so they
     * are checked and requested together.
     */
    public final static String[] PERMS_RECORD_AUDIO = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public final static String[] PERMS_CONTACT = new String[]{Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS};
    public final static String[] PERMS_PHONE = new String[]{Manifest.permission.CALL_PHONE,
            Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG};
    public final static String[] PERMS_LOCATION = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    static{
        // The two storage permissions share one title, as do the two location ones, the contact
        // ones and the phone ones. The rationale list therefore repeats a title once for each
        // missing permission.
        PERMS_REQ_TITLES.put(Manifest.permission.CAMERA, R.string.str_camera);
        PERMS_REQ_TITLES.put(Manifest.permission.READ_EXTERNAL_STORAGE, R.string.str_storage);
        PERMS_REQ_TITLES.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.str_storage);
        PERMS_REQ_TITLES.put(Manifest.permission.ACCESS_COARSE_LOCATION, R.string.str_location);
        PERMS_REQ_TITLES.put(Manifest.permission.ACCESS_FINE_LOCATION, R.string.str_location);
        PERMS_REQ_TITLES.put(Manifest.permission.RECORD_AUDIO, R.string.str_microphone);
        PERMS_REQ_TITLES.put(Manifest.permission.READ_CONTACTS, R.string.str_contact);
        PERMS_REQ_TITLES.put(Manifest.permission.WRITE_CONTACTS, R.string.str_contact);
        PERMS_REQ_TITLES.put(Manifest.permission.GET_ACCOUNTS, R.string.str_contact);
        PERMS_REQ_TITLES.put(Manifest.permission.CALL_PHONE, R.string.str_phone);
        PERMS_REQ_TITLES.put(Manifest.permission.PROCESS_OUTGOING_CALLS, R.string.str_phone);
        PERMS_REQ_TITLES.put(Manifest.permission.READ_PHONE_STATE, R.string.str_phone);
        PERMS_REQ_TITLES.put(Manifest.permission.READ_CALL_LOG, R.string.str_phone);
        PERMS_REQ_TITLES.put(Manifest.permission.WRITE_CALL_LOG, R.string.str_phone);
    }

    /**
     * Context from the first getInstance call; the instance methods use it for string resources
     * and, in hasLocationPermission, for the permission checks.
     */
    private Context mContext;

    /**
     * Keeps the first Context passed and ignores later arguments. The instance dialog is built on
     * the live LinphoneActivity instead, as this context may be an activity since destroyed.
     */
    public static synchronized RuntimePermissionManagement getInstance(Context context){
        // synchronized keeps two concurrent first calls from building two instances.
        if(mInstance == null)
            mInstance = new RuntimePermissionManagement(context);
        return mInstance;
    }

    private RuntimePermissionManagement(Context context){
        mContext = context;
    }

    public static boolean hasRuntimePermission(){
        // True on Android 6.0 (API 23) and later, where dangerous permissions are granted at run
        // time rather than at install.
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? true : false;
    }

    public static boolean hasPermission(Context context, String permission){
        // ActivityCompat.checkSelfPermission works on every API level, unlike
        // Context.checkSelfPermission.
        return ActivityCompat.checkSelfPermission(context, permission) == GRANTED;
    }

    /**
     * Returns false at the first permission not granted and true only when all are granted; an
     * empty array yields true. Example: PERMS_STORAGE with read granted and write denied returns
     * false on the second entry.
     */
    public static boolean hasGroupPermission(Context context, String[] permissions){
        boolean hasGroupPermission = false;
        for(String perm : permissions){
            if(!hasPermission(context,perm))
                return hasGroupPermission;
        }
        return hasGroupPermission = true;
    }

    /**
     * Delegates to the support Fragment, which reports true when the user denied the permission
     * before without choosing not to be asked again.
     */
    public static boolean shouldShowRationale(Fragment fragment, String permission){
        return fragment.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Only OK runs okListener; cancel has no listener, so dismissing the dialog requests nothing.
     * Unlike the private overload, it builds the dialog on whatever Context is passed.
     */
    @SuppressWarnings("deprecated")
    public static void showRequestPermissionMessage(Context context, String message, DialogInterface.OnClickListener okListener){
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.button_ok), okListener)
                .setNegativeButton(context.getString(R.string.button_cancel), null)
                .create()
                .show();

    }

    /**
     * The system dialog's answer arrives later, asynchronously, in the activity's
     * onRequestPermissionsResult together with requestCode.
     */
    public static void requestPermissions(Activity activity, @NonNull String[] permissions, int requestCode){
        ActivityCompat.requestPermissions(activity,
                permissions,
                requestCode);
    }

    /**
     * Opens this app's system details screen, where the user can grant permissions that can no
     * longer be requested. NEW_TASK allows starting from a non-activity Context; NO_HISTORY and
     * EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack and the recents list.
     */
    public static void navigateToAppSetting(Context context){
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        Intent intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(){
        return (mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == GRANTED) &&
                (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == GRANTED);
    }

    /**
     * Takes one of three paths: a rationale dialog if one is due for either location permission, a
     * direct request on a first ask, or else a settings Snackbar. Both permissions are always
     * requested together under PERMS_REQ_LOCATION.
     */
    public void requestLocationPermission(final Activity activity){
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {

            // The leading dash matches the list format built in requestCustomPermissions; the
            // result fills the placeholder in str_permission_request_message.
            showRequestPermissionMessage(
                    String.format(mContext.getString(R.string.str_permission_request_message),
                            "-" + mContext.getString(R.string.str_location)),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(activity,
                                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                            Manifest.permission.ACCESS_FINE_LOCATION},
                                    PERMS_REQ_LOCATION);
                        }
                    });
        } else {
            // Both flags are read before the test, so each preference lookup runs even when the
            // first one is already true.
            boolean first_request_fine_location = LinphonePreferences.instance().firstTimeAskingForPermission(Manifest.permission.ACCESS_FINE_LOCATION, true);
            boolean first_request_coarse_location = LinphonePreferences.instance().firstTimeAskingForPermission(Manifest.permission.ACCESS_COARSE_LOCATION, true);
            if (first_request_fine_location || first_request_coarse_location) {
                requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMS_REQ_LOCATION);
            } else {
                // Reached when no rationale is due and neither permission is a first ask; here
                // only the settings screen is offered, not a new request.
                notifyPermissionDisable(activity, mContext.getString(R.string.str_location));
            }
        }

    }

    /**
     * Shows a long Snackbar on LinphoneActivity's coordinatorLayout whose action opens app
     * settings from the passed activity; nothing is shown if that activity is missing or
     * finishing, or if it lacks the layout.
     */
    private void notifyPermissionDisable(final Activity activity, String requestPermission){
        if(LinphoneActivity.isInstanciated() && !LinphoneActivity.instance().isFinishing()) {
            View layout = LinphoneActivity.instance().findViewById(R.id.coordinatorLayout);
            if(layout != null) {
                Snackbar.make(layout,
                        String.format(mContext.getString(R.string.str_go_to_permission_setting_message),
                                requestPermission),
                        Snackbar.LENGTH_LONG)
                        .setAction(mContext.getString(R.string.pref_change_permission), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // In this instance context the call resolves to the private
                                // Activity overload.
                                navigateToAppSetting(activity);
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Builds the same Intent as the static Context overload but starts it from an Activity.
     */
    private void navigateToAppSetting(Activity activity){
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        Intent intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(intent);
    }

    /**
     * Builds the dialog on the live LinphoneActivity rather than on mContext, and shows nothing if
     * that activity is missing or finishing; OK runs okListener and cancel does nothing.
     */
    @SuppressWarnings("deprecated")
    private void showRequestPermissionMessage(String message, DialogInterface.OnClickListener okListener){
        if(LinphoneActivity.isInstanciated() && !LinphoneActivity.instance().isFinishing()) {
            new AlertDialog.Builder(LinphoneActivity.instance())
                    .setMessage(message)
                    .setPositiveButton(mContext.getString(R.string.button_ok), okListener)
                    .setNegativeButton(mContext.getString(R.string.button_cancel), null)
                    .create()
                    .show();
        }

    }

    public static void requestCustomPermissions(final Activity activity, String[] permissions, int permissionRequest){
        // reqPerList collects every missing permission; reqMsgList collects titles only for those
        // Android wants a rationale for, so it may be shorter than reqPerList or empty.
        ArrayList<String> reqPerList = new ArrayList<>();
        ArrayList<String> reqMsgList = new ArrayList<>();

        for(String per : permissions){
            if(!hasPermission(activity, per)) {
                reqPerList.add(per);
                // A permission with no entry in PERMS_REQ_TITLES makes get return null, which
                // throws when unboxed to int for getString.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, per))
                    reqMsgList.add(activity.getString(PERMS_REQ_TITLES.get(per)));
            }
        }
        // With nothing missing, the method returns without a dialog, a request or a Snackbar.
        if(reqPerList.size() > 0){
            // Only the missing permissions are requested, whichever path follows.
            final String[] perLists = reqPerList.toArray(new String[reqPerList.size()]);
            if(reqMsgList.size() > 0){
                // Builds one dash line per rationale title. Example: with camera and storage
                // missing and a rationale due, the text is "-<camera title>\n-<storage title>",
                // which is then inserted into str_permission_request_message.
                String message = "-" + reqMsgList.get(0);
                for(int i = 1; i < reqMsgList.size(); i++)
                    message += "\n-" + reqMsgList.get(i);

                showRequestPermissionMessage(activity,
                        String.format(activity.getString(R.string.str_permission_request_message),message),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK requests every missing permission in perLists, including
                                // those that needed no rationale.
                                requestPermissions(activity,
                                        perLists,
                                        permissionRequest);
                            }
                        });
            }else{
                // Ends true if any permission in the full input array, granted ones included, is a
                // first ask. The loop has no break, so firstTimeAskingForPermission runs for every
                // entry. Example: flags false, true, false give true.
                boolean has_any_first_request_permission = false;
                for(String per : permissions){
                    boolean first_request_permission = LinphonePreferences.instance().firstTimeAskingForPermission(per, true);
                    if(!has_any_first_request_permission && !first_request_permission)
                        has_any_first_request_permission = false;
                    else
                        has_any_first_request_permission = true;
                }

                // On a first ask the request goes straight to the system dialog; otherwise the
                // user is directed to the settings screen.
                if(has_any_first_request_permission) {
                    requestPermissions(activity,
                            perLists,
                            permissionRequest);
                }else{
                    String required_perms = reqPerList.get(0);
                    for (int i = 1; i < reqMsgList.size(); i++)
                        required_perms += " | " + reqMsgList.get(i);

                    // Shown only while LinphoneActivity exists, is not finishing and has
                    // coordinatorLayout; otherwise the method ends silently.
                    if (LinphoneActivity.isInstanciated() && !LinphoneActivity.instance().isFinishing()) {
                        View layout = LinphoneActivity.instance().findViewById(R.id.coordinatorLayout);
                        if(layout != null) {
                            Snackbar.make(layout,
                                    String.format(activity.getString(R.string.str_go_to_permission_setting_message),
                                            required_perms),
                                    Snackbar.LENGTH_LONG)
                                    .setAction(activity.getString(R.string.pref_change_permission), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // The cast selects the static Context overload;
                                            // without it the call would resolve to the private
                                            // Activity instance method, which this static method
                                            // cannot call.
                                            navigateToAppSetting((Context) activity);
                                        }
                                    })
                                    .show();
                        }
                    }
                }
            }
        }
    }
}
