/*
 * Renders the body of one chat message inside a FrameLayout, chosen by the message's type code,
 * and reports taps through a MessageEntryListeners callback. setMessageContent clears the frame
 * and progress bar, then adds a text, location, photo, voice, video or file view built by a
 * create* helper. Photos and video thumbnails are loaded with Glide. Text messages get clickable
 * scheme, email and phone links. A static map records which URL schemes were already checked for
 * an installed handler, across all instances.
 */
package org.bralalio.ui;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.bralalio.LinphoneActivity;
import org.bralalio.R;
import org.bralalio.util.FileUtils;
import org.bralalio.xmpp.model.XMPPChatMessage;
import org.bralalio.xmpp.ui.CustomChatTextView;

import timber.log.Timber;

public class MessageEntryContentView extends LinearLayout {
    /**
     * Every click handler calls this, so it must be set with setMessageEntryListeners before the
     * user can tap a message.
     */
    private MessageEntryListeners mListeners;
    /**
     * Holds the photo-loading settings (String source, center crop, full disk caching), built once
     * per view and reused for each photo.
     */
    private final DrawableRequestBuilder<String> mGlideBuilder;

    @BindView(R.id.message_content_frame) FrameLayout mMessageContentFrame;
    @BindView(R.id.progress_bar) ProgressBar mProgressBar;

    /**
     * Static, so each scheme is checked at most once across all instances, however many messages
     * contain it. Only the keys are ever read.
     */
    private static Map<String, Boolean> checkedSchemesMap = new TreeMap<>();

    public interface MessageEntryListeners {
        void onTextLinkClicked(String clickedString);

        void onPhotoMessageEntryClicked(XMPPChatMessage photoMsg);
        void onVideoMessageEntryClicked(XMPPChatMessage videoMsg);
        void onVoiceMessageEntryClicked(XMPPChatMessage voiceMsg);
        void onLocationMessageEntryClicked(XMPPChatMessage locationMsg);
        void onFileMessageEntryClicked(XMPPChatMessage fileMsg);
    }

