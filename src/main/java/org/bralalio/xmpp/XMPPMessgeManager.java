/*
 * Uploads an image file to an HTTP server in the background, then sends the resulting file URL as
 * an XMPP photo message. One shared instance is bound to a single XMPP TCP connection. The inner
 * upload task posts the account, the password and the image as a multipart form in doInBackground,
 * and returns the response body or null. onPostExecute appends that body to the server host and
 * passes the URL to sendPhotoMessage, which builds the stanza and sends it on the shared
 * connection.
 */
package org.bralalio.xmpp;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.bralalio.util.AsyncTask;
import org.bralalio.xmpp.model.XMPPContactBase;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/**
 * A XMPPMessageManager to send XMPP Message
 * handling uploading problem
 */
public class XMPPMessgeManager {

	private static XMPPMessgeManager mInstance;
	private XMPPTCPConnection mConnection;

	/**
	 * Creates the instance lazily on the first call. The connection passed on later calls is
	 * ignored, so every caller shares the first connection.
	 */
	public static XMPPMessgeManager getInstance(XMPPTCPConnection connection) {
		if (mInstance == null)
			mInstance = new XMPPMessgeManager(connection);

		return mInstance;
	}

	private XMPPMessgeManager(XMPPTCPConnection connection) {
		this.mConnection = connection;
	}

	public void sendPhoto(String jid, String username, String password, String photoUri){
	}

	private void uploadFailed() {
	}

	/**
	 * doInBackground performs the blocking upload and hands its result to onPostExecute, so a
	 * message is only sent after the upload has finished.
	 */
	private class UploadFileToServer extends AsyncTask<Void, Integer, String> {
		long totalSize = 0;
        String serverIp = "203.0.113.10:8082";
        String serverUrl = "http://"+serverIp+"/mobilevpn/mobileUpload.php";

		String packetId;
		String acct;
		String password;
		String imagePath;
		String sendToJid;

		UploadFileToServer(String jid, String username, String pass, String path, String pid) {
			packetId = pid;
			acct = username;
			password = pass;
			imagePath = path;
			sendToJid = jid;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected String doInBackground(Void... params) {
			return uploadFile();
		}

		@SuppressWarnings("deprecation")
		private String uploadFile() {
			String responseString = null;

			HttpClient httpClient = new DefaultHttpClient();
			try {
				AndroidMultiPartEntity reqEntity = new AndroidMultiPartEntity(
						new AndroidMultiPartEntity.ProgressListener() {

							@Override
							public void transferred(long num) {
							}
						});
				HttpPost httpPost = new HttpPost(serverUrl);
				File sourceFile = new File(imagePath);
				FileBody bin = new FileBody(sourceFile);
				StringBody username = new StringBody(acct);
				StringBody pass = new StringBody(password);
				// The acct and password fields carry the credentials as plain strings, and imgFile
				// carries the bytes of the file at imagePath.
				reqEntity.addPart("acct", username);
				reqEntity.addPart("password", pass);
				reqEntity.addPart("imgFile", bin);

				// Making server call
				httpPost.setEntity(reqEntity);

				// Only for Statistic !!!
				totalSize = reqEntity.getContentLength();

				timber.log.Timber.i("executing request %s", httpPost.getRequestLine().toString());

				HttpResponse response = httpClient.execute(httpPost);
				timber.log.Timber.i("----------------------------------------");
				timber.log.Timber.i(response.getStatusLine().toString());
				HttpEntity r_entity = response.getEntity();
				int statusCode = response.getStatusLine().getStatusCode();
				// Only a 200 status reads the body. Any other status, or a protocol or I/O
				// exception caught below, leaves responseString null, so onPostExecute sends
				// nothing.
				if (statusCode == 200) {
					// Server response
					responseString = EntityUtils.toString(r_entity);
				} else {
					// if statusCode not 200
					timber.log.Timber.e("Error occured! Http status code = " + statusCode);
				}

			} catch (ClientProtocolException e) {
                timber.log.Timber.e("Uploading failed : %s", e.getMessage());
			} catch (IOException e) {
                timber.log.Timber.e("Uploading failed : %s", e.getMessage());
			}

			return responseString;

		}

		@Override
		protected void onPostExecute(String response) {
			// parse response
			if (response != null && response.length() != 0) {
				// The body is appended directly after host:port with no scheme, so a response of
				// "/a.jpg" yields serverIp followed by "/a.jpg".
				String fileUrl = serverIp + response;
				timber.log.Timber.i("File Uploaded Response: %s" , fileUrl);
				sendPhotoMessage(sendToJid, fileUrl);
			}
			super.onPostExecute(response);
		}
	}

	private void sendPhotoMessage(String jid, String photoUrl) {
		Message msg;
		try {
			// The message is built with an empty third argument and the normal-chat contact type,
			// then sent on the connection held by the shared instance.
			msg = XMPPMessageBuilder.buildPhotoMessage(jid, photoUrl, "", XMPPContactBase.Type.NORMAL_CHAT);
			mConnection.sendStanza(msg);
		} catch (Exception e) {
		}
	}

}
