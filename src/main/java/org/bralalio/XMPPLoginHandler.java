/*
 * On any broadcast it receives, shows a toast and starts a background thread that retries the XMPP
 * server connection every two seconds. The loop ends once the account is authenticated, or once
 * the last recorded network event reports a disconnect. It also ends when no BralalioManager
 * instance exists.
 */
package org.bralalio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import timber.log.Timber;

public class XMPPLoginHandler extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
      LinphoneActivity.instance().displayCustomToast("Start Broadcast!", Toast.LENGTH_SHORT);
      // Keep trying to log in while the network stays connected, off the main thread, until logged in
      new Thread(new Runnable() {
        @Override
        public void run() {
          while(true) {
            if(BralalioManager.isInstanciated() && !(BralalioManager.getInstance().getLastNetStateChangeEvent().getIsDisconnected())) {
              if (!BralalioManager.getInstance().isAuthenticated()) {
                BralalioManager.getInstance().tryToConnectXMPPServer();
              } else {
                break;
              }
            } else {
              break;
            }
            try {
              Thread.sleep(2000);
            }catch (Exception e) {
              Timber.e("Cannot sleep for 3s");
            }
          }
        }
      }).start();
    }
}
