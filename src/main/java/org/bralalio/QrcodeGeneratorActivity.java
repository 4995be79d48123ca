/*
 * Shows a QR code for a string passed in the launching intent, with a close button that finishes
 * the activity. onCreate locks orientation, landscape on tablets and portrait otherwise, reads the
 * content extra, then binds the views and starts generation. An AsyncTask draws a 600 by 600
 * bitmap with a small logo overlaid in the background, stores it in a field, and onPostExecute on
 * the UI thread either shows it or shows an error message.
 */
package org.bralalio;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;

import org.bralalio.util.GenerateQRCode;

import timber.log.Timber;

public class QrcodeGeneratorActivity extends AppCompatActivity {

    /**
     * Only used by onButtonPressed, which does nothing while it is null.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Intent extra key the caller uses to pass the text to encode.
     */
    static final String QRCODE_CONTENT = "qrcode_content";

    private ImageView mImageQrCode;
    private TextView mTextNotification;
    private ImageButton mImageClose;

    private String mQrcodeContent;
    /**
     * Written by the background task and read in onPostExecute, which runs after doInBackground
     * returns.
     */
    private Bitmap mBitmapQrCode;


    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // setRequestedOrientation is called only when the requested orientation differs from the
        // target.
        if(this.getResources().getBoolean(R.bool.isTablet) && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else if(!this.getResources().getBoolean(R.bool.isTablet) && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.qrcode_generator);

        // Without extras the content stays null and is still passed to the generator.
        if (getIntent().getExtras() != null) {
            mQrcodeContent = getIntent().getExtras().getString(QRCODE_CONTENT);
        }

        // Views must be bound before setupView, because generation and the click listener use
        // them.
        initView();
        setupView();
    }

    private void initView(){
        mImageQrCode = (ImageView) findViewById(R.id.img_qrcode);
        mTextNotification = (TextView) findViewById(R.id.txt_notification);
        mImageClose = (ImageButton) findViewById(R.id.image_close);
    }

    private void setupView() {
        generateRoundQrCode();
        mImageClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QrcodeGeneratorActivity.this.finish();
            }
        });
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    public void generateRoundQrCode(){
        // Round style is the fixed margin value 5 passed to the generator.
        new AsyncGenerateQRCode().execute(5);
    }

    public void generateSquareQrCode(){
        // Square style lets the generator choose the margin.
        new AsyncGenerateQRCode().execute(GenerateQRCode.MARGIN_AUTOMATIC);
    }

    private class AsyncGenerateQRCode extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {
            if (params.length != 1) {
                throw new IllegalArgumentException("+++ must pass QR Code margin value as argument! +++");
            }
            try {
                int marginSize = params[0];
                Bitmap overlay = BitmapFactory.decodeResource(QrcodeGeneratorActivity.this.getResources(), R.drawable.ic_logo_small);
                mBitmapQrCode = GenerateQRCode.generateBitmap(mQrcodeContent, 600, 600, marginSize, Color.BLACK, Color.WHITE, overlay);
            } catch (IllegalArgumentException iae) {
                Timber.e("+++ Invalid Arguments for encoding QR Code +++");
                iae.printStackTrace();
                return 0;
            } catch (WriterException we) {
                Timber.e("+++ QR Writer unable to generate QR Code +++");
                we.printStackTrace();
                return 0;
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A zero result keeps the image empty and shows the error text instead.
            if (result != 0) {
                mImageQrCode.setImageBitmap(mBitmapQrCode);
            } else {
                mTextNotification.setText("Cannot generate your qrcode, please logout and try again! Thank You.");
            }

        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
