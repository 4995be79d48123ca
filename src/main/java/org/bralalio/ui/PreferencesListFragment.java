/*
 * Shows framework preferences inside a support-library fragment. onCreate builds a
 * PreferenceManager and inflates the XML resource by reflection, and onCreateView binds the
 * resulting screen to a new ListView. onCreate must therefore run before onCreateView and before
 * getPreferenceScreen returns anything but null.
 */
package org.bralalio.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Support fragment showing a framework PreferenceScreen inflated from an XML resource, in a
 * ListView. Subclasses find their preferences through getPreferenceScreen() from onCreate on.
 */
public class PreferencesListFragment extends Fragment {
	/**
	 * First request code the PreferenceManager hands out to preferences starting activities.
	 */
	private static final int FIRST_REQUEST_CODE = 100;

	private final int mXmlResId;
	/**
	 * Null until onCreate has inflated it.
	 */
	private PreferenceScreen mPreferenceScreen;

	public PreferencesListFragment(int xmlResId) {
		mXmlResId = xmlResId;
	}

	/**
	 * The PreferenceManager constructor and its XML inflater are public in the framework but hidden
	 * from the SDK, and only the framework's own PreferenceActivity and PreferenceFragment use them.
	 * A support fragment can reach them only by reflection.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Looks up the (Activity, int) constructor, and passes FIRST_REQUEST_CODE as the first
			// request code.
			PreferenceManager preferenceManager = PreferenceManager.class
					.getConstructor(Activity.class, int.class)
					.newInstance(getActivity(), FIRST_REQUEST_CODE);
			// A null root makes the inflater create a new PreferenceScreen instead of adding to an
			// existing one.
			mPreferenceScreen = (PreferenceScreen) PreferenceManager.class
					.getMethod("inflateFromResource", Context.class, int.class, PreferenceScreen.class)
					.invoke(preferenceManager, getActivity(), mXmlResId, null);
		} catch (Exception e) {
			// Any failure of the reflective calls, whether a missing method or an exception thrown
			// inside them, stops the fragment with this error.
			throw new IllegalStateException("Cannot inflate the preferences", e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView listView = new ListView(getActivity());
		// bind gives the ListView the screen's adapter, so each preference becomes a row.
		mPreferenceScreen.bind(listView);
		return listView;
	}

	public PreferenceScreen getPreferenceScreen() {
		return mPreferenceScreen;
	}
}