    public MessageEntryContentView(Context context) {
        super(context);

        initView();
        setupView();

        mGlideBuilder = Glide.with(context)
                .from(String.class)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL);
    }

    public MessageEntryContentView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
        setupView();

        mGlideBuilder = Glide.with(context)
                .from(String.class)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL);
    }

    private void initView() {
        // Inflate the layout
        View view = LayoutInflater.from(getContext()).inflate(R.layout.xmpp_chat_message_view, this);
        // Binding views
        ButterKnife.bind(this, view);
    }

    private void setupView() {

    }

    public void setMessageEntryListeners(MessageEntryListeners listeners) {
        mListeners = listeners;
    }

    public void setMessageContent(
            final XMPPChatMessage message) {
        // Removing old children and hiding the bar first means content or a progress bar from an
        // earlier message never stays when this view gets a new one.
        mMessageContentFrame.removeAllViews();

        hideProgressBar();

        // Type codes handled are 0 text, 1 location, 2 photo, 3 voice, 5 video and 6 file. Any
        // other code, such as 4, leaves the frame empty.
        switch (message.getType()) {
            case 0:
                mMessageContentFrame.addView(createTextMessage(message));
                break;
            case 1:
                mMessageContentFrame.addView(createLocationMessage(message));
                break;
            case 2:
                RoundedImageView roundedImage = createPhotoMessage(message);
                mMessageContentFrame.addView(roundedImage);
                mGlideBuilder
                        .load(message.getUrl())
                        .dontAnimate()
                        .error(R.drawable.no_image_placeholder)
                        .placeholder(R.drawable.loading_image_placeholder)
                        .into(roundedImage);

                // The bar appears only for outgoing messages whose delivery status is 0. Text and
                // location messages never show it.
                if (!message.isIncoming() && message.getDeliveryStatus() == 0) {
                    showProgressBar();
                }

                break;
            case 3:
                mMessageContentFrame.addView(createVoiceMessage(message));
                if (!message.isIncoming() && message.getDeliveryStatus() == 0) {
                    showProgressBar();
                }
                break;
            case 5:
                ImageView videoImage = createVideoMessage(message);
                mMessageContentFrame.addView(videoImage);

                Uri videoFileUri = Uri.parse("file://" + message.getUrl());

                // A separate Glide request is used here rather than mGlideBuilder, so the
                // builder's center crop and disk-cache settings do not apply.
                Glide.with(getContext())
                        .load(videoFileUri)
                        .dontAnimate()
                        .error(R.drawable.no_image_placeholder)
                        .placeholder(R.drawable.loading_image_placeholder)
                        .into(videoImage);

                if(FileUtils.isFileExist(message.getUrl())) {
                    // Add the center image button after the main video view
                    ImageButton imgButton = createCenterImageButton();
                    // The play button is added after the thumbnail in the FrameLayout, so it is
                    // drawn on top of it. Both forward to onVideoMessageEntryClicked. Without a
                    // local file there is no button, but the thumbnail is still tappable.
                    imgButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mListeners.onVideoMessageEntryClicked(message);
                        }
                    });
                    mMessageContentFrame.addView(imgButton);
                }

                if (!message.isIncoming() && message.getDeliveryStatus() == 0) {
                    showProgressBar();
                }

                break;
            case 6:
                mMessageContentFrame.addView(createFileMessage(message));

                if (!message.isIncoming() && message.getDeliveryStatus() == 0) {
                    showProgressBar();
                }

                break;
            default:
                break;
        }
    }

    private CustomChatTextView createTextMessage(final XMPPChatMessage textMsg) {
        CustomChatTextView text = new CustomChatTextView(getContext());
        setTextViewStyle(text);
        text.setText(textMsg.getMessage());
        text.setOnTextLinkClickListener(new CustomChatTextView.TextLinkOnClickListener() {
            @Override
            public void onTextLinkClick(View textView, String clickedString) {
                mListeners.onTextLinkClicked(clickedString);
            }
        });

        // Matching links
        final ArrayList<CustomChatTextView.HyperLink> webUrlPositionList = new ArrayList<>();
        // Create the matching filter for schemes & dots
        Linkify.MatchFilter generalSchemeMatchingFilter = new Linkify.MatchFilter() {
            @Override
            public boolean acceptMatch(CharSequence s, int start, int end) {
                boolean isAccepted = false;

                // If the schemes are not already matched
                if(!isAlreadyMatched(webUrlPositionList, start)) {
                    // If the scheme is matched
                    if(s.subSequence(start, end).toString().contains(":")) {
                        // Get the scheme name
                        String scheme = s.subSequence(start, end).toString().split(":")[0];

                        // Check if the scheme has been checked before
                        if(!checkedSchemesMap.containsKey(scheme)) {
                            // Create the Intent to list the activities that can open the scheme
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://"));
                            // Get the packagemanager
                            PackageManager packageManager = LinphoneActivity.instance().getPackageManager();
                            // Get the list of installed packages which can open the scheme
                            List<ResolveInfo> infos = packageManager.queryIntentActivities(intent, 0);
                            // If none, show a dialog to warn the user that he needs to install an app to open this link
                            if(infos.size() == 0) {
                                LinphoneActivity.instance().showUnsupportedSchemeDialog(scheme.toUpperCase());
                            }
                            // Add the scheme to the TreeMap to avoid checking it again
                            checkedSchemesMap.put(scheme, true);
                        }
                    }
                    // The link is recorded and accepted even when no app handles its scheme; the
                    // dialog only warns. Email matches usually contain no ":" and skip the scheme
                    // check.
                    webUrlPositionList.add(new CustomChatTextView.HyperLink(s, start, end));
                    isAccepted = true;
                }
                // Matches overlapping an already matched link are rejected
                return isAccepted;
            }
        };
        // Add scheme links
        Linkify.addLinks(text, Pattern.compile("[a-zA-Z]+://[\\S]+(?:\\b|$)"), "", generalSchemeMatchingFilter, null);
        // Add email links
        Linkify.addLinks(text, Patterns.EMAIL_ADDRESS, "mailto:", generalSchemeMatchingFilter, null);
        // Matching phone numbers & make URI
        text.markPhoneNumber(webUrlPositionList);

        // Make sure the links are clickable
        MovementMethod m = text.getMovementMethod();
        // Installs LinkMovementMethod unless one is already set, and only when links are
        // clickable. Without it, taps on the link spans would not be dispatched.
        if ((m == null || !(m instanceof LinkMovementMethod)) && text.getLinksClickable()) {
            text.setMovementMethod(LinkMovementMethod.getInstance());
        }

        return text;
    }

    /**
     * Shows the message text with a location icon on the left. A tap forwards the whole message to
     * onLocationMessageEntryClicked.
     */
    private TextView createLocationMessage(final XMPPChatMessage locationMsg) {
        TextView location = new TextView(getContext());
        setTextViewStyle(location);
        location.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_location_small, 0, 0, 0);
        location.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.margin_small));
        location.setText(locationMsg.getMessage());
        location.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListeners.onLocationMessageEntryClicked(locationMsg);
            }
        });
        return location;
    }

    /**
     * A fixed square of photo_message_size pixels, cropped to fill, with rounded corners and an
     * md_grey_100 border. The image itself is loaded later, by setMessageContent.
     */
    private RoundedImageView createPhotoMessage(final XMPPChatMessage photoMsg) {
        RoundedImageView photo = new RoundedImageView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                getResources().getDimensionPixelOffset(R.dimen.photo_message_size),
                getResources().getDimensionPixelOffset(R.dimen.photo_message_size));
        photo.setLayoutParams(params);
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photo.setCornerRadius(getResources().getDimensionPixelOffset(R.dimen.photo_message_corner_radius));
        photo.setBorderWidth((float) getResources().getDimensionPixelOffset(R.dimen.photo_message_border_width));
        photo.setBorderColor(getColor(R.color.md_grey_100));
        photo.setOval(false);

        photo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListeners.onPhotoMessageEntryClicked(photoMsg);
            }
        });
        return photo;
    }

    /**
     * Same rounded square as a photo, but a tap reports a video click. Glide fills in the image in
     * setMessageContent.
     */
    private RoundedImageView createVideoMessage(final XMPPChatMessage photoMsg) {
        RoundedImageView photo = new RoundedImageView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                getResources().getDimensionPixelOffset(R.dimen.photo_message_size),
                getResources().getDimensionPixelOffset(R.dimen.photo_message_size));
        photo.setLayoutParams(params);
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photo.setCornerRadius(getResources().getDimensionPixelOffset(R.dimen.photo_message_corner_radius));
        photo.setBorderWidth((float) getResources().getDimensionPixelOffset(R.dimen.photo_message_border_width));
        photo.setBorderColor(getColor(R.color.md_grey_100));
        photo.setOval(false);

        photo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListeners.onVideoMessageEntryClicked(photoMsg);
            }
        });
        return photo;
    }

    /**
     * A wrap-content button, centred in the frame with a transparent background, so only its icon
     * shows over the thumbnail.
     */
    private ImageButton createCenterImageButton() {
        // Add the center image button
        ImageButton imgButton = new ImageButton(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        imgButton.setLayoutParams(params);
        imgButton.setImageResource(R.drawable.ic_play_video);
        imgButton.setBackgroundColor(Color.TRANSPARENT);

        return imgButton;
    }

    /**
     * The label is always shown. The icon, URL tag and click handler are added only for a
     * non-empty URL, so a voice message without one cannot be tapped.
     */
    private TextView createVoiceMessage(final XMPPChatMessage voiceMsg) {
        TextView voiceView = new TextView(getContext());
        setTextViewStyle(voiceView);
        voiceView.setText(getResources().getString(R.string.voice_message) + ", " +
                getResources().getString(R.string.touch_to_play));
        if (voiceMsg.getUrl() != null && voiceMsg.getUrl().length() > 0) {
            // Padding here is in pixels.
            voiceView.setCompoundDrawablePadding(4);
            voiceView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_sound_on, 0, 0, 0);
            voiceView.setTag(voiceMsg.getUrl());
            voiceView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListeners.onVoiceMessageEntryClicked(voiceMsg);
                }
            });
        }
        return voiceView;
    }

    /**
     * Without a non-empty URL the view gets only its style and vertical centring, with no icon,
     * name, tag or click handler.
     */
    private TextView createFileMessage(final XMPPChatMessage fileMsg) {
        TextView fileView = new TextView(getContext());
        setTextViewStyle(fileView);
        fileView.setGravity(Gravity.CENTER_VERTICAL);

        if (fileMsg.getUrl() != null && fileMsg.getUrl().length() > 0) {
            fileView.setCompoundDrawablePadding(4);

            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(fileMsg.getUrl());

            // Only PDF and Word MIME types get an icon; other resolved types get none. The
            // unknown-file icon is used only when no extension is returned (an empty one).
            if (fileExtension != null && !fileExtension.isEmpty()) {
                // The extension is lowercased before lookup, so "REPORT.PDF" and "report.pdf" both
                // resolve to "application/pdf".
                String fileMIME = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());

                if (fileMIME != null) {
                    switch (fileMIME) {
                        case "application/pdf":
                            fileView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pdf_file, 0, 0, 0);
                            break;
                        case "application/msword":
                            fileView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_doc_file, 0, 0, 0);
                            break;
                    }
                }
            } else {
                fileView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_unknown_file, 0, 0, 0);
            }

            // The full URL is kept as the view's tag, while the visible text is just the file name
            // taken from it.
            fileView.setTag(fileMsg.getUrl());
            fileView.setText(FileUtils.getFileName(fileMsg.getUrl()));

            fileView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Timber.i("Open the file at %s", fileMsg.getUrl());
                    mListeners.onFileMessageEntryClicked(fileMsg);
                }
            });
        }

        return fileView;
    }

    // UTILS

    // Manipulate UI

    private void setTextViewStyle(TextView textView) {
        textView.setTextColor(getColor(R.color.text_contrast));
        // getDimension already returns pixels, so COMPLEX_UNIT_PX keeps the size from being scaled
        // a second time.
        textView.setTextSize(COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_message_font_size));
    }

    private void hideProgressBar() {
        // Changes visibility only from VISIBLE to GONE, while showProgressBar only goes from GONE
        // to VISIBLE. A bar set to INVISIBLE elsewhere is left alone by both.
        if (mProgressBar.getVisibility() == VISIBLE) {
            mProgressBar.setVisibility(GONE);
        }
    }

    private void showProgressBar() {
        if (mProgressBar.getVisibility() == GONE) {
            mProgressBar.setVisibility(VISIBLE);
        }
    }

    private int getColor(int colorId) {
        // From API 23 the lookup goes through ContextCompat. Older versions fall back to
        // Resources.getColor without a theme.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? ContextCompat.getColor(getContext(), colorId)
                : getResources().getColor(colorId);
    }

    // Matching Links
    private boolean isAlreadyMatched(ArrayList<CustomChatTextView.HyperLink> hyperLinkArrayList, int startIndex) {
        boolean isAlreadyMatched = false;
        for(CustomChatTextView.HyperLink hl: hyperLinkArrayList) {
            // Both bounds are inclusive. If a recorded link has getStart() 0 and getEnd() 10, a
            // match starting at 10 is rejected, while one starting at 11 is accepted.
            if(startIndex >= hl.getStart() && startIndex <= hl.getEnd()) {
                isAlreadyMatched = true;
                break;
            }
        }
        return isAlreadyMatched;
    }
}
