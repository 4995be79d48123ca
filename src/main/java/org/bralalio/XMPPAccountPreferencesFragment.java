/*
 * Settings screen for the XMPP account: username, password, domain, TLS and a delete entry.
 * initAccountPreferences fills each preference from XMPPSharedPreferences and attaches a listener.
 * Each change listener writes the new value back to those shared preferences. When BralalioManager
 * exists, the listener also disconnects and reconnects the XMPP session so the new value is used.
 * The constructor gets the shared-preferences object through LinphoneManager.getInstance() without
 * a check, so that manager must exist before the fragment is built.
 */
package org.bralalio;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.InputType;

import org.bralalio.ui.PreferencesListFragment;

/**
 * Preference screen 'Account Settings'
 */
public class XMPPAccountPreferencesFragment extends PreferencesListFragment {
	/**
	 * Store that every listener writes to and that the initial values are read from.
	 */
	private XMPPSharedPreferences mXMPPPrefs;

    /**
     * Stores and shows the trimmed username; returning true lets the preference also keep newValue
     * itself.
     */
    Preference.OnPreferenceChangeListener usernameChangedListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
    		mXMPPPrefs.setAccountID(newValue.toString().trim());
    		// A profile without an account gets one here, kept when the profile is saved.
    		mXMPPPrefs.setAccountSize(1);
        	preference.setSummary(newValue.toString().trim());
        	// With no manager running, the value is only stored and no reconnect happens.
        	if(BralalioManager.isInstanciated()) {
        		// disconnect and relogin to XMPP, update the account
				BralalioManager.getInstance().tryToDisconnectXMPPServer();
				
				// try to connect to XMPP server
        		BralalioManager.getInstance().tryToConnectXMPPServer();
				
        	}
            return true;
        }
    };

    /**
     * Unlike the username and domain, no summary is set, so the password is never shown on screen.
     */
    Preference.OnPreferenceChangeListener passwordChangedListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
    		mXMPPPrefs.setAccountPW(newValue.toString().trim());
        	if(BralalioManager.isInstanciated()) {
				// disconnect and relogin to XMPP, update the account
				BralalioManager.getInstance().tryToDisconnectXMPPServer();
				
				// try to connect to XMPP server
        		BralalioManager.getInstance().tryToConnectXMPPServer();
				
        	}
            return true;
        }
    };

    Preference.OnPreferenceChangeListener domainChangedListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
			// The comparison uses the untrimmed input. Re-entering "abc" when "abc" is stored
			// returns false, which rejects the change and skips the reconnect. " abc " differs, so
			// it is stored as "abc" and triggers a reconnect.
			boolean changed = false;
			String currentDomain = mXMPPPrefs.getAccountDomain();
			if( !newValue.toString().equals(currentDomain)) {
	    		mXMPPPrefs.setAccountDomain(newValue.toString().trim());
	        	preference.setSummary(newValue.toString().trim());
	        	if(BralalioManager.isInstanciated()) {
					// disconnect and relogin to XMPP, update the account
					BralalioManager.getInstance().tryToDisconnectXMPPServer();
			
					// try to connect to XMPP server
	        		BralalioManager.getInstance().tryToConnectXMPPServer();
				}
				changed = true;
			}
            return changed;
        }
    };

    Preference.OnPreferenceChangeListener tlsChangedListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // A CheckBoxPreference reports its new state as a Boolean, so this cast holds for the
            // TLS checkbox.
            mXMPPPrefs.setTLSEnabled((Boolean) newValue);
            if(BralalioManager.isInstanciated()) {
				// disconnect and relogin to XMPP, update the account
				BralalioManager.getInstance().tryToDisconnectXMPPServer();
			
				// try to connect to XMPP server
    			BralalioManager.getInstance().tryToConnectXMPPServer();
            }
			
            return true;
        }
    };

    Preference.OnPreferenceClickListener deletePreferenceClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
        	// When the activity is absent, the click does nothing but still returns true;
        	// otherwise 3 is passed to displayCustomRequestDialog.
        	if (LinphoneActivity.isInstanciated()) {
        		LinphoneActivity.instance().displayCustomRequestDialog(3);
        	}
           return true;
        }
    };

    public XMPPAccountPreferencesFragment() {
        super(R.xml.xmppaccount_preferences);
        
        // get XMPP shared preferences object
        mXMPPPrefs = XMPPSharedPreferences.instance(LinphoneManager.getInstance().getContext());
    }
    
    @Override
    public void onCreate(Bundle savedInstancesState) {
        super.onCreate(savedInstancesState);
        // Runs after super.onCreate, because the lookups below need the preference screen to be
        // present.
        initAccountPreferences();
    }
    
    /**
     *  initialize account preference
     */
    public void initAccountPreferences() {
    	// Username, password and domain are found inside the account category, while TLS and
    	// delete are looked up on the whole screen.
    	PreferenceCategory accountCategory = (PreferenceCategory) getPreferenceScreen().findPreference(getString(R.string.pref_xmppaccount_key));
    	EditTextPreference accountUsernamePreference = (EditTextPreference)accountCategory.findPreference(getString(R.string.pref_xmppaccount_username_key));
    	accountUsernamePreference.setOnPreferenceChangeListener(usernameChangedListener);
    	// setText fills the field from the stored account without calling the change listener, so
    	// opening the screen triggers no reconnect.
    	accountUsernamePreference.setText(mXMPPPrefs.getAccountID());
    	// The email-address input type fits IDs that contain "@"; the domain field uses the same
    	// type below.
    	accountUsernamePreference.getEditText().setInputType(InputType.TYPE_CLASS_TEXT |
    			InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    	// The summary is taken from the text just loaded, so it shows the stored username.
    	accountUsernamePreference.setSummary(accountUsernamePreference.getText());

    	EditTextPreference accountPasswordPreference = (EditTextPreference)accountCategory.findPreference(getString(R.string.pref_xmppaccount_password_key));
    	accountPasswordPreference.setOnPreferenceChangeListener(passwordChangedListener);
    	accountPasswordPreference.setText(mXMPPPrefs.getAccountPW());
    	accountPasswordPreference.getEditText().setInputType(InputType.TYPE_CLASS_TEXT |
    			InputType.TYPE_TEXT_VARIATION_PASSWORD);
    	
    	EditTextPreference accountDomainPreference = (EditTextPreference)accountCategory.findPreference(getString(R.string.pref_xmppaccount_domain_key));
    	accountDomainPreference.setOnPreferenceChangeListener(domainChangedListener);
    	accountDomainPreference.setText(mXMPPPrefs.getAccountDomain());
    	accountDomainPreference.getEditText().setInputType(InputType.TYPE_CLASS_TEXT |
    			InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    	accountDomainPreference.setSummary(accountDomainPreference.getText());
    	
    	CheckBoxPreference accountTlsPref = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.pref_xmppaccount_tls_key));
    	accountTlsPref.setOnPreferenceChangeListener(tlsChangedListener);
    	// setChecked mirrors the stored TLS flag, again without calling tlsChangedListener.
    	accountTlsPref.setChecked(mXMPPPrefs.isTLSEnabled());

    	Preference accountDelete = getPreferenceScreen().findPreference(getString(R.string.pref_xmppaccount_delete_key));
		accountDelete.setOnPreferenceClickListener(deletePreferenceClickListener);
    }

}
