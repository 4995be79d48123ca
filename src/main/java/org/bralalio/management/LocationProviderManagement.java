package org.bralalio.management;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import org.bralalio.BralalioRequirementDialog;
import org.bralalio.LinphoneActivity;
import org.bralalio.events.LocationEvent;
import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Manage Google API Client, connection and permission.
 */
public class LocationProviderManagement
        implements GoogleApiClient.ConnectionCallbacks,
                    GoogleApiClient.OnConnectionFailedListener,
                    LocationListener {

    private static final String TAG = LocationProviderManagement.class.getSimpleName();
    /**
     * Request codes come back through the activity's onActivityResult, so they must stay distinct
     * from every other code that activity handles.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 111;
    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 112;
    public static final int CHECK_LOCATION_SETTING_REQUEST = 113;
    public static final int MANUALLY_SET_LOCATION_SETTING_REQUEST = 114;

    private static final String DIALOG_ERROR = "dialog_error";

    /**
     * Holds the first Context passed to getInstance. The resolution and dialog paths cast it to
     * Activity or FragmentActivity, so it must be one.
     */
    private static LocationProviderManagement INSTANCE;

    /* To indicate if current has any error and resolve it with user. */
    private static boolean mResolvingError = false;

    /*
    * To indicate when the GoogleApiClient is trying to connect and waiting to request location
    * update when the GoogleApiClient is connected successfully.
    */
    private boolean mRequestLocation = false;

    /*
    * To indicate to post fetch the LocationEvent through EventBus. It is true when the last
    * known location is not avaliable, and it need to listen to the location update
    * to fetch user location.
    */
    private boolean mRequestUpdateWithPost = false;

    private Context mContext;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;

    /**
     * Later calls ignore their context argument and return the instance built from the first one.
     */
    public synchronized static LocationProviderManagement getInstance(Context context){
        if(INSTANCE == null){
            INSTANCE = new LocationProviderManagement(context);
        }
        return INSTANCE;
    }

    static{
        Timber.tag(TAG);
    }

    private LocationProviderManagement(Context context){
        mContext = context;
        create();
    }
    /**
     * Builds a GoogleApiClient and the location request, then connects.
     */
    private void create() {

       if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        // High accuracy, one fix about every 3 s, never faster than 1 s, at most 3 fixes. With the
        // 9 s expiry set per request, 3 fixes at 3 s fit inside the window.
        if(mLocationRequest == null){
            mLocationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(3000)
                    .setFastestInterval(1 * 1000)
                    .setNumUpdates(3);
        }

        // Connecting is asynchronous. The result arrives later in onConnected or
        // onConnectionFailed, not here.
        connect();
    }

    /**
     * Connect to Google Play Service Location
     */
    private void connect(){
        mGoogleApiClient.connect();
    }
    /**
     * Disconnect from Google Play Service Location
     */
    public void disconnect(){
        // Removing updates needs a connected client, so both steps are skipped while disconnected.
        if(mGoogleApiClient.isConnected()) {
            stopLocationUpdate();
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Identifies if all location setting is satisfied
     */
    private void verifyLocationSetting(){
        // Asks whether the device's current location settings can serve mLocationRequest as
        // configured.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                // Any status code not listed here is ignored with no user feedback.
                switch(status.getStatusCode()){
                    case LocationSettingsStatusCodes.SUCCESS:
                        Timber.i("->All location setting is satisfied");
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE :
                        // Location Settings are not satisfied and cannot be fixed here,
                        // show the requirement dialog.
                        BralalioRequirementDialog.
                                getInstance(mContext).
                                displayRequirementDialog(BralalioRequirementDialog.Type.GPS);
                        Timber.wtf("->Location Setting is not satisfied the requirement...");

                        break;
                    // Launched from the FragmentActivity held in mContext. The user's answer
                    // returns to that activity with CHECK_LOCATION_SETTING_REQUEST.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied, but this can be fixed
                        // by showing the user a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            status.startResolutionForResult(
                                    (FragmentActivity)mContext,
                                    CHECK_LOCATION_SETTING_REQUEST);
                        } catch (IntentSender.SendIntentException e) {
                            Timber.e("->Cannot resolve the problem of Location Settings | %s", e.getCause());
                        }
                        break;

                }
            }
        });


    }
    /**
     * Implement {@link com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks} APIs
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // The flag is static and shared with the error dialog. A successful connection allows a
        // later failure to be resolved again.
        mResolvingError = false;
        Timber.i("-> Google API Client is connected!");

        // Completes a fetchLocation call made while the client was still connecting.
        if(mRequestLocation)
            getLastLocation();

    }

    /**
     * Safe to call repeatedly: connect() does nothing on a client that is connected or connecting.
     * The location is read now if connected, otherwise deferred to onConnected.
     */
    public void fetchLocation(){

        connect();
        verifyLocationSetting();

        if(!mGoogleApiClient.isConnected()){
            /*
            * If GoogleApiClient is not connected successfully, get location until GoogleApiClient
            * is connected, so trigger connect() to this
            */
            mRequestLocation = true;
        } else {
            mRequestLocation = false;
            getLastLocation();
        }
    }

    /**
     * Without a last location, every update is posted. With one, it is posted once and the
     * following updates are only logged. A missing location permission surfaces as
     * SecurityException, and then nothing is posted.
     */
    private void getLastLocation() {

        try{
            Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if(location == null) {
                /* If GoogleApiClient can not get the last location, then request
                 * location updates and post the location from them.
                 */
                Timber.d("-> Dont have last location, request update...");

                mRequestUpdateWithPost = true;
                requestLocationUpdate();

            } else {
                /* If GoogleApiClient can get the last location,then post locationEvent
                 * through EventBus, then request update.
                 */
                postLocationEvent(location);

                // Updates are still requested to refresh the fix, but they must not post events a
                // second time.
                mRequestUpdateWithPost = false;
                requestLocationUpdate();
            }
        }catch (SecurityException se){
            Timber.e("-> Google API Client cannot connect, please check your Location Permission!");
        }

    }

    private void postLocationEvent(Location location) {

        Timber.i("Post location : %f , %f", location.getLatitude(), location.getLongitude());
        EventBus.getDefault().post(new LocationEvent(
                location.getLatitude(),
                location.getLongitude()));
    }
    /**
     * Requests location updates from the FusedLocationApi.
     */
    private void requestLocationUpdate() throws SecurityException{

        // Location updates expire after 9 seconds
        mLocationRequest.setExpirationDuration(9 * 1000);
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this);
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    private void stopLocationUpdate() {
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Timber.i("Connection is suspended, %d",i);
    }

    /**
     * Implement {@link com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener} APIs
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // The guard keeps a second resolution from starting while one is pending or its dialog is
        // showing.
        if(!mResolvingError && connectionResult.hasResolution()){
            try{
                mResolvingError  = true;
                connectionResult
                        .startResolutionForResult(
                                (Activity)mContext,
                                CONNECTION_FAILURE_RESOLUTION_REQUEST);


            } catch (IntentSender.SendIntentException e) {
                Timber.e("-> Try to resolve connection failure : %s",e.getMessage());
                // Resolution could not be launched, so a plain reconnect is tried instead.
                mGoogleApiClient.connect();
            }

        } else {
            Timber.e("-> Connection failed, because: %s",connectionResult.getErrorCode());
            showErrorMessage(connectionResult.getErrorCode(),
                    ((FragmentActivity)mContext).getSupportFragmentManager());
            // Blocks further error dialogs until onDialogDismissed or onConnected clears the flag.
            mResolvingError = true;
        }
    }

    /**
     * Creates a dialog for an error message
     */
    private void showErrorMessage(int errorCode, FragmentManager fm) {
        // Create a fragment for the error dialog
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        // Pass the error that should be displayed
        Bundle args = new Bundle();
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(fm, "errordialog");
    }
    /**
     * A fragment to display an error dialog
     */
    public static class ErrorDialogFragment extends DialogFragment {

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The error code travels in the arguments bundle, so it survives the fragment being
            // recreated.
            int errorCode = getArguments().getInt(DIALOG_ERROR);
            return GoogleApiAvailability.getInstance().getErrorDialog(
                    getActivity(), errorCode, CONNECTION_FAILURE_RESOLUTION_REQUEST);
        }

        @Override
        public void onDismiss(DialogInterface dialog){
            // Allow resolving errors again once the dialog is gone
            onDialogDismissed();
        }
    }

    // Called from ErrorDialogFragment when the dialog is dismissed.
    public static void onDialogDismissed() {
        mResolvingError = false;
    }

    /**
     * Implement {@link com.google.android.gms.location.LocationListener} APIs
     */
    @Override
    public void onLocationChanged(Location location) {
        Timber.d("-> Location is updated! %f , %f ", location.getLatitude(), location.getLongitude());

        // Set only when no last known location was available at request time.
        if(mRequestUpdateWithPost)
            postLocationEvent(location);
    }

    /**
     * Check if Google Play Service is supported
     */
    private boolean checkPlayServices() {
        // Returns true only on SUCCESS. Any other result returns false, whether or not the user
        // could resolve it.
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {

                if(LinphoneActivity.isInstanciated()){
                    GoogleApiAvailability.getInstance().getErrorDialog(
                            LinphoneActivity.instance(),
                            resultCode,
                            PLAY_SERVICES_RESOLUTION_REQUEST);
                } else {
                    Timber.e("-> Google Play Service is not supported!");
                }

            }
            return false;
        }
        return true;
    }
}
