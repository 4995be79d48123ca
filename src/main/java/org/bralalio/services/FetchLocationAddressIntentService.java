/*
 * Turns a latitude and longitude into a one-line address and sends it back through a
 * ResultReceiver passed in the intent. Each intent is handled on the IntentService worker thread.
 * Android's Geocoder is asked for one address, and the Google Maps geocoding web service is
 * queried over HTTP only if that yields no list at all. The first address found is joined into one
 * string and delivered with SUCCESS_RESULT; missing coordinates or no address give FAILURE_RESULT
 * and a localized message. The receiver is kept in a field so deliverResultToReceiver can reach
 * it.
 */
package org.bralalio.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.bralalio.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.mediastream.Log;

import timber.log.Timber;

public class FetchLocationAddressIntentService extends IntentService {
    private static final String TAG = "FetchLocationAddressIntentService";
    /**
     * Overwritten by each intent; deliverResultToReceiver relies on it being set before it runs.
     */
    protected ResultReceiver mReceiver;

    static {
        Timber.tag(TAG);
    }

    public FetchLocationAddressIntentService() {
        super("FetchLocationAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String errorMessage = "";

        mReceiver = intent.getParcelableExtra(ServiceConstants.RECEIVER);
        // Without a receiver there is no way to report any result, so the intent is dropped.
        if (mReceiver == null) {
            Timber.wtf("No receiver is registered. We end here...");
            return;
        }

        double latitude = intent.getDoubleExtra(ServiceConstants.LOCATION_DATA_LATITUDE, 0);
        double longitude =  intent.getDoubleExtra(ServiceConstants.LOCATION_DATA_LONGITUDE, 0);

        // Zero is also the default when an extra is missing, so a zero in either coordinate is
        // treated as no location given.
        if (latitude == 0 || longitude == 0) {
            errorMessage = getString(R.string.str_no_location_data_provided);
            Timber.wtf("-> No location data provider, please check the forwarding function");
            deliverResultToReceiver(ServiceConstants.FAILURE_RESULT, errorMessage);
            return;
        }

        List<android.location.Address> addresses = null;

        // When no Geocoder backend is present the list stays null and the HTTP path below is
        // taken.
        if (Geocoder.isPresent()) {
            try {
                Geocoder geocoder = new Geocoder(getApplication(), Locale.getDefault());
                // At most one result is asked for, since only the first is used.
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
            } catch (IOException ioEx) {
                // A backend or network failure leaves addresses null, which leads to the HTTP
                // fallback.
                Timber.e("-> Service is not available : %s", ioEx.getMessage());

            } catch (IllegalArgumentException e) {
                Log.e("-> Latitude & Longitude is not valid (%f , %f)", latitude, longitude);
            }
        }

        // In case android's native address service is not available we try to retrieve the
        // address from Google Map Http APIs
        if (addresses == null) {
            // 1- Try to get the address of this Lattitude & Longitude via Google Map Web service
            Timber.i("-> Retrieving addresses via HTTP web service!");
            addresses =  getFromLocationHttp(latitude, longitude);
        }

        // An empty list from the Geocoder skips the HTTP fallback and ends here, as does an empty
        // HTTP result.
        if (addresses == null || addresses.size() == 0) {
            Timber.e("-> We do not found any address for this (%f , %f) ,SIRRR!", latitude, longitude);
            if (errorMessage.isEmpty()) {
                errorMessage = getString(R.string.str_no_address_found);
            }
            deliverResultToReceiver(ServiceConstants.FAILURE_RESULT, errorMessage);
        } else {
            // Only the first returned address is used
            android.location.Address address = addresses.get(0);
            StringBuilder addressFragments = new StringBuilder();

            if (address.getMaxAddressLineIndex() == 0) {
                addressFragments.append(address.getAddressLine(0));
            } else {
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    addressFragments.append(address.getAddressLine(i)).append(" ");
                }
            }

            String locationAddress = addressFragments.toString().trim();
            deliverResultToReceiver(ServiceConstants.SUCCESS_RESULT, locationAddress);
        }
    }

    /**
     * Puts the message under RESULT_DATA_KEY and sends it with the given code; mReceiver must
     * already be set.
     */
    private void deliverResultToReceiver(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString(ServiceConstants.RESULT_DATA_KEY, message);
        mReceiver.send(resultCode, bundle);
    }

        private List<android.location.Address> getFromLocationHttp(double latitude, double longtitude) {
        List<android.location.Address> retList = new ArrayList<android.location.Address>();

        String URL = "http://maps.googleapis.com/maps/api/geocode/json?latlng="
                + latitude + "," + longtitude;
        HttpGet httpGet = new HttpGet(URL);
        HttpClient client = new DefaultHttpClient();
        HttpResponse response;
        StringBuilder stringBuilder = new StringBuilder();

        try {
            response = client.execute(httpGet);
            HttpEntity entity = response.getEntity();
            // Reading through a UTF-8 reader makes each read() return a decoded UTF-16 unit, so
            // casting it to char keeps non-ASCII text intact.
            InputStreamReader stream = new InputStreamReader(entity.getContent(), "UTF-8");
            int b;
            while ((b = stream.read()) != -1) {
                stringBuilder.append((char) b);
            }
        } catch (ClientProtocolException e) {
            Timber.e(e, e.getMessage());
        } catch (IOException e) {
            Timber.e(e, e.getMessage());
        } finally {
            // Runs after both success and failure, so the client's connections are released either
            // way.
            client.getConnectionManager().shutdown();
        }

        try {
            JSONObject jsonObject = new JSONObject(stringBuilder.toString());

            String status = jsonObject.getString("status");
            if (status.equals("OK")) {
                JSONArray results = jsonObject.getJSONArray("results");
                int n_results = results.length();

                for (int i = 0; i < n_results; i++) {
                    JSONObject result = results.getJSONObject(i);
                    if (result.has("formatted_address")) {
                        android.location.Address tempAddress = new android.location.Address(Locale.getDefault());
                        tempAddress.setAddressLine(0, result.getString("formatted_address"));
                        retList.add(tempAddress);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
         }
        return retList;
    }
}
