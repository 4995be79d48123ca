/*
 * Uploads a recording as a multipart POST with account and password form fields, then hands the
 * server's reply to a listener. A caller creates the task with newInstance, then chains setters
 * for account, server URL, file name and type, and either a file path or a byte array. It then
 * sets a listener and runs the task. doInBackground builds the file part, creates a Retrofit
 * service for the server URL and runs the request synchronously. onPostExecute passes the response
 * text, or null on any failure or blank reply, to the listener.
 */
package org.bralalio.services;

import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.bralalio.util.AsyncTask;
import org.jxmpp.util.XmppStringUtils;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

import timber.log.Timber;

public class UploadRecordingFileTask extends AsyncTask <String, Integer, String> {
    /**
     * Holds the task made by the last newInstance call; every setter returns this field rather
     * than the object it was called on, so chains only work on the most recent instance.
     */
    private static UploadRecordingFileTask INSTANCE;

    private String mFilePath;                   // e.g.: /mnt/sdcard/MyFile.3gp

    private String mFileName;                   // e.g.: MyFile.vcs

    private String mFileType;                   // e.g.: text/x-vcard

    private byte[] mFileInByteArray;            // File in byte array, ready for upload

    private String mUsername;

    private String  mPassword;

    /**
     * Set only by setDelayedTime; when true, onPreExecute sleeps mWaitingTimeInMillis before the
     * upload starts.
     */
    private boolean mIsDelayBeforeUpload = false;

    private long mWaitingTimeInMillis = 0;

    private UploadedListener mListeners;

    private String mServerHttpUrl;

    /**
     * Picks the body source: true after setUploadingFileInPath, false after
     * setUploadingFileInByteArray, so whichever was called last wins. It defaults to false, which
     * sends the byte array.
     */
    private boolean mUploadBodyViaFilePath;

    public static UploadRecordingFileTask newInstance() {
        INSTANCE = new UploadRecordingFileTask();
        return INSTANCE;
    }

    public UploadRecordingFileTask setLoginAccount(String username, String password) {
        mUsername = username;
        mPassword = password;
        return INSTANCE;
    }

    public UploadRecordingFileTask setUploadingServerUrl(String serverHttpUrl) {
        mServerHttpUrl = serverHttpUrl;
        return  INSTANCE;
    }

    public UploadRecordingFileTask setUploadingFileInfo(String fileName, String fileType) {
        mFileName = fileName;
        mFileType = fileType;
        return  INSTANCE;
    }

    public UploadRecordingFileTask setUploadingFileInPath(String filePath) {
        mFilePath = filePath;
        mUploadBodyViaFilePath = true;
        return INSTANCE;
    }

    public UploadRecordingFileTask setDelayedTime(long delayTimeInMillis) {
        mIsDelayBeforeUpload = true;
        mWaitingTimeInMillis = delayTimeInMillis;
        return INSTANCE;
    }

    public UploadRecordingFileTask setUploadingFileInByteArray(byte[] fileInByteArray) {
        mFileInByteArray = fileInByteArray;
        mUploadBodyViaFilePath = false;
        return INSTANCE;
    }

    /**
     * Only the first listener is kept and later calls are ignored; one must be set before the task
     * ends, since onPostExecute calls it in every case.
     */
    public void setUploadedListener(UploadedListener listener) {
        if (mListeners == null) {
            mListeners = listener;
        }
    }

    public static interface UploadedListener {
        public void onUploaded(String serverResponseData);
    }

    @Override
    protected String doInBackground(String... params) {
        MultipartBody.Part body;
        if (mUploadBodyViaFilePath) {
            try {
                 body = prepareFilePart("imgFile", mFilePath, mFileName, mFileType);
            } catch (FileNotFoundException e) {
                Timber.e(e.getMessage());
                return  null;
            }
        } else {
            body = prepareByteArrayPart("imgFile", mFileInByteArray, mFileName, mFileType);
        }

        final String BASE_URL = mServerHttpUrl + ":8082/mobilevpn/";
        FileUploadService service = RetrofitServiceGenerator.createServie(FileUploadService.class, BASE_URL);

        // Converting those String fields to RequestBody
        RequestBody acct = createPartFromString(XmppStringUtils.parseLocalpart(mUsername));
        RequestBody pass = createPartFromString(mPassword);

        HashMap<String, RequestBody> map = new HashMap<>();
        map.put("acct", acct);
        map.put("password", pass);

        Call<ResponseBody> call = service.uploadVoiceRecordFile(map ,body);

        // Synchronous request
        String result = null;
        try {
            // execute() blocks until the reply arrives; a non-2xx status leaves result null, as
            // does an I/O error while sending or while reading the body.
            Response<ResponseBody> response = call.execute();
            if (response.isSuccessful()) {
                Timber.i("Upload successfully!");
                try {
                    result = response.body().string();
                } catch (IOException e) {
                    Timber.e(e.getMessage());
                    result = null;
                }
            } else {
                Timber.i("Upload failed!");
            }
        } catch (IOException e) {
            Timber.e(e.getMessage());
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // Blank replies count as failures, so the listener only ever gets null or non-blank text.
        if (result == null || result.trim().length() == 0) {
            mListeners.onUploaded(null);
        } else {
            mListeners.onUploaded(result);
        }
    }

    @Override
    protected void onPreExecute() {
        if (mIsDelayBeforeUpload) {
            try {
                Thread.sleep(mWaitingTimeInMillis);
            } catch (InterruptedException e) {
                Timber.w("Delay time is interrupted");
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    /**
     * Retrofit implements this interface: the map entries become text form fields named by their
     * keys, and the file goes as one more part.
     */
    interface FileUploadService {
        @Multipart
        @POST("mobileUpload.php")
        Call<ResponseBody> uploadVoiceRecordFile(@PartMap Map<String, RequestBody> partMap, @Part MultipartBody.Part image);
    }

    @NonNull
    private RequestBody createPartFromString(String value) {
        // Each string becomes a part typed multipart/form-data.
        return RequestBody.create(MultipartBody.FORM, value);
    }

    @NonNull
    private MultipartBody.Part prepareByteArrayPart(String partName, byte[] fileInByteArray, String uploadingFileName, String fileType) {
        RequestBody requestFile =
                RequestBody.create(
                        MediaType.parse(fileType),
                        fileInByteArray);
        // Builds a form-data part with the given field name, filename and content type; callers
        // here use the field name "imgFile".
        return MultipartBody.Part.createFormData(partName, uploadingFileName, requestFile);
    }

    @NonNull
    private MultipartBody.Part prepareFilePart(String partName, String uploadingFilePath,
                                               String uploadingFileName, String fileType) throws FileNotFoundException {
        RequestBody requestFile =
                        RequestBody.create(
                                MediaType.parse(fileType),
                                new File(uploadingFilePath));
        // Same as the byte-array form, but the request body reads the file from disk when the
        // request is written.
        return MultipartBody.Part.createFormData(partName, uploadingFileName, requestFile);
    }
}
