/*
 * Sends tutorial output to a TextView, posting each update through the given Handler so the view
 * changes on that Handler's thread.
 */
package org.bralalio.tutorials;

import android.os.Handler;
import android.widget.TextView;

import org.linphone.core.tutorials.TutorialNotifier;

class AndroidTutorialNotifier extends TutorialNotifier {
    private Handler mHandler;
    private TextView outputTextView;

    public AndroidTutorialNotifier(Handler h, TextView textView) {
        mHandler = h;
        outputTextView = textView;
    }

    @Override
    public void notify(final String s) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Prepends the new text, so the newest line appears at the top.
                outputTextView.setText(s + "\n" + outputTextView.getText());
            }
        });
    }
}
