/*
 * Asks for a nickname and, for password-protected rooms, a password, then joins the conference
 * through LinphoneActivity. Before the view is created, callers set the prefilled nickname and the
 * join listener, and pass the conference in the arguments bundle; setupView reads all three. A
 * successful join closes the dialog and then hands the room JID to the listener, and a failed one
 * only closes it.
 */
package org.bralalio;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.bralalio.xmpp.model.XMPPConference;

public class XMPPJoinConferenceFragmentDialog extends AppCompatDialogFragment implements View.OnClickListener{
  public static final String ARG_CURRENT_CONFERENCE = "arg_current_conference";

  private XMPPConference mCurrentConference;

  private Button mBTJoin;
  private Button mBTCancel;
  private EditText mETNickname;
  private EditText mETPassword;
  private TextView mTVPassword;
  private String mNickname;

  /**
   * Called only after a join reports success, so it must be set before the join button can be
   * pressed.
   */
  private ConferenceJoinListener mJoinedListener;

  public void setNickname (String nickname) {
    mNickname = nickname;
  }

  public void setJoinedListener (ConferenceJoinListener listener) {
    mJoinedListener = listener;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The style has to be set here, before the dialog window is created, or it has no effect.
    setStyle(STYLE_NORMAL, R.style.CustomDialog);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if (getArguments() != null) {
      // The conference comes out of the bundle as a plain value cast to XMPPConference; the title
      // and setupView both dereference it.
      mCurrentConference = (XMPPConference)getArguments().get(ARG_CURRENT_CONFERENCE);
    }

    View view = inflater.inflate(R.layout.xmpp_conference_join_dialog,container);
    getDialog().setTitle(String.format(getResources().getString(R.string.join_conference_room),
        mCurrentConference.getRoomName()));

    initView(view);
    setupView();
    return view;
  }

  private void initView(View view) {
    mETNickname = (EditText) view.findViewById(R.id.conference_nickname);
    mETPassword = (EditText) view.findViewById(R.id.conference_password);
    mBTJoin = (Button) view.findViewById(R.id.conference_join_button);
    mBTCancel = (Button) view.findViewById(R.id.cancel_button);
    mTVPassword = (TextView) view.findViewById(R.id.conference_password_label);
  }

  private void setupView() {
    mBTJoin.setOnClickListener(this);
    mBTCancel.setOnClickListener(this);

    // For open rooms the password field and its label are both hidden, and the join then sends
    // whatever text the hidden field holds, normally an empty string.
    if(!mCurrentConference.isPasswordProtected()){
      mETPassword.setVisibility(View.GONE);
      mTVPassword.setVisibility(View.GONE);
    }

    if(mNickname != null) {
      mETNickname.setText(mNickname);
    }
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.cancel_button:
        getDialog().dismiss();
        break;
      case R.id.conference_join_button:
        // joinConference reports whether the join worked; the dialog is dismissed in both cases,
        // and only success notifies the listener after dismissal.
        boolean result = LinphoneActivity.instance().joinConference(mCurrentConference.getRoomJID(),mETNickname.getText().toString(),mETPassword.getText().toString());
        if(result){
          getDialog().dismiss();
          mJoinedListener.onConferenceJoined(mCurrentConference.getRoomJID());
        }
        else
          getDialog().dismiss();
        break;
    }
  }

  /**
   * Implemented by the caller to react to a successful join, receiving the joined room's JID.
   */
  public interface ConferenceJoinListener {
    void onConferenceJoined(String chatRoomJID);
  }
}
