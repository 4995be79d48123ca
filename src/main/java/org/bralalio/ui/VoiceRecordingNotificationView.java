/*
 * An overlay that shows a recording hint, a cancel warning or a timed warning message.
 * setVisibilityForRecording shows it after 500 ms or hides it at once, while
 * setVisibilityForWarning shows a warning and hides it 1500 ms later. toggleView switches the
 * icon, text and background between the recording look and the cancel look. isRecording records
 * which look was last requested, and every drawing change is posted to the view's queue.
 */
package org.bralalio.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import org.bralalio.R;

public class VoiceRecordingNotificationView extends LinearLayout {
    @BindView(R.id.image_notification_icon)
    ImageView mImageNotificationIcon;

    @BindView(R.id.text_notification_content)
    TextView mTextNotificationContent;

    /**
     * True for the recording look, false for the cancel look; it is also written directly when
     * showing, hiding and ending a warning.
     */
    private boolean isRecording;

    public VoiceRecordingNotificationView(Context context, AttributeSet attrSet) {
        super(context, attrSet);

        View view = LayoutInflater.from(getContext()).inflate(R.layout.xmpp_voice_recording_notification_view, this);

        ButterKnife.bind(this, view);
    }

    /**
     * VISIBLE sets isRecording true, so toggleView(true) does nothing and the overlay shows 500 ms
     * later. GONE sets it false, so toggleView(true) restores the recording look for the next
     * show.
     */
    public void setVisibilityForRecording(int visibility) {
        isRecording = visibility == View.VISIBLE;
        toggleView(true);
        if (visibility == View.VISIBLE) {
            postDelayed(showRecordingNotificationDelay, 500);
        } else {
            // Drops a delayed show still pending, so the overlay stays hidden.
            removeCallbacks(showRecordingNotificationDelay);
            setVisibility(visibility);
        }
    }

    public void setVisibilityForWarning(String notificationContent) {
        // Drops a pending delayed show, so only this warning and its 1500 ms hide set the
        // visibility.
        removeCallbacks(showRecordingNotificationDelay);
        showWarningNotification(notificationContent);
        hideWarningNotificationDelay();
    }

    private void showWarningNotification(final String notificationContent) {
        post(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.VISIBLE);

                mImageNotificationIcon.setImageResource(R.drawable.ic_warning_large);
                mTextNotificationContent.setText(notificationContent);
                mTextNotificationContent.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
            }
        });
    }

    Runnable showRecordingNotificationDelay = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.VISIBLE);
        }
    };

    private void hideWarningNotificationDelay() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.GONE);
                // Clearing the flag first makes toggleView(true) see a change and restore the
                // recording look.
                isRecording = false;
                toggleView(true);
            }
        }, 1500);
    }

    public void toggleView(boolean requestRecording) {
        // When the requested look is already set, nothing is posted.
        if (requestRecording != isRecording) {
            if (!isRecording) {
                isRecording = requestRecording;
                post(new Runnable() {
                    @Override
                    public void run() {
                        mImageNotificationIcon.setImageResource(R.drawable.ic_recording);
                        mTextNotificationContent.setText(getResources().getString(R.string.slide_up_finger_to_cancel));
                        mTextNotificationContent.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
                    }
                });
            } else {
                isRecording = requestRecording;
                post(new Runnable() {
                    @Override
                    public void run() {
                        mImageNotificationIcon.setImageResource(R.drawable.ic_skip);
                        mTextNotificationContent.setText(getResources().getString(R.string.release_will_cancel_recording));
                        mTextNotificationContent.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.text_alert));
                    }
                });
            }
        }
    }

}
