/*
 * Shows a checkable list of the current profile's roster contacts and sends multi-user-chat
 * invitations to the ones picked. onCreateView first reads the room JID argument and builds an
 * avatar ImageFetcher with memory and disk caching. It then inflates the layout, wires the views
 * and fills the list. The fetcher is handed to the roster adapter, so rows load avatars
 * asynchronously. Selection state lives in the adapter, and the apply label passes the adapter's
 * selected list to BralalioManager, which must exist and be authenticated.
 */
package org.bralalio;

import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.bralalio.util.ImageCache;
import org.bralalio.util.ImageFetcher;
import org.bralalio.xmpp.DAO.XMPPDatabaseProvider;
import org.bralalio.xmpp.XMPPRosterListAdapter;
import org.bralalio.xmpp.model.XMPPRoster;

import timber.log.Timber;

public class XMPPInvitationDialogFragment extends AppCompatDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener{
  public static final String ARG_ROOM_JID = "arg_room_jid";
  private static final String AVATAR_CACHE_DIR = "avatars";
  /**
   * Starts as an empty string so the invite call has a value when no arguments were supplied;
   * getString returns null if the bundle lacks the key.
   */
  private String mRoomJID = "";

  private TextView mlblBack;
  private TextView mlblApply;
  private ListView mlistFriendList;

  private XMPPRosterListAdapter mRosterAdapter;

  //load remote avatar
  private ImageFetcher mImageFetcher;
  protected int mImageSize;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if (getArguments() != null) {
      mRoomJID = getArguments().getString(ARG_ROOM_JID);
    }

    View view = inflater.inflate(R.layout.xmpp_muc_setting_fragment, container, false);
    getDialog().setTitle(R.string.xmpp_muc_invitation_dialog_title);

    //Setup Avatar Cache
    try {
      mImageSize = getResources().getDimensionPixelSize(R.dimen.avatar_size);
      ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), AVATAR_CACHE_DIR);
      cacheParams.setMemCacheSizePercent(0.6f); // Set memory cache to 60% of app memory

      // The ImageFetcher takes care of loading images into our ImageView children asynchronously
      mImageFetcher = new ImageFetcher(getActivity(), mImageSize);
      mImageFetcher.setLoadingImage(R.drawable.icon_avatar_default);
      mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
      mImageFetcher.setDownloadFromServer(true);
      mImageFetcher.setImageFadeIn(false);
    } catch (Exception e) {
      Timber.e("Create Cache, when start the XMPP Conference Participant Dialog Fragment %s", e.getMessage());
    }

    initView(view);
    setupView();
    return view;
  }

  private void initView(View view) {
    mlblBack = (TextView) view.findViewById(R.id.lbl_back);
    mlblApply = (TextView) view.findViewById(R.id.lbl_apply);
    mlistFriendList = (ListView) view.findViewById(R.id.list_friendList);
  }

  private void setupView() {
    mlblApply.setOnClickListener(this);
    mlblBack.setOnClickListener(this);
    mlistFriendList.setOnItemClickListener(this);

    // Rosters are read synchronously on the calling thread and filtered by the current profile's
    // id, so only that profile's contacts are listed.
    ArrayList<XMPPRoster> rosterArrayList = XMPPDatabaseProvider.getInstance().getXMPPRosterDAO().getXMPPRosters(ProfileManager.getInstance(getActivity()).getCurrentProfile().profileId);
    mRosterAdapter = new XMPPRosterListAdapter(getActivity(), rosterArrayList);
    mRosterAdapter.setImageFetcher(mImageFetcher);
    mlistFriendList.setAdapter(mRosterAdapter);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.lbl_back:
        dismiss();
        break;
      case R.id.lbl_apply:
        if (mRosterAdapter.getSelectedList().size() == 0) {
          dismiss();
        }
        Timber.i("selected list " + mRosterAdapter.getSelectedList().size());
        // Invitations go out only when a BralalioManager instance exists and is authenticated;
        // otherwise the dialog just closes without sending anything.
        if (BralalioManager.isInstanciated() && BralalioManager.getInstance().isAuthenticated()) {
          BralalioManager.getInstance().tryToInviteFriends(mRoomJID, mRosterAdapter.getSelectedList(), getResources().getString(R.string.xmpp_muc_invitation_message_default));
        }
        dismiss();
        break;
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // A tap anywhere on the row toggles that row's checkbox, the same as tapping the box itself.
    CheckBox checkBox = view.findViewById(R.id.checkbox);
    checkBox.toggle();
  }
}
