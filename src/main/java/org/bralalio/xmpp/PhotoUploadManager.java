/*
 * Lazily created singleton holding an AsyncTask that uploads an image file, together with an
 * account name and password, to a fixed HTTP endpoint as a multipart POST. doInBackground runs
 * uploadFile off the calling thread. Its result string is passed to onPostExecute, which logs it
 * prefixed with the server address. The result is the response body on status 200 and an error
 * text otherwise.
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

import timber.log.Timber;

/**
 * A singleton class for upload photo to media server by Bralalio
 *   
 * Encapsulate upload methodology in UploadFileToServer class.
 * Upload file on HTTP POST methods
 */
public class PhotoUploadManager {

	@SuppressWarnings("unused")
	private static PhotoUploadManager mInstance = null;
	
	public static PhotoUploadManager getInstance() {
		if (mInstance == null) {
			mInstance = new PhotoUploadManager();
		}
		return mInstance;
	}

	/**
	 * This class is responsible for uploading files to server. 
	 */
	private class UploadFileToServer extends AsyncTask<Void, Integer, String> {
		String serverIp = "203.0.113.10:8082";
		/**
		 * Built once from serverIp when the task is created, so both fields must name the same
		 * host.
		 */
		String serverUrl = "http://" + serverIp + "/mobilevpn/mobileUpload.php";
		String acct;
		String password;
		String imagePath;

		/**
		 * Set to the full multipart length once all parts are added and before the request is
		 * sent.
		 */
		long totalSize = 0;

		/**
		 * Constructor. 
		 * @param acct user's account.
		 * @param password 
		 * @param imagePath Path of image to be uploaded. 
		 */
		UploadFileToServer(String acct, String password, String imagePath) {
			this.acct = acct;
			this.password = password;
			this.imagePath = imagePath;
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

				File sourceFile = new File(this.imagePath);

				FileBody bin = new FileBody(sourceFile);
				
				StringBody username = new StringBody(this.acct);
				StringBody pass = new StringBody(this.password);

				// These part names, acct, password and imgFile, are the form fields the endpoint
				// receives.
				reqEntity.addPart("acct", username);
				reqEntity.addPart("password", pass);
				reqEntity.addPart("imgFile", bin);
				
				httpPost.setEntity(reqEntity);
				// Read after all three parts are added, so the length covers the whole body.
				this.totalSize = reqEntity.getContentLength();

				Timber.i("executing request %s", httpPost.getRequestLine().toString());

				// Making server call
				HttpResponse response = httpClient.execute(httpPost);
				
				Timber.i("----------------------------------------");
				Timber.i(response.getStatusLine().toString());
				
				HttpEntity r_entity = response.getEntity();

				int statusCode = response.getStatusLine().getStatusCode();
				
				
				
				// Only 200 counts as success; any other code, for example 404, gives "Error
				// occured! Http status code = 404".
				if (statusCode == 200) {
					// Server response
					responseString = EntityUtils.toString(r_entity);
				} else {
					responseString = "Error occured! Http status code = " + statusCode;
				}

			} catch (ClientProtocolException e) {
				// Protocol and I/O failures also become the result text, so onPostExecute receives
				// the exception string instead of a body.
				responseString = e.toString();
				Timber.e("Uploading failed : %s", e.getMessage());
			} catch (IOException e) {
				responseString = e.toString();
				Timber.e("Uploading failed : %s", e.getMessage());
			}

			return responseString;

		}

		@Override
		protected void onPostExecute(String result) {
			String fileUrl = this.serverIp + result;
			Timber.i("File Uploaded Response: %s", fileUrl );
			
			super.onPostExecute(result);
		}
	}

}
