/*
 * Shows the current profile's roster as a checkable list and, on apply, sends multi-user chat
 * invitations for the room whose JID arrives in the fragment arguments. onCreateView reads the
 * room JID and makes this fragment the listener for the back label, the apply label and the list.
 * onResume then loads the rosters and installs a fresh adapter, so the adapter exists only once
 * the fragment has resumed. Both labels end by calling back through the activity, so the fragment
 * leaves the screen whether or not invitations were sent.
 */
package org.bralalio;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.bralalio.xmpp.DAO.XMPPDatabaseProvider;
import org.bralalio.xmpp.XMPPRosterListAdapter;
import org.bralalio.xmpp.model.XMPPRoster;

public class XMPPMucSettingFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private TextView                mlblBack;
    private TextView                mlblApply;
    private ListView                mlistFriendList;
    private String                  mRoomJID;
    private ArrayList<XMPPRoster>   mRosterArrayList;
    private XMPPRosterListAdapter   mRosterAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.xmpp_muc_setting_fragment, container, false);
        // getArguments() must carry a RoomJID string; with no arguments bundle this line throws,
        // and a missing key leaves mRoomJID null.
        mRoomJID = getArguments().getString("RoomJID");
        initView(v);
        setupView();
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initView(View v) {
        mlblBack          = (TextView)v.findViewById(R.id.lbl_back);
        mlblApply         = (TextView)v.findViewById(R.id.lbl_apply);
        mlistFriendList   = (ListView)v.findViewById(R.id.list_friendList);
    }

    private void setupView() {
        mlblApply.setOnClickListener(this);
        mlblBack.setOnClickListener(this);
        mlistFriendList.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloaded on every resume so the list reflects roster changes made while the fragment was
        // hidden; the previous adapter and any selections in it are replaced.
        mRosterArrayList = XMPPDatabaseProvider.getInstance().getXMPPRosterDAO().getXMPPRosters(ProfileManager.getInstance(getActivity()).getCurrentProfile().profileId);
        mRosterAdapter = new XMPPRosterListAdapter(getActivity(), mRosterArrayList);
        mlistFriendList.setAdapter(mRosterAdapter);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.lbl_back) {
            LinphoneActivity.instance().onBackPressed();

        } else if ( id == R.id.lbl_apply ) {
            // Invitations go out only for an authenticated session; otherwise apply just closes
            // the screen and the selection is dropped.
            if( BralalioManager.getInstance().isAuthenticated() ) {
                BralalioManager.getInstance().tryToInviteFriends( mRoomJID , mRosterAdapter.getSelectedList(),
                        getResources().getString(R.string.xmpp_muc_invitation_message_default));
            }
            LinphoneActivity.instance().onBackPressed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkbox);


        LinphoneActivity.instance().displayCustomToast("Checked!",Toast.LENGTH_SHORT);
        // The toast shows on every tap, whether this toggle checks or unchecks the row's checkbox.
        checkBox.toggle();
    }
}
