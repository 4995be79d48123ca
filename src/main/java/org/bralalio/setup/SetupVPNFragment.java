/*
 * Runs a three-step VPN setup screen. First it fetches an authentication image from the server at
 * the typed address with an HTTP GET. Next it posts the account, password and image code to
 * download a key file into external storage. Finally it opens that file in the VPN application, or
 * sends the user to the app's store page to install it. ConnectToServer does the network work off
 * the UI thread and records in `step` which request ran, so that onPostExecute can pick the next
 * view. The session cookie captured by the GET is kept in the static PHPSESSID and replayed on the
 * POST, so a GET must run before the POST. In "QR" mode the server address and credentials come
 * from SetupActivity.QRInfo, and the GET starts by itself in onStart.
 */
package org.bralalio.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.bralalio.R;

import timber.log.Timber;

public class SetupVPNFragment extends Fragment implements View.OnClickListener, TextWatcher {

    /**
     * Static, so the session value outlives each ConnectToServer instance and this fragment.
     * getAuthImage writes it and downloadKeyWithHttpClient reads it; while it is null, the POST
     * carries no cookie header.
     */
    protected static String PHPSESSID = null;
    /**
     * Kept so that onActivityResult for request code 3 can launch the same file again once the VPN
     * application has been installed.
     */
    private String mVPNKeyPath = null;
    /**
     * Compared with "QR" in many places through the lifecycle, so it must be set before
     * onActivityCreated runs.
     */
    private String mMode = null;


    // UI variables
    private TextView mTVInstruction;
    private EditText mETServerAddress;
    private EditText mETAccount;
    private EditText mETPassword;
    private EditText mETAuthImage;
    private ImageView mIVAuthImage;
    private Button mBTConnectServer;
    private Button mBTDownloadKey;
    private Button mBTCancel;
    private Button mBTCancel1;
    private Button mBTCancel2;
    private RelativeLayout mRLStep1Wrapper;
    private RelativeLayout mRLStep2Wrapper;
    private LinearLayout mLLStep3Wrapper;


