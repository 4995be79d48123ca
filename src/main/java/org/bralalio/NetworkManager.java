/*
 * Receives CONNECTIVITY_ACTION broadcasts, reads the active network and forwards its type and a
 * disconnected flag to BralalioManager.connectivityChanged. Broadcasts that arrive before
 * BralalioManager exists are dropped, not queued. detectConnNetworkType is also public and static,
 * so it can be used without a receiver.
 */
package org.bralalio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.bralalio.xmpp.NetworkType;

/**
 * Receives connectivity changes and passes the active network to BralalioManager.
 */
public class NetworkManager extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BralalioManager.isInstanciated()) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
            // Connecting counts as connected; only a missing network or one that is neither
            // connected nor connecting is reported as disconnected, with type NONE.
            boolean isDisconnected = !(activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
            BralalioManager.getInstance().connectivityChanged(detectConnNetworkType(activeNetworkInfo), isDisconnected);
        }
    }

    /**
     * NONE when there is no network info.
     */
    public static NetworkType detectConnNetworkType(NetworkInfo networkInfo) {
        if (networkInfo == null) {
            return NetworkType.NONE;
        }
        // Types not listed here, such as Bluetooth tethering, are reported as OTHER.
        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.WIFI;
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkType.ETHERNET;
            case ConnectivityManager.TYPE_WIMAX:
                return NetworkType.WIMAX;
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkType.MOBILE;
            case ConnectivityManager.TYPE_VPN:
                return NetworkType.VPN;
            default:
                return NetworkType.OTHER;
        }
    }
}
