/*
 * Builds a title-less dialog whose list holds the current profile's roster entries, read from the
 * XMPP database, in an XMPPContactListAdapter. OK reads the adapter's checked entries, gives them
 * to the listener and dismisses; Cancel only dismisses. A new adapter is created in every
 * onCreateView, so the checked state lives only in that adapter.
 */
package org.bralalio;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.List;

import org.bralalio.xmpp.DAO.XMPPDatabaseProvider;
import org.bralalio.xmpp.XMPPContactListAdapter;
import org.bralalio.xmpp.model.XMPPRoster;

/**
 * Checkable list of the current profile's roster. OK hands the checked contacts to the listener,
 * Cancel just closes.
 */
public class XMPPContactListDialogFragment extends DialogFragment {
  @BindView(R.id.btn_cancel)
  TextView mCancelButton;
  @BindView(R.id.btn_ok)
  TextView mOkButton;
  @BindView(R.id.list_contacts)
  ListView mContactListView;

  private XMPPContactListAdapter mContactListAdapter;
  private XMPPContactListSelectListener mListener;

  public interface XMPPContactListSelectListener {
    void onContactSelected(List<XMPPRoster> friendList);
  }

  public static XMPPContactListDialogFragment newInstance(Bundle arg) {
    XMPPContactListDialogFragment dialog = new XMPPContactListDialogFragment();
    dialog.setArguments(arg);
    return dialog;
  }

  public void setListener(XMPPContactListSelectListener listener) {
    mListener = listener;
  }

  @Override
  @NonNull
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Starts from the default dialog, so the content comes from onCreateView.
    Dialog dialog = super.onCreateDialog(savedInstanceState);

    Window window = dialog.getWindow();
    if (window != null) {
      // Must happen before the fragment puts its view into the dialog, which is after
      // onCreateDialog returns.
      window.requestFeature(Window.FEATURE_NO_TITLE);
    }

    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.xmpp_contact_list_dialog_fragment, container, false);
    // Fills the @BindView fields and wires both @OnClick methods, so it must come before
    // mContactListView is used.
    ButterKnife.bind(this, view);

    // Runs the roster query on the calling thread each time the view is created; the current
    // profile must be set.
    mContactListAdapter = new XMPPContactListAdapter(getActivity(), XMPPDatabaseProvider.getInstance().getXMPPRosterDAO()
        .getXMPPRosters(ProfileManager.getInstance(getActivity()).getCurrentProfile().profileId));
    mContactListView.setAdapter(mContactListAdapter);
    return view;
  }

  @OnClick(R.id.btn_cancel)
  void clickCancelButton() {
    dismiss();
  }

  /**
   * The listener is not kept across a recreation of the dialog, so it may be missing.
   */
  @OnClick(R.id.btn_ok)
  void clickOkButton() {
    if (mListener != null) {
      // Empty selections are passed on as well; the listener decides what to do with them.
      mListener.onContactSelected(mContactListAdapter.getSelectedContacts());
    }
    dismiss();
  }
}
