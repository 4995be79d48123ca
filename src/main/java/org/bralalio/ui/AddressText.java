/*
 * Combines an EditText with a ListPopupWindow to offer dialing candidates while the user types.
 * Every text change cancels the running search and starts a LoadDialingCandidatesTask on the new
 * text, and that task fills the popup through clear and add. Picking an item sets the text, which
 * itself fires a change, so onItemClick cancels that search and sets the name only afterwards. The
 * field must live in an Activity, because the search task receives the context cast to one.
 */
package org.bralalio.ui;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListPopupWindow;

import org.bralalio.DialingCandidate;

/**
 * The dialer's address field. While something is typed, the contacts' numbers and addresses that
 * match it are offered in a list below; picking one puts it in the field and keeps the contact's
 * name as the displayed name.
 */
public class AddressText extends EditText implements TextWatcher, AdapterView.OnItemClickListener,
        LoadDialingCandidatesTask.IDialingCandidateAdapter {
    /**
     * Cleared on every text change, so it stays set only until the next edit after a pick.
     */
    private String displayedName;
    /**
     * The latest search, kept so the next edit or a pick can cancel it.
     */
    private LoadDialingCandidatesTask searchTask;
    private final ArrayAdapter<DialingCandidate> candidates;
    private final ListPopupWindow candidatesPopup;

    public AddressText(Context context, AttributeSet attrs) {
        super(context, attrs);
        candidates = new ArrayAdapter<DialingCandidate>(context, android.R.layout.simple_list_item_1);
        candidatesPopup = new ListPopupWindow(context);
        // The popup opens under this field.
        candidatesPopup.setAnchorView(this);
        candidatesPopup.setAdapter(candidates);
        candidatesPopup.setOnItemClickListener(this);
        addTextChangedListener(this);
    }

    /** The name of whom the address belongs to; null once the address is edited. */
    public String getDisplayedName() {
        return displayedName;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Comes first, so any edit, including the setText from a pick, drops the name.
        displayedName = null;
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        // Clearing the field removes the list and starts no search.
        if (s.length() == 0) {
            clear();
            return;
        }
        // Throws ClassCastException if the view's context is not an Activity.
        searchTask = new LoadDialingCandidatesTask(s.toString(), (Activity) getContext(), this);
        searchTask.execute();
    }

    @Override
    public void clear() {
        candidates.clear();
        candidatesPopup.dismiss();
    }

    @Override
    public void add(DialingCandidate dc) {
        candidates.add(dc);
        // The popup opens with the first candidate and stays up while more are added.
        if (!candidatesPopup.isShowing()) {
            candidatesPopup.show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DialingCandidate candidate = candidates.getItem(position);
        // setText runs afterTextChanged, which clears displayedName and starts a new search.
        setText(candidate.getNumberOrAddress());
        setSelection(length());
        // The search started by setText is not wanted.
        searchTask.cancel(true);
        // Set after setText; set before it, afterTextChanged would erase it again.
        displayedName = candidate.getContact().getName();
        clear();
    }
}
