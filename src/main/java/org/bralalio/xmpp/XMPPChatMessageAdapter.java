/*
 * Binds a list of chat messages for one XMPP chat room, either a one-to-one chat or a conference,
 * to list rows, choosing an incoming or outgoing layout for each message. getView fills a recycled
 * row through a view holder: the sender avatar and name, a delivery-status icon that resends on
 * tap, the message body via MessageEntryContentView, the time, and a date header when the day
 * changes from the previous message. The body view calls back into this adapter for location,
 * photo, video, voice and file taps, and text-link taps open a call option dialog. Voice playback
 * shares one MediaPlayer field, so a second tap stops and releases what the first tap started.
 */
package org.bralalio.xmpp;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.bralalio.CallOptionDialog;
import org.bralalio.ContactsManager;
import org.bralalio.LinphoneActivity;
import org.bralalio.LinphoneService;
import org.bralalio.LinphoneUtils;
import org.bralalio.R;
import org.bralalio.XMPPChatFragment;
import org.bralalio.ui.MessageEntryContentView;
import org.bralalio.xmpp.DAO.XMPPChatConstants;
import org.bralalio.xmpp.model.XMPPChatMessage;
import org.bralalio.xmpp.model.XMPPChatRoom;
import org.bralalio.xmpp.model.XMPPContactBase;
import org.bralalio.xmpp.ui.CustomChatTextView;
import org.jxmpp.util.XmppStringUtils;

import timber.log.Timber;

public class XMPPChatMessageAdapter extends BaseAdapter implements CustomChatTextView.TextLinkOnClickListener, MessageEntryContentView.MessageEntryListeners {
	
	/**
	 * Implemented by the host to resend a message whose status icon is tapped while that message
	 * is in the failed state.
	 */
	public interface ChatMessageListener {
		public void resendMessage(XMPPChatMessage chatMessage);
	};
	

    /**
     * Static, so the one-shot slide-in flag is shared by every adapter instance; getView clears it
     * as soon as it animates the last row.
     */
    private static boolean isAnimationEnabled = false;
    private static Map<String, Boolean> checkedSchemesMap = new TreeMap<>();
    /**
     * Glide request template built once per adapter: centre-cropped, cached on disk at every
     * stage, with loading and error placeholders.
     */
    private final DrawableRequestBuilder<String> mGlideBuilder;
    /**
     * Holds the current voice player between taps; null when nothing has been prepared yet or
     * after the player is released.
     */
    private MediaPlayer mPlayer;
    private ChatMessageListener mListeners;
    private Activity mContext;
    private XMPPChatRoom mChatRoom;
    private ArrayList<XMPPChatMessage> mMessageList;

