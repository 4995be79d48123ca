/*
 * Inflates the audio call layout and, once attached to an InCallActivity, registers itself with
 * that activity and asks it to show the call controls when the fragment starts.
 */
package org.bralalio;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AudioCallFragment extends Fragment {
    private InCallActivity incallActivityInstance;


    /* Fragment life cycle */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.audio, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity reference stays null under any other host, so both the binding below and
        // the call in onStart are skipped.
        if (context instanceof InCallActivity) {
            incallActivityInstance = (InCallActivity) context;
        }

        // Let InCallActivity know about it so it can update UI.
        if (incallActivityInstance != null) {
            incallActivityInstance.bindAudioFragment(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (incallActivityInstance != null) {
            incallActivityInstance.setCallControlsVisible();
        }
    }
}
