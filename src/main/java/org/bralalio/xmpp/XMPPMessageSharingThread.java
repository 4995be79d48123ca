/*
 * One share job run on the pool: it sends an optional text message to a contact, then uploads an
 * image and sends it as a photo message. For the photo, a pending photo message is inserted to
 * obtain a packet id, and UploadFileToServer is started from the current thread. The upload's
 * result decides the outcome: either the message is marked failed with its local path, or it is
 * marked acknowledged with the server URL and sent to the contact. The account id, password and
 * upload domain come from XMPPSharedPreferences.
 */
package org.bralalio.xmpp;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.bralalio.BralalioManager;
import org.bralalio.XMPPSharedPreferences;
import org.bralalio.util.AsyncTask;
import org.bralalio.util.ImageResizer;
import org.bralalio.xmpp.DAO.XMPPChatConstants;
import org.bralalio.xmpp.model.XMPPChatMessage;
import org.bralalio.xmpp.model.XMPPContactBase;
import org.jxmpp.util.XmppStringUtils;

import timber.log.Timber;

public class XMPPMessageSharingThread implements Runnable {
    private final Context   mContext;
    private final String    mContactJid;
    private final String    mMessage;
    private final Uri       mImageUri;

    public XMPPMessageSharingThread(Context context, Uri uri, String contactJid, String message) {
        mContext     = context;
        mContactJid  = contactJid;
        mMessage     = message;
        mImageUri    = uri;
    }

    @Override
    public void run() {
        sendMessage();
        sendPhotoToServer();
    }

    private void sendMessage() {
        // Null or empty text skips the text message; the photo upload still runs.
        if( mMessage != null && !mMessage.isEmpty() ) {
            BralalioManager.getInstance().sendXMPPMessage(mContactJid, mMessage, XMPPSmackImpl.XMPP_MESSAGE_TYPE_SINGLE);
        }
    }

    private void sendPhotoToServer() {
        Timber.i("+++Upload file to Server+++");
        XMPPSharedPreferences account= XMPPSharedPreferences.instance(mContext);
        // The pending row is inserted before the domain check, and its packet id links the later
        // status update and the outgoing photo message to it.
        XMPPChatMessage photoMessage = BralalioManager.getInstance().insertPhotoMessage(mContactJid, "", "", "");

        if( account.getAccountDomain() == null ) {
            Timber.w("+++ File Upload Server Domain is null ! +++");
            return;
        }

        // pool threads are reused, so a looper may already exist
        if( Looper.myLooper() == null ) {
            // Looper.prepare throws if the thread already has a looper, hence the check.
            Looper.prepare();
        }

        // Only the local part of the account JID is sent as the account name.
        new UploadFileToServer( XmppStringUtils.parseLocalpart(account.getAccountID()), account.getAccountPW(),
                mImageUri , photoMessage.getPid(), account.getAccountDomain() )
                .execute();
    }

    private class UploadFileToServer extends AsyncTask<Void, Integer, String> {
        Uri    imagePath;
        String acct;
        String password;
        String packetId;
        String serverIp   = null;
        String serverPort = ":8082";
        String serverUrl  = null;
        long   totalSize  = 0;

        UploadFileToServer(String acct, String pw, Uri path, String pktID, String serverIp) {
            this.acct       = acct;
            this.password   = pw;
            this.imagePath  = path;
            this.packetId   = pktID;
            this.serverIp   = serverIp;
            // The upload endpoint is the account domain on port 8082 at a fixed script path.
            this.serverUrl  = "http://" + serverIp + this.serverPort + "/mobilevpn/mobileUpload.php";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            Timber.i("Current Percentage: %s",String.valueOf(progress[0]));
        }

        @Override
        protected String doInBackground(Void... params) {
            return uploadFile();
        }

        private String uploadFile() {
            String responseString   = null;

            HttpClient httpClient   = new DefaultHttpClient();

            try {
                AndroidMultiPartEntity reqEntity = new AndroidMultiPartEntity(
                        new AndroidMultiPartEntity.ProgressListener() {

                            @Override
                            public void transferred(long num) {
                                // Percent of the request body written so far, which depends on
                                // totalSize being set before the body is sent. Example: 50000 of
                                // 200000 bytes reports 25.
                                publishProgress((int) ((num / (float) totalSize) * 100));
                            }
                        });

                HttpPost httpPost = new HttpPost(serverUrl);

                // A URI that cannot be opened throws FileNotFoundException, which is caught below
                // as an IOException, so the result stays null.
                Bitmap bitmap = ImageResizer.decodeSampledBitmapFromDescriptor(
                        mContext
                                .getContentResolver()
                                .openFileDescriptor(imagePath, "r")
                                .getFileDescriptor()
                );
                // An image that cannot be decoded returns null, which onPostExecute treats as a
                // failed upload.
                if (bitmap == null) {
                    return null;
                }

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The image is re-encoded as JPEG at quality 90 and named by the current time in
                // milliseconds.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);

                ByteArrayBody fileBody = new ByteArrayBody(bos.toByteArray(), String.valueOf(System.currentTimeMillis()) + ".jpg");
                bos.close();

                // Account credentials passed to the server
                StringBody accountEntity = new StringBody(this.acct);
                StringBody passwordEntity = new StringBody(this.password);
                reqEntity.addPart("acct",accountEntity);
                reqEntity.addPart("password",passwordEntity);

                // Adding file data to http body
                reqEntity.addPart("imgFile", fileBody);

                httpPost.setEntity(reqEntity);

                // Measured after all parts are added, so the progress percentages use the full
                // multipart length.
                totalSize = reqEntity.getContentLength();

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity responseEntity = response.getEntity();

                int statusCode = response.getStatusLine().getStatusCode();
                // Only HTTP 200 yields a result; any other status, like an I/O error, leaves it
                // null.
                if (statusCode == 200) {
                    responseString = EntityUtils.toString(responseEntity);
                } else {
                    Timber.e("Error occured! Http status code = " + statusCode);
                }
            } catch (ClientProtocolException e) {
                Timber.e("Uploading failed : %s", e.getMessage());
            } catch (IOException e) {
                Timber.e("Uploading failed : %s", e.getMessage());
            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            Timber.i("+++ Sharing Photo Response: %s", result);

            // A null or empty response marks the message failed and keeps the local image path.
            if( result == null || result.length() == 0 ) {
                BralalioManager.getInstance().updateMessageAfterUpload( packetId,
                        XMPPChatConstants.DS_FAILED, imagePath.getPath());

            } else {
                /** Before upload to the server, the photo path in the db
                 * is a local path. */
                String fileUrl = "http://" + this.serverIp + result;

                BralalioManager.getInstance().updateMessageAfterUpload( packetId,
                        XMPPChatConstants.DS_ACKED, fileUrl );

                BralalioManager.getInstance().sendPhotoMessage(this.packetId, mContactJid, fileUrl,
                        "", XMPPContactBase.Type.NORMAL_CHAT );
            }

            super.onPostExecute(result);
        }
    }
}