    // Utility class
    private SetupValidation mValidation;
    /**
     * Ensures displayXMPPLoginOnQRMode is called at most once per fragment instance, whether the
     * call comes from startOpenVPNFromService or from onActivityResult.
     */
    private boolean mCallbackFromVPN = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Timber.tag sets a tag only for the next logging call made on this thread.
        Timber.tag(SetupActivity.class.getName());

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.setup_vpn_connect, container, false);

        // With no arguments bundle the mode falls back to "Default", which acts as the non-QR path
        // everywhere.
        mMode = getArguments() != null ? getArguments().getString("mode") : "Default";

        // initView must run before setupView, because setupView attaches listeners to the views
        // that initView looks up.
        initView(view);
        setupView();

        // Created after the listeners are attached but before any text can change. The QR prefill
        // in onActivityCreated already fires afterTextChanged, which relies on this object.
        mValidation = new SetupValidation(getActivity());

        return view;
    }


    private void setupView() {

        // Enables Connect only while SetupValidation accepts the text as an IP address, so a GET
        // is never started from the button with an address the validator rejects.
        mETServerAddress.addTextChangedListener(new TextWatcher() {

                                                    @Override
                                                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                                                    }


                                                    @Override
                                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                                    }


                                                    @Override
                                                    public void afterTextChanged(Editable s) {

                                                        if (mValidation.isIPAddress(mETServerAddress, true)) {
                                                            mBTConnectServer.setEnabled(true);
                                                        } else {
                                                            mBTConnectServer.setEnabled(false);
                                                        }
                                                    }
                                                }
        );

        // The three step-2 fields share this fragment's own afterTextChanged, which enables
        // Download only when none of them is empty.
        mETAccount.addTextChangedListener(this);
        mETPassword.addTextChangedListener(this);
        mETAuthImage.addTextChangedListener(this);

        mBTConnectServer.setOnClickListener(this);
        mBTDownloadKey.setOnClickListener(this);
        mBTCancel.setOnClickListener(this);
        mBTCancel1.setOnClickListener(this);
        mBTCancel2.setOnClickListener(this);
    }


    private void initView(View v) {

        mTVInstruction = (TextView) v.findViewById(R.id.step_instruction);
        mETServerAddress = (EditText) v.findViewById(R.id.vpn_server);
        mETAccount = (EditText) v.findViewById(R.id.vpn_account);
        mETPassword = (EditText) v.findViewById(R.id.vpn_password);
        mETAuthImage = (EditText) v.findViewById(R.id.vpn_authimage_number);
        mBTConnectServer = (Button) v.findViewById(R.id.connect_server);
        mBTDownloadKey = (Button) v.findViewById(R.id.download_key_button);
        mRLStep1Wrapper = (RelativeLayout) v.findViewById(R.id.step1_wrapper);
        mRLStep2Wrapper = (RelativeLayout) v.findViewById(R.id.step2_wrapper);
        mLLStep3Wrapper = (LinearLayout) v.findViewById(R.id.step3_wrapper);
        mIVAuthImage = (ImageView) v.findViewById(R.id.vpn_authimage);
        mBTCancel = (Button) v.findViewById(R.id.setup_cancel);
        mBTCancel1 = (Button) v.findViewById(R.id.setup_cancel1);
        mBTCancel2 = (Button) v.findViewById(R.id.setup_cancel2);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // setText fires the address watcher, so the Connect button state follows validation of the
        // QR-supplied address.
        if (mMode.equals("QR")) {
            mETServerAddress.setText(SetupActivity.QRInfo.get("wanip"));
        }
    }


    @Override
    public void onStart() {

        super.onStart();

        // In QR mode the GET starts without a click and without the network check that onClick
        // makes. It runs on every onStart, so returning to this screen from another activity sends
        // a new request.
        if (mMode.equals("QR")) {
            new ConnectToServer().execute(mETServerAddress.getText().toString(), "get");
        }
    }


    @Override
    public void onResume() {

        super.onResume();

    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.connect_server:

                // If the device is not connected to the network
                if (!isNetworkConnected()) {
                    SetupActivity.instance().displayToast(getString(R.string.alert_network_connection));

                    // If connected
                } else {
                    // The "get" argument makes doInBackground fetch the auth image, which is step
                    // 1.
                    new ConnectToServer().execute(mETServerAddress.getText().toString(), "get");
                }
                break;

            case R.id.download_key_button:

                // If the device is not connected to the network
                if (!isNetworkConnected()) {
                    SetupActivity.instance().displayToast(getString(R.string.alert_network_connection));

                    // Download the VPN keys
                } else {
                    // In QR mode the user confirms first, through a dialog whose Yes button starts
                    // the same "post" request. Other modes post at once.
                    if (mMode.equals("QR")) {
                        showQRCodeSetupConfirmDialog();
                    } else {
                        new ConnectToServer().execute(mETServerAddress.getText().toString(), "post");
                    }
                }
                break;

            case R.id.setup_cancel:
            case R.id.setup_cancel1:
            case R.id.setup_cancel2:
                // Each step panel has its own cancel button, and all of them abandon the whole
                // setup in the same way.
                SetupActivity.instance().cancelActivity();
                break;
        }
    }


    /**
     * Builds a Yes/No dialog. Yes starts the key download, and No closes the dialog and cancels
     * the setup activity.
     */
    private void showQRCodeSetupConfirmDialog() {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());

        alertBuilder.setTitle(getResources().getString(R.string.pref_qrcode_scanner));
        alertBuilder.setMessage(getResources().getString(R.string.qrcode_setup_confirm_message));

        // set positive button: Yes message
        alertBuilder.setPositiveButton(getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        // The task runs on its own, so dismissing the dialog right after starting
                        // it does not stop the download.
                        new ConnectToServer().execute(mETServerAddress.getText().toString(), "post");
                        dialog.dismiss();
                    }
                });

        // set negative button: No message
        alertBuilder.setNegativeButton(getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        // cancel dialog box
                        dialog.cancel();
                        // Declining the QR setup leaves the whole setup rather than falling back
                        // to manual entry.
                        SetupActivity.instance().cancelActivity();
                    }
                });

        // Create alert dialog
        AlertDialog alertDialog = alertBuilder.create();

        // Show alert dialog
        alertDialog.show();
    }


    /**
     * Shows the step-2 panel with the fetched image, clears the image code and disables Download
     * until afterTextChanged turns it back on. It is also reused after a failed download to show a
     * fresh image, so the credential fields are reset: non-QR mode empties them and QR mode
     * refills them from QRInfo.
     */
    private void changeStep2View(Drawable authImage) {

        // Change the instruction text
        if (isAdded()) {
            mTVInstruction.setText(
                getResources().getString(R.string.setup_vpn_connect_instruction_step2)
            );
        }

        mRLStep1Wrapper.setVisibility(View.GONE);
        mIVAuthImage.setImageDrawable(authImage);
        mETAuthImage.setText(null);
        mBTDownloadKey.setEnabled(false);

        mRLStep2Wrapper.setVisibility(View.VISIBLE);
        mBTDownloadKey.setVisibility(View.VISIBLE);
        mLLStep3Wrapper.setVisibility(View.GONE);

        if (mMode.equals("QR")) {

            if (isAdded()) {
                // In QR mode this second instruction text replaces the step-2 text set above.
                mTVInstruction.setText(
                    getResources().getString(R.string.setup_vpn_connect_instruction_with_qrcode)
                );
            }

            mETAccount.setText(SetupActivity.QRInfo.get("vAccount"));
            mETPassword.setText(SetupActivity.QRInfo.get("vPass"));

        } else {
            mETAccount.setText(null);
            mETPassword.setText(null);
        }
    }


    /**
     * Used while waiting for the VPN application to be installed. It hides Download, so the key
     * cannot be fetched again from this view.
     */
    private void changeStep3View() {

        // Change the instruction text
        mTVInstruction.setText(
            getResources().getString(R.string.setup_vpn_connect_instruction_step3)
        );

        mRLStep2Wrapper.setVisibility(View.GONE);
        mLLStep3Wrapper.setVisibility(View.VISIBLE);
        mBTDownloadKey.setVisibility(View.GONE);
    }


    /**
     * Used when the VPN application returns a result other than RESULT_OK. Unlike changeStep3View,
     * it hides Connect and leaves the Download button as it was.
     */
    private void changeStep3ViewAlt() {

        // Change the instruction text
        mTVInstruction.setText(
            getResources().getString(R.string.setup_vpn_connect_instruction_step3)
        );

        mRLStep2Wrapper.setVisibility(View.GONE);
        mLLStep3Wrapper.setVisibility(View.VISIBLE);
        mBTConnectServer.setVisibility(View.GONE);
    }


    /**
     * A null NetworkInfo means there is no active network, and it counts as not connected.
     */
    private boolean isNetworkConnected() {

        ConnectivityManager connMgr = (ConnectivityManager) getActivity()
            .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Is there an active data connection?
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // This network interface is connected
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }

        return false;
    }


    /**
     * Detects the VPN application by looking up its package. NameNotFoundException is logged and
     * reported as not installed.
     */
    private boolean isInstalledOpenVPN() {

        PackageManager packageManager = getActivity().getPackageManager();
        boolean app_installed;

        try {
            packageManager.getPackageInfo("net.openvpn.openvpn", PackageManager.GET_ACTIVITIES);
            app_installed = true;

        } catch (PackageManager.NameNotFoundException e) {

            Timber.e(e, e.getMessage());
            app_installed = false;

        }

        return app_installed;
    }


    /**
     * Saves the path first so that a later install can launch the same file. Then it either opens
     * the file in the VPN application or opens the store page and shows the step-3 view.
     */
    private void startOpenVPNFromService(String path) {

        // Set the path variable
        mVPNKeyPath = path;

        if (isInstalledOpenVPN()) {

            File file = new File(path);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.fromFile(file);
            intent.setData(uri);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                // Allow passing a file:// URI to the VPN application
                try {

                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Launch VPN application
            startActivityForResult(intent, 2);

            // In QR mode the login settings are shown right after the launch, without waiting for
            // a result. The flag stops onActivityResult from showing them a second time.
            if (mMode.equals("QR") && mCallbackFromVPN == false) {

                mCallbackFromVPN = true;

                // Display or Hide the login settings
                SetupActivity.instance().displayXMPPLoginOnQRMode();
            }

        } else {

            Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse("market://details?id=net.openvpn.openvpn"));
            // Request code 3 marks the return from the store page, after which installation is
            // checked again.
            startActivityForResult(goToMarket, 3);

            // Keep current fragment, wait for activity result
            changeStep3View();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 2 is the VPN application's answer. Any result other than RESULT_OK switches to the
        // step-3 view without the Connect button.
        if (requestCode == 2) {

            if (resultCode == Activity.RESULT_OK) {

                if (mMode.equals("QR") && mCallbackFromVPN == false) {

                    mCallbackFromVPN = true;

                    // Display or Hide the login settings
                    SetupActivity.instance().displayXMPPLoginOnQRMode();
                }

            } else {

                changeStep3ViewAlt();
            }

        } else if (requestCode == 3) {

            // If the OpenVPN is installed by user
            if (isInstalledOpenVPN()) {

                // Start OpenVPN from service
                startOpenVPNFromService(mVPNKeyPath);

                // If User is not installed OpenVPN
            } else {

                // Keep current fragment, wait for activity result
                changeStep3View();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Takes params[0] as the server host and params[1] as "get" or "post". Every call site creates
     * a new instance, so these fields start fresh for each request. `step` is 0 when nothing ran,
     * 1 after an image fetch and 2 after a download attempt.
     */
    private class ConnectToServer
        extends AsyncTask<String, String, Drawable> {


        private ProgressDialog dialog;
        private int step = 0;
        private String filePath = null;
        /**
         * Cleared on an IOException from the image fetch, on a POST answer without
         * Content-Disposition, or on any exception during the download.
         */
        private boolean connFlag = true;
        /**
         * The scheme, host and port without any path, so a failed download can request a fresh
         * image from the same server.
         */
        private String baseUrl = null;
        Drawable result = null;
        /**
         * Assigned inside doInBackground: true for "post" and false for "get".
         */
        private boolean downloadingKey = false;


        @Override
        protected void onPreExecute() {

            if (mMode.equals("QR") && downloadingKey) {

                try {

                    // The progress dialog is attached to the SetupActivity instance. A failure to
                    // show it is only logged.
                    dialog = new ProgressDialog(SetupActivity.instance());
                    dialog.setMessage(getString(R.string.progress_dialog_message_default));
                    dialog.show();

                } catch (Exception e) {

                    Timber.e("show dialog with QR Code mode : %s", e.getMessage());
                }
            }
        }

        @Override
        protected Drawable doInBackground(String... params) {

            StringBuilder urlBuilder = new StringBuilder();

            // With a null host, `step` stays 0, so onPostExecute reaches the default case and
            // changes nothing.
            if (params[0] == null)
                return null;

            // Connects to the server
            urlBuilder.append("http://");
            urlBuilder.append(params[0]);
            urlBuilder.append(":8082");

            baseUrl = urlBuilder.toString();

            // Any value other than "get" or "post" leaves `step` at 0, and null is returned.
            if (params[1].equalsIgnoreCase("get")) {

                downloadingKey = false;

                urlBuilder.append("/mobilevpn/authimage.php");

                try {

                    // IOException is handled inside getAuthImage. Other exceptions land here,
                    // leave `result` null, and step 1 then shows the incorrect-address toast.
                    result = getAuthImage(urlBuilder.toString());

                } catch(Exception e) {

                    e.printStackTrace();

                }

            }

            else if (params[1].equalsIgnoreCase("post")) {

                downloadingKey = true;
                urlBuilder.append("/mobilevpn/mobileKey.php");

                try {

                    // A successful download leaves `result` null and sets `filePath`. A rejected
                    // one stores a fresh image in `result`.
                    downloadKeyWithHttpClient(urlBuilder.toString(), params[0]);

                } catch(Exception e) {

                    e.printStackTrace();

                }

            }

            return result;
        }

        protected void onProgressUpdate(String... progess) {

        }

        @Override
        protected void onPostExecute(Drawable result) {

            // The dialog is dismissed only when the task was not cancelled.
            if ( ! isCancelled() ) {
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }

            // Left or rebuilt while the request ran: this fragment has no screen to update.
            if (!isAdded()) {
                return;
            }

            switch (step) {

                // Step 1: an image moves the screen to step 2, and no image shows the
                // server-address toast.
                case 1:
                    if (result != null) {
                        changeStep2View(result);
                    } else if (!connFlag || result == null) {
                        if (SetupActivity.instance() != null) {
                            SetupActivity.instance()
                                .displayToast(getString(R.string.alert_vpn_server_ip_incorrect));
                        }
                    }
                    break;

                // Step 2: on failure the step-2 view is rebuilt with any fresh image, which may be
                // null, and an error toast is shown. On success the saved file is handed to the
                // VPN application.
                case 2:
                    if (!connFlag) {

                        changeStep2View(result);

                        if (SetupActivity.instance() != null) {
                            SetupActivity.instance()
                                    .displayToast(getString(R.string.alert_vpn_profile_download_error));
                        }

                    } else if (filePath != null) {

                        startOpenVPNFromService(filePath);

                    }
                    break;

                default:
                    break;
            }
        }


        /**
         * Posts the three fields as a UTF-8 form along with the session cookie. A
         * Content-Disposition header in the answer counts as success, and the body is saved under
         * a name derived from the host and that header. Without the header, a fresh auth image is
         * fetched so the user can try again.
         */
        private void downloadKeyWithHttpClient(String url, String ipAddress) {

            // Set before getAuthImage can run, so that getAuthImage keeps the step at 2 and
            // onPostExecute treats the outcome as a download.
            step = 2;

            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(url);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("acct", mETAccount.getText().toString()));
            nameValuePairs.add(new BasicNameValuePair("password", mETPassword.getText().toString()));
            nameValuePairs.add(new BasicNameValuePair("authimage", mETAuthImage.getText().toString()));

            try {

                //Set the post entity to send EditText entries.
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                //Pass the cookies
                if (PHPSESSID != null) {
                    // Sends back the session started by the GET, so the POST is tied to the image
                    // the user read.
                    post.setHeader("cookie", "PHPSESSID=" + PHPSESSID);
                }

                HttpResponse resp = client.execute(post);
                Header header = resp.getFirstHeader("Content-Disposition");

                if (header == null) {

                    connFlag = false;

                    // Reload the auth image from the server base URL
                    result = getAuthImage(baseUrl + "/mobilevpn/authimage.php");

                } else {

                    String filename = ipAddress.replace('.', '_') + "_" + getFileName(header.getValue());

                    Timber.d("File name:", filename);

                    //Get the inputstream from the HttpResponse.
                    HttpEntity entity = resp.getEntity();
                    // BufferedHttpEntity holds the whole body in memory, so its content length
                    // reflects the bytes actually received.
                    BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(entity);
                    InputStream is = bufferedHttpEntity.getContent();

                    //Get the length of the content
                    int contentSize = (int) bufferedHttpEntity.getContentLength();
                    Timber.d("Content Size: ", String.valueOf(contentSize));

                    BufferedInputStream bis = new BufferedInputStream(is, 1024);

                    //Read the inputstream into a buffer
                    byte[] data = new byte[contentSize];
                    int bytesRead = 0;
                    int offset = 0;

                    while (bytesRead != -1 && offset < contentSize) {

                        bytesRead = bis.read(data, offset, data.length - offset);
                        offset += bytesRead;
                    }

                    // writeToFile also stores the final path in `filePath`, which onPostExecute
                    // uses for step 2.
                    writeToFile(data, filename);

                }

            } catch (Exception e) {

                // Reported as a failed download
                connFlag = false;
                Timber.e("downloadKeyWithHttpClient", "cannot download vpn profiles!");
                e.printStackTrace();
            }
        }

        /**
         * Returns the first double-quoted substring with the quotes removed, or null when the
         * header has no quotes. Example: attachment; filename="a.key" gives "a.key".
         */
        private String getFileName(String header) {

            String temp = null;
            Pattern pattern = Pattern.compile("\"(.*?)\"", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(header);

            if (matcher.find()) {
                temp = matcher.group().replace("\"", "");
            }

            return temp;
        }

        private Drawable getAuthImage(String url) {

            Drawable temp = null;

            // Keep the download step, otherwise mark the auth image step
            step = (step == 2) ? 2 : 1;

            try {

                // Each call uses its own client, context and cookie store, so only cookies from
                // this response are examined.
                HttpGet request = new HttpGet(url);
                HttpContext context = new BasicHttpContext();
                CookieStore cookieStore = new BasicCookieStore();
                // Under this context attribute name, the client stores the response's cookies in
                // cookieStore.
                context.setAttribute("http.cookie-store", cookieStore);

                HttpParams params = new BasicHttpParams();
                // Allows 3 seconds to connect and 5 seconds per read. A timeout raises an
                // IOException, which clears connFlag and returns null.
                HttpConnectionParams.setConnectionTimeout(params, 3000);
                HttpConnectionParams.setSoTimeout(params, 5000);

                HttpClient client = new DefaultHttpClient(params);
                HttpResponse response = client.execute(request, context);

                // A status other than 200 returns null without clearing connFlag.
                if (response.getStatusLine().getStatusCode() != 200) {

                    Timber.d("HttpGet", " The IP address is not correct!");
                    return null;
                }

                HttpEntity entity = response.getEntity();
                BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(entity);
                InputStream is = bufferedHttpEntity.getContent();

                List<Cookie> cookies = cookieStore.getCookies();

                // The first cookie named PHPSESSID replaces the static value. If there is none,
                // the previous session value stays.
                for (int i = 0; i < cookies.size(); i++) {

                    if ("PHPSESSID".equals(cookies.get(i).getName())) {
                        PHPSESSID = cookies.get(i).getValue();
                        break;
                    }
                }

                // Drawable.createFromStream returns null when the bytes cannot be decoded, which
                // step 1 reports the same way as a connection failure.
                temp = Drawable.createFromStream(is, "");

            } catch (IOException e) {

                connFlag = false;
                Timber.e(e, e.getMessage());

            }

            return temp;
        }

        /**
         * Writes to the openvpn-profiles directory in external storage, creating it if missing. A
         * write failure is only printed, and filePath is assigned either way.
         */
        private void writeToFile(byte[] data, String filename) {

            FileOutputStream fos;

            File sd = Environment.getExternalStorageDirectory();

            String path = "/openvpn-profiles/";

            File output = new File(sd, path);
            output.mkdirs();

            File outputFile = new File(output, filename);

            try {
                fos = new FileOutputStream(outputFile);
                fos.write(data);
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.filePath = outputFile.getPath();
        }
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }


    @Override
    public void afterTextChanged(Editable s) {


        // `|=` evaluates all three fields, and Download is enabled only when none of them is
        // empty.
        boolean hasInvalid = mValidation.isEmpty(mETAccount);
        hasInvalid |= mValidation.isEmpty(mETPassword);
        hasInvalid |= mValidation.isEmpty(mETAuthImage);

        if (!hasInvalid) {
            mBTDownloadKey.setEnabled(true);
        } else {
            mBTDownloadKey.setEnabled(false);
        }
    }
}
