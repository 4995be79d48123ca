/*
 * Tracks the device position through the Android network and GPS providers and formats it as
 * coordinates or a geocoded street address. The constructor calls getLocation, which registers
 * this object for updates from each enabled provider and seeds the position from that provider's
 * last known fix. onLocationChanged then keeps a new fix if isBetterLocation prefers it, and stops
 * listening. The chosen fix lives in a static field, so every instance reads and replaces the same
 * position. The getters return null or 0.0 until some fix has been stored.
 */
package org.bralalio.xmpp;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Monitors location changes from the network and GPS providers
 */
public class GPSTracker implements LocationListener {
    /**
     * Milliseconds by which a more accurate fix may be older than the current one and still
     * replace it.
     */
    static final int TIME_DIFFERENCE_THRESHOLD = 1000;

    private final Context mContext;

    // flag for GPS status
    boolean isGPSEnabled = false;

    // flag for network status
    boolean isNetworkEnabled = false;

    // flag for whether any location provider is enabled
    boolean canGetLocation = false;

    /**
     * Static, so a fix obtained by one tracker stays visible to every other tracker, and stays
     * after this one stops listening.
     */
    private static Location mLocation;

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1 minute

    // Declaring a Location Manager
    protected LocationManager locationManager;

    // Provider
    protected String provider;

    String address;

    double latitude;
    double longitude;

    public GPSTracker(Context context) {
        this.mContext = context;
        getLocation();
    }

    public void getLocation() {
        try {
            locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

            // getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers off, canGetLocation stays false and no listener is registered.
            if (! isGPSEnabled && ! isNetworkEnabled) {
                // no network provider is enabled
            } else {
                this.canGetLocation = true;
                // First get location from Network Provider
                if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

                    if (locationManager != null) {
                        Location location = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                        if( location != null ) {
                            this.mLocation = location;
                        }
                    }
                }

                // if GPS Enabled get lat/long using GPS Services
                if (isGPSEnabled) {
                    // GPS is queried after the network provider, so when both have a last known
                    // fix the GPS one overwrites the network one without any comparison.
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

                    if (locationManager != null) {
                        Location location = locationManager
                                .getLastKnownLocation(LocationManager.GPS_PROVIDER);

                        if( location != null ) {
                            this.mLocation = location;
                        }
                    }
                }
            }

        } catch (Exception e){
            Timber.w("get location is not working", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Stop using GPS listener
     * Calling this function will stop using GPS in your app
     * */
    public void stopUsingGPS(){
        if(locationManager != null){
            locationManager.removeUpdates(GPSTracker.this);
        }

        // Nulling the manager makes a second call do nothing; getLocation fetches the manager
        // again and re-registers.
        locationManager = null;
    }

    /**
     * Function to get latitude
     * */
    public double getLatitude(){
        // Caches the latest latitude in the field; before any fix it stays at the double default
        // of 0.0.
        if(mLocation != null){
            latitude = mLocation.getLatitude();
        }

        // return latitude
        return latitude;
    }

    /**
     * Function to get longitude
     * */
    public double getLongitude(){
        if(mLocation != null){
            longitude = mLocation.getLongitude();
        }

        // return longitude
        return longitude;
    }

    /**
     * Function to get street address
     * return street address
     */
    public String getStreetAddress(){
        return address;
    }

    /**
     * Function to check GPS/wifi enabled
     * @return boolean
     * */
    public boolean canGetLocation() {
        return this.canGetLocation;
    }

    public String getLocationLatAndLon() {
        if( mLocation == null ) {
            return null;
        }

        StringBuilder str = new StringBuilder();

        // Non-negative values get an explicit plus sign and negatives keep Java's minus. Example:
        // latitude 37.5 and longitude -122.25 give <+37.5,-122.25>.
        str.append("<").append(mLocation.getLatitude() < 0 ? "" : "+").append(mLocation.getLatitude())
                .append(",")
                .append(mLocation.getLongitude() < 0 ? "" : "+").append(mLocation.getLongitude())
                .append(">");

        return  str.toString();
    }

    /**
     * Getting street address
     * format (street, cities... )
     * @return
     */
    public String getLocationAddress() {
        if( mLocation == null ) {
            return null;
        }

        Geocoder geoCoder = new Geocoder( mContext, Locale.getDefault());

        try {
            // Asks for at most one address for the stored fix; the lookup throws IOException when
            // it cannot complete.
            List<Address> list = geoCoder.getFromLocation(mLocation.getLatitude(),
                    mLocation.getLongitude(), 1);

            if (list != null && list.size() > 0) {
                Address address = list.get(0);

                StringBuilder strAddress = new StringBuilder();
                if( address.getMaxAddressLineIndex() == 0) {
                    strAddress.append(address.getAddressLine(0));
                } else {
                    for( int i = 0; i <= address.getMaxAddressLineIndex(); i++ )
                        strAddress.append(address.getAddressLine(i)).append(" ");
                }
                return strAddress.toString();
            }
        } catch (IOException e) {
            Timber.d("Street Address not found %f %f... \n %s",mLocation.getLatitude(),
                    mLocation.getLongitude(), e.getMessage());
            return null;
        }

        // Reached when the geocoder returns no address.
        return null;
    }
    @Override
    public void onLocationChanged(Location location) {
        Timber.d("***********Update Location *****************");

        if( location != null   ) {
            doWorkWithNewLocation(location);
            // Removing updates after the first non-null fix means each getLocation call yields at
            // most one live update per tracker, from whichever provider reports first.
            stopUsingGPS();
        }

    }

    public boolean isLocationExisted() {
        return this.mLocation != null;
    }

    void doWorkWithNewLocation( Location newLocation ) {
        if( isBetterLocation( this.mLocation, newLocation) ) {
            Timber.d("Update better location");
            this.mLocation = newLocation;
        }
    }

    /**
     * Any strictly later timestamp wins; an equal or older fix wins only if its accuracy radius is
     * smaller and it is less than TIME_DIFFERENCE_THRESHOLD ms older. Example: the current fix is
     * at 10000 ms with accuracy 20 and the new one is at 9500 ms with accuracy 5; 9500 - 10000 =
     * -500 is above -1000, so it is taken. A new fix at 8000 ms gives -2000 and is rejected.
     */
    boolean isBetterLocation(Location currentBestLocation, Location newLocation) {
        if( currentBestLocation == null ) {
            return true;
        }

        boolean isSignificantlyNewer = newLocation.getTime() > currentBestLocation.getTime() ? true : false;
        boolean isMoreAccurate       = newLocation.getAccuracy() < currentBestLocation.getAccuracy() ? true : false;

        if( isSignificantlyNewer ||
                (isMoreAccurate && !isSignificantlyNewer && ( newLocation.getTime() - currentBestLocation.getTime() > -TIME_DIFFERENCE_THRESHOLD ) ) ) {
            return true;
        }

        return false;
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        Timber.d("***********Enable Provider : %s", provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
}
