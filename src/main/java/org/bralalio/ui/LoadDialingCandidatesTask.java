/*
 * Fills a dialing-candidate list with contacts whose name or number matches a search string.
 * doInBackground queues a clear, walks a contacts cursor and queues one add per matching number.
 * Every adapter change goes through runOnUiThread.
 */
package org.bralalio.ui;

import android.app.Activity;
import android.database.Cursor;

import org.bralalio.Contact;
import org.bralalio.ContactsManager;
import org.bralalio.DialingCandidate;
import org.bralalio.LinphoneUtils;
import org.bralalio.compatibility.Compatibility;
import org.bralalio.util.AsyncTask;

public class LoadDialingCandidatesTask extends AsyncTask<Void, Void, Void> {
	private String search;
	private String numberOrAddressSearch;
	private Activity activity;
	private IDialingCandidateAdapter dialingCandidateAdapter;
	
	LoadDialingCandidatesTask(String s, Activity activity, IDialingCandidateAdapter dialingCandidateAdapter) {
		super();
		
		search = LinphoneUtils.stripUriToHumanText(s);
		// Number matching uses this separator-free form, so formatting in stored numbers doesn't
		// block a match.
		numberOrAddressSearch = stripSpecialCharacters(search);
		this.activity = activity;
		this.dialingCandidateAdapter = dialingCandidateAdapter;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// The clear is queued before any add, so old candidates go before new ones arrive.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialingCandidateAdapter.clear();
			}
		});
		
		Cursor cursor = Compatibility.getContactsCursor(activity.getContentResolver(), search, ContactsManager.getInstance().getContactsId());
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				if (isCancelled()) break;
				
				final Contact contact = ContactsManager.getInstance().getContact(cursor.getString(cursor.getColumnIndex("contact_id")), activity.getContentResolver());
				contact.refresh(activity.getContentResolver());
				
				// If the contact's name matches, every one of its numbers is added. Otherwise only
				// numbers containing the stripped search are added, one candidate each.
				for (final String numberOrAddress : contact.getNumbersOrAddresses()) {
					if(contact.getName().toLowerCase().contains(search.toLowerCase()) || LinphoneUtils.stripUriToHumanText(stripSpecialCharacters(numberOrAddress)).contains(numberOrAddressSearch)) {
						// This break leaves only the number loop. The row loop then sees the
						// cancellation and stops, and the cursor is still closed below.
						if (isCancelled()) break;
						
						activity.runOnUiThread(new Runnable() {
							public void run() {
								dialingCandidateAdapter.add(new DialingCandidate(contact, numberOrAddress));
							}
						});
					}
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
	
		return null;
	}
								
	/**
	 * Removes |, -, (, ), spaces and +, e.g. "+1 (555) 010-2" becomes "15550102".
	 */
	private String stripSpecialCharacters(String s) {
		return s.replace("|", "")
				.replace("-", "")
				.replace("(", "")
				.replace(")", "")
				.replace(" ", "")
				.replace("+", "");
	}
	
	public interface IDialingCandidateAdapter {
		void clear();
		void add(DialingCandidate dc);
	}
}
