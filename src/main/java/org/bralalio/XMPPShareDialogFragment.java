/*
 * Shares one file with chosen XMPP contacts: it shows a thumbnail, lets the user pick recipients,
 * sends an optional text and uploads the file. Arguments from newInstance carry the
 * single/multiple mode, the file Uri and a FileType ordinal. onCreate resolves these into the path
 * and MIME type that the thumbnail, upload and message steps all read. The contact picker calls
 * back into onContactSelected, which fills mSelectedContactList. Sending posts the text to each
 * contact, then runs UploadRecordingFileTask, whose listener stores a sent or failed file message
 * per contact and closes the dialog and its activity.
 */
package org.bralalio;

import android.app.Dialog;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bralalio.services.UploadRecordingFileTask;
import org.bralalio.util.FileUtils;
import org.bralalio.util.Helper;
import org.bralalio.xmpp.XMPPSmackImpl;
import org.bralalio.xmpp.model.XMPPRoster;

import timber.log.Timber;

public class XMPPShareDialogFragment extends DialogFragment implements View.OnClickListener, XMPPContactListDialogFragment.XMPPContactListSelectListener {
  /**
   * Values for ARG_SINGLE_OR_MULTIPLE; only SINGLE fills the file fields here, so any other value
   * leaves mSharingFileType, path and MIME null.
   */
  public static final int SINGLE = 1;
  public static final int MULTIPLE = 2;

  public static final String ARG_SINGLE_OR_MULTIPLE = "single_or_multiple";
  public static final String ARG_FILE_URI = "file_uri";
  public static final String ARG_FILE_URI_ARRAY = "file_uri_array";

  /**
   * Holds the ordinal of a FileType constant, so the order of the enum constants is part of the
   * argument format.
   */
  public static final String ARG_FILE_TYPE = "file_type";

  @BindView(R.id.message)
  EditText mMessage;
  @BindView(R.id.file_thumbnail_layout)
  FrameLayout mFileThumbnailLayout;
  @BindView(R.id.btn_select_contact)
  TextView mSelectedContact;
  @BindView(R.id.btn_send)
  TextView mSendButton;

  /**
   * Replaced wholesale by onContactSelected; it stays empty until the picker returns at least one
   * contact.
   */
  List<XMPPRoster> mSelectedContactList = new ArrayList<>();

  /**
   * Built once in onCreate and reused for both the image and the video thumbnail.
   */
  private DrawableRequestBuilder<String> mGlideBuilder;

  private FileType mSharingFileType;
  String mSharingFilePath;
  String mSharingFileMime;

  public static XMPPShareDialogFragment newInstance(Bundle arg){
    XMPPShareDialogFragment dialog = new XMPPShareDialogFragment();
    dialog.setArguments(arg);
    return dialog;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getArguments() != null) {
      // The default of 0 matches neither SINGLE nor MULTIPLE, so a missing key skips the whole
      // file setup.
      int argSingleOrMultiple = getArguments().getInt(ARG_SINGLE_OR_MULTIPLE, 0);
      if (argSingleOrMultiple == SINGLE) {
        Uri fileUri = getArguments().getParcelable(ARG_FILE_URI);
        // The file type must be known before resolving the path
        mSharingFileType = FileType.values()[getArguments().getInt(ARG_FILE_TYPE)];
        mSharingFilePath = getFilePath(fileUri);
        mSharingFileMime = getMimeType(fileUri);
      }
    }