    /**
     * Opens the map app with a geo query built from the address stored in the clicked view's tag,
     * e.g. tag "Main St 5" gives "geo:0,0?q=Main St 5", restricted to the Google Maps package.
     */
    private View.OnClickListener searchGoogleMap = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String address = (String) v.getTag();
            Uri gmIntentUri = Uri.parse("geo:0,0?q=" + address);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            mContext.startActivity(mapIntent);
        }
    };

    /**
     * Shows the photo preview for the URL kept in the view's tag; a view without a tag does
     * nothing.
     */
    private View.OnClickListener viewImage = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            String url = (String) v.getTag();
            if (url != null)
                LinphoneActivity.instance().displayPhotoPreviewDialog((String) v.getTag());
        }
    };


    /**
     * Toggles playback of the recording whose path is the view's tag: a tap while the player is
     * playing or looping stops it, otherwise a fresh player is prepared and started. A missing
     * file is ignored and playback errors are only logged.
     */
    private View.OnClickListener playVoiceMessage = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String filePath = (String) v.getTag();
            File voiceMessageFile = new File(filePath);

            if (voiceMessageFile.exists()) {

                try {

                    if (mPlayer != null && (mPlayer.isPlaying() || mPlayer.isLooping())) {
                        stopPlayingRecordedFile();
                    } else {

                        prepareMediaPlayer(voiceMessageFile);
                        mPlayer.start();
                    }

                } catch (Exception e) {
                    Timber.e("Cannot play back audio file, please check the audio file path.");
                    e.printStackTrace();
                }

            }

        }
    };
    private int mRecordDuration = 0;

    public XMPPChatMessageAdapter(Activity context, ArrayList<XMPPChatMessage> chatMessageList, XMPPChatRoom chatRoom) {
        mContext = context;
        mMessageList = chatMessageList;
        mChatRoom = chatRoom;
        mGlideBuilder = Glide.with(mContext)
                .from(String.class)
                .error(R.drawable.no_image_placeholder)
                .placeholder(R.drawable.loading_image_placeholder)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL);

    }

    /**
     * Sets the shared animation flag before refreshing, so the next bind of the last row slides
     * in; passing false cancels a pending animation.
     */
    public void notifyDataSetChanged(boolean animationEnabled) {
        if (isAnimationEnabled != animationEnabled) {
            isAnimationEnabled = animationEnabled;
        }
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, which makes getView return null instead of binding a row.
        return mMessageList == null ? 0 : mMessageList.size();
    }

    @Override
    public Object getItem(int position) {
        return mMessageList == null ? null : mMessageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so they shift whenever messages are inserted above a row.
        return position;
    }

    /**
     * Returns the message just above the row, or null for the first row; getView uses it to decide
     * whether a day header is needed.
     */
    private Object getPreItem(int position) {
        return (position > 0 ? getItem(position - 1) : null);
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * Only the first listener is kept; later calls are ignored once one is set.
     */
    public void setChatMessageActionListeners(ChatMessageListener listener) {
        if (mListeners == null) {
            this.mListeners = listener;
        }
    }

    /**
     * Every per-row element (icon, status, body, time, header) is set again here because a
     * recycled row still carries the previous message's state.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (getCount() == 0) {
            return null;
        }

        final LayoutInflater li = mContext.getLayoutInflater();

        final XMPPChatMessage message = (XMPPChatMessage) getItem(position);
        XMPPChatMessageViewHolder viewHolder;
        if (convertView == null) {
            if (message.isIncoming()) {
                convertView = li.inflate(R.layout.xmpp_chat_message_item_incoming, null);
                viewHolder = new XMPPChatMessageViewHolder(convertView, true);

            } else {
                convertView = li.inflate(R.layout.xmpp_chat_message_item_outgoing, parent, false);
                viewHolder = new XMPPChatMessageViewHolder(convertView, false);

            }

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (XMPPChatMessageViewHolder) convertView.getTag();
            // A recycled row of the opposite direction cannot be reused because the incoming and
            // outgoing layouts differ, so a fresh layout and holder are inflated in its place.
            if (viewHolder.mIsIncoming != message.isIncoming()) {
                if (!message.isIncoming()) {
                    convertView = li.inflate(R.layout.xmpp_chat_message_item_outgoing, null);
                    viewHolder = new XMPPChatMessageViewHolder(convertView, false);
                    convertView.setTag(viewHolder);

                } else {
                    convertView = li.inflate(R.layout.xmpp_chat_message_item_incoming, parent, false);
                    viewHolder = new XMPPChatMessageViewHolder(convertView, true);
                    convertView.setTag(viewHolder);

                }
            }

        }

        if (message.isIncoming()) {

            // An empty local part means the JID has no user portion; such messages get the alert
            // icon and no sender name.
            if (XmppStringUtils.parseLocalpart(message.getJid()).length() == 0) {
                viewHolder.mIVChatIcon.setImageResource(R.drawable.icon_alert);
                viewHolder.mTVFriendName.setVisibility(View.GONE);
            } else {
                // In a one-to-one chat the room contact's bitmap and the JID's local part are
                // shown; in a conference the resource part, which in an occupant JID carries the
                // sender's nickname, is shown with a default avatar.
                if (mChatRoom.getIntType() == XMPPContactBase.Type.NORMAL_CHAT.ordinal()) {
                    if (mChatRoom.getDraChatContact() == null) {
                        viewHolder.mIVChatIcon.setImageResource(R.drawable.icon_avatar_default);
                    } else {
                        viewHolder.mIVChatIcon.setImageBitmap(mChatRoom.getDraChatContact());
                    }

                    viewHolder.mTVFriendName.setText(XmppStringUtils.parseLocalpart(message.getJid()));
                } else {
                    viewHolder.mIVChatIcon.setImageResource(R.drawable.icon_avatar_default);
                    viewHolder.mTVFriendName.setText(XmppStringUtils.parseResource(message.getJid()));

                }
            }
        } else {

            if (mChatRoom.getDraSelfIcon() == null) {
                viewHolder.mIVChatIcon.setImageResource(R.drawable.icon_avatar_default);
            } else {
                viewHolder.mIVChatIcon.setImageBitmap(mChatRoom.getDraSelfIcon());
            }

            // Outgoing rows show the icon for the current delivery status in both chat types.
            if (mChatRoom.getIntType() == XMPPContactBase.Type.CONFERENCE.ordinal()) {
                int delivery_status = message.getDeliveryStatus();
                viewHolder.mIVMessageStatus = updateStatusView(viewHolder.mIVMessageStatus, delivery_status);
            } else {

                int delivery_status = message.getDeliveryStatus();
                viewHolder.mIVMessageStatus = updateStatusView(viewHolder.mIVMessageStatus, delivery_status);
            }

            // The listener is replaced on every bind so it always acts on this row's message; a
            // tap resends only while the message is in the failed state.
            viewHolder.mIVMessageStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 3 = failed delivery
                    if (message.getDeliveryStatus() == XMPPChatConstants.DS_FAILED) {
                        Timber.w("-> Resend the message from failed! %s", message.getPid());
                        mListeners.resendMessage(message);
                    }
                }
            });
        }

        // Registers this adapter for the body view's tap callbacks before handing it the message
        // to render.
        if (message.getMessage() != null) {
            viewHolder.mMessageEntryContentView.setMessageEntryListeners(this);
            viewHolder.mMessageEntryContentView.setMessageContent(message);
        }

        // The timestamp is taken as epoch milliseconds and shown with the short today-format
        // pattern.
        viewHolder.mTVMessageTime.setText(getTimeFromDate(Long.valueOf(message.getTimestamp())));

        // Only the last row animates, and only once: the flag is cleared as soon as it is used, so
        // later scrolls and refreshes bind without animation.
        if (isAnimationEnabled) {
            if (position == getCount() - 1) {
                Animation mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_bottom_to_top);
                isAnimationEnabled = false;
                mAnimation.setDuration(500);
                convertView.setAnimation(mAnimation);
            }
        }

        // Headers are added as child views, so a recycled row must be emptied first or it would
        // keep the previous message's header.
        if (viewHolder.mHeaderLayout.getChildCount() > 0) {
            viewHolder.mHeaderLayout.removeAllViews();
        }

        // A header appears above the first row and wherever a message's calendar day differs from
        // the message above; e.g. a message at 00:10 after one at 23:50 the previous day gets a
        // header, showing the today string if 00:10 is on the current day and the full date
        // otherwise.
        if (position > 0) {
            XMPPChatMessage preMessage = (XMPPChatMessage) getPreItem(position);
            if (preMessage != null) {
                if (!isSameDay(Long.valueOf(message.getTimestamp()), Long.valueOf(preMessage.getTimestamp()))) {
                    if (isToday(Long.valueOf(message.getTimestamp()))) {
                        addDateHeader(viewHolder.mHeaderLayout, mContext.getResources().getString(R.string.today));
                    } else {
                        addDateHeader(viewHolder.mHeaderLayout, getFullTimeFromDate(Long.valueOf(message.getTimestamp())));
                    }
                }
            }
        } else {

            if (isToday(Long.valueOf(message.getTimestamp()))) {
                addDateHeader(viewHolder.mHeaderLayout, mContext.getResources().getString(R.string.today));
            } else {
                addDateHeader(viewHolder.mHeaderLayout, getFullTimeFromDate(Long.valueOf(message.getTimestamp())));
            }
        }

        return convertView;
    }

    /**
     * Reports whether linkStart lies inside any existing link's range, both ends inclusive; e.g.
     * with a link spanning 5 to 10, starts 5 and 10 match and 11 does not. An empty list gives
     * false.
     */
    private boolean isAlreadyMatched(ArrayList<CustomChatTextView.HyperLink> hyperLinkArrayList, int linkStart) {

        Iterator<CustomChatTextView.HyperLink> it = hyperLinkArrayList.iterator();
        boolean isAlreadyInclude = false;

        while (it.hasNext()) {
            CustomChatTextView.HyperLink linkContent = it.next();
            if (linkStart >= linkContent.getStart() && linkStart <= linkContent.getEnd()) {
                isAlreadyInclude = true;
                break;
            }
        }
        return isAlreadyInclude;
    }

    /**
     * Appends one wrap-content text line in the black_90 colour to the row's header layout.
     */
    private void addDateHeader(LinearLayout headerView, String value) {
        TextView text = new TextView(mContext);
        text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        text.setTextColor(ContextCompat.getColor(mContext, R.color.black_90));

        text.setText(value);
        headerView.addView(text);
    }

    /**
     * Formats with the today_date_format resource pattern in the default locale and time zone,
     * building a new formatter on each call.
     */
    private String getTimeFromDate(long timestamp) {

        SimpleDateFormat dateFormat = new SimpleDateFormat(mContext.getString(R.string.today_date_format), Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);

        return String.valueOf(dateFormat.format(cal.getTime()));
    }

    /**
     * Same as getTimeFromDate but with the messages_date_format pattern, used in headers for days
     * other than today.
     */
    private String getFullTimeFromDate(long timestamp) {

        SimpleDateFormat dateFormat = new SimpleDateFormat(mContext.getString(R.string.messages_date_format), Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);

        return String.valueOf(dateFormat.format(cal.getTime()));
    }

    /**
     * Converts both epoch-millisecond values to calendars in the default time zone before
     * comparing their days.
     */
    private boolean isSameDay(long day1, long day2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(day1);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(day2);

        return isSameDay(cal1, cal2);
    }

    private boolean isToday(long timespan) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timespan);

        return isToday(cal);
    }

    /**
     * Compares against a calendar for the present moment, so the result can change across midnight
     * between two binds.
     */
    private boolean isToday(Calendar cal) {
        return isSameDay(cal, Calendar.getInstance());
    }

    /**
     * Days match only when era, year and day of year all agree, so the same day of year in
     * different years does not match; a null calendar yields false.
     */
    private boolean isSameDay(Calendar cal1, Calendar cal2) {
        boolean result = false;

        if (cal1 != null && cal2 != null) {
            result = (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
        }

        return result;
    }

    /**
     * Same geo query as searchGoogleMap, but the address comes from the message text instead of a
     * view tag.
     */
    @Override
    public void onLocationMessageEntryClicked(XMPPChatMessage chatMessage) {
        final String address = chatMessage.getMessage();
        Uri gmIntentUri = Uri.parse("geo:0,0?q=" + address);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        mContext.startActivity(mapIntent);
    }

    @Override
    public void onPhotoMessageEntryClicked(XMPPChatMessage chatMessage) {
        // Photo messages without a URL are ignored.
        if (chatMessage.getUrl() != null)
            LinphoneActivity.instance().displayPhotoPreviewDialog(chatMessage.getUrl());
    }

    @Override
    public void onVideoMessageEntryClicked(XMPPChatMessage chatMessage) {
        LinphoneActivity.instance().playbackVideo(chatMessage.getUrl());
    }

    /**
     * Same toggle as playVoiceMessage, with the file path taken from the message URL.
     */
    @Override
    public void onVoiceMessageEntryClicked(XMPPChatMessage chatMessage) {
        String filePath = chatMessage.getUrl();

        File voiceMessageFile = new File(filePath);

        if (voiceMessageFile.exists()) {

            try {
                if (mPlayer != null && (mPlayer.isPlaying() || mPlayer.isLooping())) {
                    stopPlayingRecordedFile();
                } else {
                    prepareMediaPlayer(voiceMessageFile);
                    mPlayer.start();
                }

            } catch (Exception e) {
                Timber.e("Cannot play back audio file, please check the audio file path.");
                e.printStackTrace();
            }

        }
    }

    /**
     * Builds the call option dialog on the UI thread from the clicked text, split into number and
     * extension; the extra action setting is applied only when the service is ready and the text
     * matches a stored contact.
     */
    @Override
    public void onTextLinkClicked(final String textClicked) {
        LinphoneActivity.instance().runOnUiThread(
                new Runnable() {
                    public void run() {

                        CallOptionDialog optionDialog = new CallOptionDialog();
                        optionDialog.setPhoneNumber(LinphoneUtils.stripExtensionFromAddress(textClicked));
                        optionDialog.setExtension(LinphoneUtils.getExtensionFromAddress(textClicked));
                        optionDialog.setCallType(CallOptionDialog.CallType.CALL_TYPE_SIP, false);

                        if (LinphoneService.isReady() && ContactsManager.isNumberOrAddressInContacts(LinphoneService.instance().getContentResolver(), textClicked)) {
                            optionDialog.setActionType(true, true);
                        }
                        FragmentManager fm = LinphoneActivity.instance().getSupportFragmentManager();
                        optionDialog.show(fm, "call_option_d");

                    }
                });

    }

    /**
     * Opens the file through a file Uri with ACTION_VIEW; the result comes back to the activity
     * under the OPEN_PDF_FILE_INTENT request code.
     */
    @Override
    public void onFileMessageEntryClicked(XMPPChatMessage chatMessage) {
        File file = new File(chatMessage.getUrl());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        mContext.startActivityForResult(intent, XMPPChatFragment.OPEN_PDF_FILE_INTENT);
    }

    /**
     * Acked and received each get their own icon, sent-or-read and new share the in-progress icon,
     * failed gets the failure icon, and any other value leaves the current image. The same
     * ImageView is returned.
     */
    private ImageView updateStatusView(ImageView iv, int delivery_status) {
        // update status with inprogress, delivered, acknowledged or error
        if (delivery_status == XMPPChatConstants.DS_ACKED) {
            iv.setImageResource(R.drawable.chat_message_acked);
        } else if (delivery_status == XMPPChatConstants.DS_RECEIVED) {
            iv.setImageResource(R.drawable.chat_message_delivered);
        } else if (delivery_status == XMPPChatConstants.DS_SENT_OR_READ) {
            iv.setImageResource(R.drawable.chat_message_inprogress);
        } else if (delivery_status == XMPPChatConstants.DS_NEW) {
            iv.setImageResource(R.drawable.chat_message_inprogress);
        } else if (delivery_status == XMPPChatConstants.DS_FAILED) {
            iv.setImageResource(R.drawable.ic_message_failed);
        }
        return iv;
    }

    /**
     * Shows the call options for a link clicked in a chat text view.
     */
    @Override
    public void onTextLinkClick(View textView, final String clickedString) {
        LinphoneActivity.instance().runOnUiThread(
                new Runnable() {
                    public void run() {

                        CallOptionDialog optionDialog = new CallOptionDialog();
                        // Unlike onTextLinkClicked, the prefix is stripped before the extension is
                        // removed, and the prefix is passed to the dialog separately.
                        optionDialog.setPhoneNumber(LinphoneUtils.stripExtensionFromAddress(LinphoneUtils.stripPrefixFromAddress(clickedString)));

                        optionDialog.setPrefix(LinphoneUtils.getPrefixFromAddress(clickedString));

                        optionDialog.setExtension(LinphoneUtils.getExtensionFromAddress(clickedString));
                        optionDialog.setCallType(CallOptionDialog.CallType.CALL_TYPE_SIP, false);

                        if (LinphoneService.isReady() && ContactsManager.isNumberOrAddressInContacts(LinphoneService.instance().getContentResolver(), clickedString)) {
                            optionDialog.setActionType(true, true);
                        }
                        FragmentManager fm = LinphoneActivity.instance().getSupportFragmentManager();
                        optionDialog.show(fm, "call_option_d");

                    }
                });

    }


    /**
     * Creates a new player for the file on every call, releasing the earlier one. Returns the duration in milliseconds, or 0
     * if creation fails. In that case mPlayer can be null, and the caller's start() call ends in
     * its own catch.
     */
    private int prepareMediaPlayer(File voiceMessageFile) {
        int duration = 0;
        try {
            Timber.i("Playing recording %s ", voiceMessageFile.getPath());
            // A finished player is still held here, so it is released before the next one.
            stopPlayingRecordedFile();
            mPlayer = MediaPlayer.create(mContext, Uri.fromFile(voiceMessageFile));
            // The duration is logged in whole seconds, e.g. 4700 ms logs 4, while the returned
            // value stays in milliseconds.
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            Timber.i("Voice Recoding Duration: %d", mPlayer.getDuration() / 1000);

            duration = mPlayer.getDuration();
        } catch (Exception e) {
            Timber.e("Cannot prepare media player");
            e.printStackTrace();
        }

        return duration;
    }

    /**
     * Stops and releases the player and clears the field, so the next tap prepares a new one; does
     * nothing when no player is held.
     */
    private void stopPlayingRecordedFile() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Caches a row's child views; mIsIncoming records which layout the row came from, so getView
     * can tell whether the row fits the message when recycled.
     */
    private static class XMPPChatMessageViewHolder {

        TextView mTVFriendName;
        TextView mTVMessageTime;
        ImageView mIVChatIcon;
        ImageView mIVMessageStatus;
        LinearLayout mHeaderLayout;
        MessageEntryContentView mMessageEntryContentView;
        boolean mIsIncoming;

        public XMPPChatMessageViewHolder(View view, boolean isIncoming) {

            mIVChatIcon = (ImageView) view.findViewById(R.id.xmpp_chat_icon);
            mIVMessageStatus = (ImageView) view.findViewById(R.id.xmpp_message_status);
            mTVMessageTime = (TextView) view.findViewById(R.id.xmpp_message_time);
            mHeaderLayout = (LinearLayout) view.findViewById(R.id.header_layout);
            mMessageEntryContentView = (MessageEntryContentView) view.findViewById(R.id.xmpp_message_content_view);
            if (isIncoming) {
                // Only the incoming layout has a sender-name view; outgoing holders leave this
                // field null.
                mTVFriendName = (TextView) view.findViewById(R.id.xmpp_friend_name);
            }
            mIsIncoming = isIncoming;

        }

    }
}
