/*
 * Shows a photo from a URI in a full-screen dialog that has no title and can't be cancelled, and
 * offers to save the displayed image to the gallery. Glide loads the image into the view, swapping
 * in placeholder drawables while loading and on error. Saving converts the current drawable to a
 * bitmap and writes it as a JPEG into an org.bralalio folder on external storage. It then sends a
 * media-scan broadcast and shows a toast. The context and URI come from setArguments(Context,
 * String), or from the argument bundle when the fragment is recreated.
 */
package org.bralalio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import org.bralalio.util.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

public class PhotoPreviewDialog extends DialogFragment {
    Context mContext;
    ImageView mImageView;
    ImageButton mCloseButton;
    String mPhotoUri;
    Button mStoreToGallery;

    /**
     * Must be called before the dialog is shown. The URI is also kept in the argument Bundle, from
     * which onCreateView reads it again when the dialog is rebuilt, e.g. after a rotation.
     */
    public void setArguments(Context context, String photoUri) {
        mContext = context;
        mPhotoUri = photoUri;
        Bundle arguments = new Bundle();
        arguments.putString("photo_uri", photoUri);
        setArguments(arguments);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.photo_preview_dialog, container);
        // After the system recreates the fragment, only the bundle survives, so both fields are
        // null and are restored from the bundle and the host activity.
        if (mPhotoUri == null) {
            mContext = getActivity();
            mPhotoUri = getArguments().getString("photo_uri");
        }
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With cancelling disabled, the back key and outside taps don't close the dialog; only the
        // close button does.
        getDialog().setCancelable(false);

        Window window = getDialog().getWindow();
        if (window != null)
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        initView(v);
        setupView();
        return v;
    }

    private void initView(View v) {
        mImageView = (ImageView) v.findViewById(R.id.image_view);
        mCloseButton = (ImageButton) v.findViewById(R.id.close_button);
        mStoreToGallery = (Button) v.findViewById(R.id.save_to_gallery);
    }

    private void setupView() {
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });
        Glide
                .with(mContext)
                .load(mPhotoUri)
                .placeholder(R.drawable.loading_image_placeholder)
                .error(R.drawable.no_image_placeholder)
                .into(mImageView);

        // The path returned by savePhoto is ignored here; the toast in scanPhoto is the only
        // feedback.
        mStoreToGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePhoto();
            }
        });
    }

    private String savePhoto() {
        // This saves whatever drawable Glide has put into the view, which needs not be a bitmap one.
        Bitmap bmp = Helper.drawableToBitmap(mImageView.getDrawable());

        String root = Environment.getExternalStorageDirectory().getPath() + File.separator + "org.bralalio";
        File bralalioFolder = new File(root);

        if(!bralalioFolder.exists()) {
            // mkdir creates only the last path segment; if it fails, an empty string is returned
            // and nothing is written or announced.
            if (!bralalioFolder.mkdir())
                return "";
        }

        Calendar c = Calendar.getInstance();

        // Fields are joined with no padding or separators, and MONTH is zero-based, so month index
        // 0, day 12 and hour 3 contribute "0", "12" and "3" to the name.
        String timeStamp = fromInt(c.get(Calendar.MONTH))+
        fromInt(c.get(Calendar.DATE))+
        fromInt(c.get(Calendar.YEAR))+
        fromInt(c.get(Calendar.HOUR_OF_DAY))+
        fromInt(c.get(Calendar.MINUTE))+
        fromInt(c.get(Calendar.SECOND));


        File imageFileName = new File(bralalioFolder, timeStamp+".jpg");
        FileOutputStream out = null;

        try {
            // A file that already has this name is replaced, because FileOutputStream truncates
            // it.
            out = new FileOutputStream(imageFileName);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            scanPhoto(imageFileName.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imageFileName.toString();
    }

    private String fromInt(int val) {
        return String.valueOf(val);
    }

    private void scanPhoto(String imageFileName) {
        // The scan broadcast makes the new JPEG show up in gallery apps without waiting for a full
        // media rescan.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(imageFileName);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        mContext.sendBroadcast(mediaScanIntent);
        // The toast goes through the LinphoneActivity singleton, so this relies on that activity's
        // instance being available.
        LinphoneActivity.instance().displaySimpleToast("Saved to gallery!", Toast.LENGTH_SHORT);
    }
}