    // Disk caching is disabled, so the thumbnail is decoded from the local path each time; only
    // the memory cache can reuse it.
    mGlideBuilder = Glide.with(getContext())
        .fromString()
        .skipMemoryCache(false)
        .diskCacheStrategy(DiskCacheStrategy.NONE)
        .centerCrop()
        .dontAnimate();
  }

  @Override
  @NonNull
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);

    Window window = dialog.getWindow();
    if (window != null) {
      // requestFeature has to run before the window content is set, which is why the title is
      // removed here on the freshly created dialog.
      window.requestFeature(Window.FEATURE_NO_TITLE);
    }

    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.xmpp_share_dialog_fragment, container, false);
    // Back presses and outside taps cannot close the dialog; only Cancel, a finished upload or the
    // checks in onResume do.
    setCancelable(false);

    ButterKnife.bind(this, view);
    initView(view);
    setupView();
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs on every resume: with no stored XMPP account, or with no BralalioManager instance, the
    // dialog closes and the host activity finishes.
    if (XMPPSharedPreferences.instance(getActivity()).getAccountSize() == 0) {
      Toast.makeText(getActivity(), getResources().getString(R.string.can_not_share_without_xmpp_account), Toast.LENGTH_LONG).show();
      backToHome();
    } else if (!BralalioManager.isInstanciated()) {
      Timber.e("BralaLioManager is not initialized!");
      backToHome();
    }
  }

  private void setupView() {
    loadFileThumbnail();
  }

  private void loadFileThumbnail() {
    mFileThumbnailLayout.removeAllViews();
    // PDF, DOC and AUDIO show a generic icon, while IMAGE and VIDEO load the file itself through
    // Glide, with VIDEO adding a small mark on top; FILE shows nothing.
    switch (mSharingFileType) {
      case PDF:
        mFileThumbnailLayout.addView(createFileIcon(R.drawable.ic_pdf_file));
        break;

      case DOC:
        mFileThumbnailLayout.addView(createFileIcon(R.drawable.ic_doc_file));
        break;

      case IMAGE:
        RoundedImageView photo = createPhoto();
        mGlideBuilder.load(mSharingFilePath)
            .placeholder(R.drawable.loading_image_placeholder)
            .into(photo);
        mFileThumbnailLayout.addView(photo);
        break;

      case VIDEO:
        RoundedImageView videoThumbnail = createPhoto();
        mGlideBuilder.load(mSharingFilePath)
            .placeholder(R.drawable.loading_image_placeholder)
            .into(videoThumbnail);
        mFileThumbnailLayout.addView(videoThumbnail);
        mFileThumbnailLayout.addView(createVideoMarkIcon());
        break;

      case AUDIO:
        mFileThumbnailLayout.addView(createFileIcon(R.drawable.ic_audio_file));
        break;

      default:
        break;
    }
  }

  private TextView createFileIcon(int iconResourceDrawable) {
    TextView icon = new TextView(getContext());
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.xmpp_sharing_dialog_file_type_icon_size), getResources().getDimensionPixelOffset(R.dimen.xmpp_sharing_dialog_file_type_icon_size));
    icon.setLayoutParams(params);
    // The label is the type's mime string in upper case, so a PDF shows "PDF" under the icon.
    icon.setText(StringUtils.upperCase(mSharingFileType.getMime()));
    icon.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.margin_small));
    icon.setGravity(Gravity.CENTER);
    setFileIconToTextView(icon, iconResourceDrawable);

    return icon;
  }

  private void setFileIconToTextView(TextView source, int iconResourceDrawable) {
    // The drawable goes above the text at its intrinsic size, so the label sits under the icon.
    source.setCompoundDrawablesWithIntrinsicBounds(null, ResourcesCompat.getDrawable(getResources(), iconResourceDrawable, null), null, null);
  }

  private RoundedImageView createPhoto() {
    RoundedImageView photo = new RoundedImageView(getContext());
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.xmpp_sharing_dialog_photo_thumbnail_size), getResources().getDimensionPixelOffset(R.dimen.xmpp_sharing_dialog_photo_thumbnail_size));
    photo.setLayoutParams(params);
    photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
    photo.setCornerRadius(getResources().getDimensionPixelOffset(R.dimen.photo_message_corner_radius));
    photo.setBorderWidth((float) getResources().getDimensionPixelOffset(R.dimen.photo_message_border_width));
    photo.setBorderColor(ContextCompat.getColor(getContext(), R.color.md_grey_100));
    photo.setOval(false);

    return photo;
  }

  private ImageView createVideoMarkIcon() {
    ImageView icon = new ImageView(getContext());
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.xmpp_sharing_dialog_video_mark_icon_size), getResources().getDimensionPixelOffset(R.dimen.xmpp_sharing_dialog_video_mark_icon_size));
    // Pins the mark to the bottom-start corner with a small margin; inside the FrameLayout it is
    // drawn over the thumbnail added before it.
    params.gravity = Gravity.START | Gravity.BOTTOM;
    final int iconLeftAndBottomMargin = getResources().getDimensionPixelOffset(R.dimen.margin_small);
    params.leftMargin = iconLeftAndBottomMargin;
    params.bottomMargin = iconLeftAndBottomMargin;
    icon.setLayoutParams(params);
    icon.setImageResource(R.drawable.ic_capture_video);

    return icon;
  }


  private void initView(View view) {
    // Cancel is looked up by hand while the other views come from ButterKnife, so initView must
    // run after ButterKnife.bind.
    TextView cancelButton = view.findViewById(R.id.btn_cancel);
    cancelButton.setOnClickListener(this);
    mSendButton.setOnClickListener(this);
    mSelectedContact.setOnClickListener(this);
  }

  private void backToHome() {
    // Dismisses only a dialog that is showing and finishes only an attached activity, so repeated
    // or late calls do nothing extra.
    if (getDialog() != null && getDialog().isShowing()) {
      getDialog().dismiss();
    }
    if (getActivity() != null) {
      getActivity().finish();
    }
  }

  @Override
  public void onClick(View view) {
    int id = view.getId();
    switch (id) {
      case R.id.btn_cancel:
        backToHome();
        break;

      case R.id.btn_send:
        // With no recipient chosen, a toast asks for one and neither the message nor the upload
        // starts.
        if (mSelectedContactList == null || mSelectedContactList.size() == 0) {
          LinphoneActivity.instance().displaySimpleToast(getResources().getString(R.string.select_contact_required), Toast.LENGTH_SHORT);
          break;
        }
        // The text goes out before the upload and does not depend on its outcome.
        sendMessage();
        startSharing();

        break;

      case R.id.btn_select_contact:
        selectContact();
        break;

      default:
        break;
    }
  }

  private void selectContact() {
    FragmentManager fm = getActivity().getSupportFragmentManager();
    // Registering this fragment as listener routes the picked contacts back through
    // onContactSelected.
    XMPPContactListDialogFragment contactList = XMPPContactListDialogFragment.newInstance(null);
    contactList.setListener(this);
    contactList.show(fm, "xmpp_contact_list");
  }

  private void sendMessage() {
    if (BralalioManager.isInstanciated()) {
      // An empty box sends no text; otherwise the same text goes to every selected contact as a
      // single-chat message.
      if (!mMessage.getText().toString().isEmpty()) {
        for (XMPPRoster contact : mSelectedContactList) {
          BralalioManager.getInstance().sendXMPPMessage(contact.getJid(), mMessage.getText().toString(), XMPPSmackImpl.XMPP_MESSAGE_TYPE_SINGLE);
        }
      }
    }
  }

  private void startSharing() {
        /*
        Upload File to Server
         */
    Timber.i("+++Upload file to Server+++");
    final XMPPSharedPreferences account = XMPPSharedPreferences.instance(getActivity());
    if (BralalioManager.isInstanciated()) {
      final String fileLocalPath = mSharingFilePath;
      final String fileMime = mSharingFileMime;
      Timber.i("Uploading file at location %s", fileLocalPath);
      // Built from the account's domain with an http scheme; the same base is passed to the task
      // and later prefixed to the returned path to form the link sent to contacts.
      final String serverHttpUrl = "http://" + account.getAccountDomain();

      uploadFileTask(account.getAccountID(), account.getAccountPW(), serverHttpUrl, fileLocalPath, fileMime);
    }
  }

  private void uploadFileTask(String accountId, String accountPassword, final String serverHttpUrl, final String fileLocalPath, String fileMime) {
    UploadRecordingFileTask uploadTask = UploadRecordingFileTask.newInstance();
    //Add async task listener
    uploadTask.setUploadedListener(new UploadRecordingFileTask.UploadedListener() {
      @Override
      public void onUploaded(String url) {
        if (BralalioManager.isInstanciated()) {
          // A null or empty url counts as failure: each contact gets a failed message of the
          // matching kind that records only the local path.
          if (url == null || (url != null && url.length() == 0)) {
            //Failed to upload the file to server
            switch (mSharingFileType) {
              // PDF and DOC share the generic file message; FILE falls through to default and
              // records nothing.
              case PDF:
              case DOC:
                for (XMPPRoster contact : mSelectedContactList) {
                  BralalioManager.getInstance().insertFailedFileMessageForSharingOnly(contact.getJid(), "", fileLocalPath);
                }
                break;

              case IMAGE:
                for (XMPPRoster contact : mSelectedContactList) {
                  BralalioManager.getInstance().insertFailedPhotoMessageForSharingOnly(contact.getJid(), "", fileLocalPath);
                }
                break;

              case AUDIO:
                for (XMPPRoster contact : mSelectedContactList) {
                  BralalioManager.getInstance().insertFailedVoiceMessageForSharingOnly(contact.getJid(), "", fileLocalPath);
                }
                break;

              case VIDEO:
                for (XMPPRoster contact : mSelectedContactList) {
                  BralalioManager.getInstance().insertFailedVideoMessageForSharingOnly(contact.getJid(), "", fileLocalPath);
                }
                break;

              default:
                break;
            }
          } else {
            //Send the message to XMPP Server
            final String fileRemotePath = serverHttpUrl + url;
            switch (mSharingFileType) {
              case PDF:
              case DOC:
                for (XMPPRoster contact : mSelectedContactList) {
                  BralalioManager.getInstance().insertAndSendFileMessageForSharingOnly(contact, "", fileLocalPath, fileRemotePath);
                }
                break;

              case IMAGE:
                for (XMPPRoster contact : mSelectedContactList) {
                  BralalioManager.getInstance().insertAndSendPhotoMessageForSharingOnly(contact, "", fileLocalPath, fileRemotePath);
                }
                break;

              case AUDIO:
                for (XMPPRoster contact : mSelectedContactList) {
                  BralalioManager.getInstance().insertAndSendVoiceMessageForSharingOnly(contact, "", fileLocalPath, fileRemotePath);
                }
                break;

              case VIDEO:
                for (XMPPRoster contact : mSelectedContactList) {
                  BralalioManager.getInstance().insertAndSendVideoMessageForSharingOnly(contact, "", fileLocalPath, fileRemotePath);
                }
                break;
              default:
                break;
            }
          }

          // Runs after either outcome, but only while a BralalioManager instance still exists when
          // the upload finishes.
          backToHome();
        }
      }
    });
    // Upload the file to server
    uploadTask.setLoginAccount(accountId, accountPassword).setUploadingFileInfo(FileUtils.getFileName(fileLocalPath), fileMime).setUploadingServerUrl(serverHttpUrl).setUploadingFileInPath(fileLocalPath).execute();
  }

  private String getMimeType(Uri fileUri) {
    String mimeType;
    // Content Uris ask the ContentResolver for the type; any other Uri is matched by its
    // extension, so one ending in report.pdf gives "pdf" and then "application/pdf".
    if (fileUri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
      ContentResolver cr = getActivity().getContentResolver();
      mimeType = cr.getType(fileUri);
    } else {
      String fileExtension = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());
      mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
    }
    return mimeType;
  }

  private String getFilePath(Uri fileUri) {
    String filePath;
    // A document another app serves as content:// has no file path: it is copied like the others.
    if ((mSharingFileType == FileType.PDF || mSharingFileType == FileType.DOC)
        && !ContentResolver.SCHEME_CONTENT.equals(fileUri.getScheme())) {
      // For PDF and DOC Uris that are not content Uris, the Uri path is used directly as the file
      // path.
      filePath = fileUri.getPath();
    } else {
      // All other cases go through Helper.getPath, falling back to the raw Uri path when that
      // returns null.
      filePath = Helper.getPath(getContext(), fileUri);
      if (filePath == null) {
        filePath = fileUri.getPath();
      }
    }
    return filePath;
  }

  @Override
  public void onContactSelected(final List<XMPPRoster> friendList) {
    // A null or empty selection is ignored, so the previous recipients and label stay.
    if (friendList != null && friendList.size() > 0) {
      mSelectedContactList = friendList;
      // The label update is posted to the view's queue, so it runs on the UI thread whichever
      // thread delivers the callback.
      mSelectedContact.post(new Runnable() {
        @Override
        public void run() {
          mSelectedContact.setText(generateSharingTargetListString(friendList));
        }
      });
    }
  }

  /**
   * Expects a non-empty list. Up to three contacts are listed one JID per line; with more, two
   * JIDs are shown and the format string gets the rest, so five contacts show two JIDs and the
   * count 3.
   */
  private String generateSharingTargetListString(List<XMPPRoster> friendList) {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append(friendList.get(0).getJid());
    if (friendList.size() <= 3) {
      for (int i = 1; i < friendList.size(); i++) {
        stringBuilder.append("\n").append(friendList.get(i).getJid());
      }
    } else {
      stringBuilder.append("\n").append(friendList.get(1).getJid());
      stringBuilder.append("\n").append(String.format(getString(R.string.format_suffix_for_sharing_friend_list), friendList.size() - 2));
    }

    return stringBuilder.toString();
  }

  /**
   * Constant order matters because arguments carry ordinals; the string is used as the icon label
   * and is not always a full MIME type.
   */
  enum FileType {
    IMAGE("image"), AUDIO("audio"), VIDEO("video"), PDF("pdf"), DOC("doc"), FILE("application/*");
    private final String mime;

    FileType(String mime) {
      this.mime = mime;
    }

    String getMime() {
      return mime;
    }
  }
}
