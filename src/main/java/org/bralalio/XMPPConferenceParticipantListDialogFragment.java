/*
 * Lists the occupants of one multi-user chat room, with avatars. The room JID comes from the
 * ARG_ROOM_JID argument. The occupant collection is fetched once from BralalioManager when the
 * view is built, copied into an array and handed to XMPPConferenceParticipantListAdapter. Along
 * with it goes an ImageFetcher set up with a default avatar image and an avatar cache named by
 * AVATAR_CACHE_DIR. The list is not refreshed while the dialog stays open, and the close label
 * dismisses it.
 */
package org.bralalio;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collection;

import org.bralalio.util.ImageCache;
import org.bralalio.util.ImageFetcher;
import org.bralalio.xmpp.XMPPConferenceParticipantListAdapter;
import org.jivesoftware.smackx.muc.Occupant;

import timber.log.Timber;

public class XMPPConferenceParticipantListDialogFragment extends AppCompatDialogFragment implements View.OnClickListener  {
    public static final String ARG_ROOM_JID = "arg_room_jid";
    private static final String AVATAR_CACHE_DIR = "avatars";
    private TextView mlblClose;
    private ListView mlistParticipantList;
    /**
     * Stays an empty string when there are no arguments; getString can still return null if the
     * bundle lacks the key.
     */
    private String mRoomJID = "";
    private ImageFetcher mImageFetcher;
    protected int mImageSize;
    private XMPPConferenceParticipantListAdapter mParticipantListAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflate, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstance) {
        if(getArguments() != null){
            mRoomJID = getArguments().getString(ARG_ROOM_JID);
        }
        View view = inflate.inflate(R.layout.xmpp_conference_participant_list_dialog, viewGroup, false);
        getDialog().setTitle(R.string.xmpp_conference_participant_list_dialog_title);
        // Any failure while setting up the fetcher and cache is logged and swallowed. The list is
        // still built and given whatever mImageFetcher holds, which is null if the failure came
        // before the fetcher was constructed.
        try {
            mImageSize = getResources().getDimensionPixelSize(R.dimen.avatar_size);
            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), AVATAR_CACHE_DIR);
            cacheParams.setMemCacheSizePercent(0.6F);
            mImageFetcher = new ImageFetcher(getActivity(), mImageSize);
            mImageFetcher.setLoadingImage(R.drawable.icon_avatar_default);
            mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
            mImageFetcher.setDownloadFromServer(true);
            mImageFetcher.setImageFadeIn(false);
        }catch (Exception e){
            Timber.e("Create Cache, when start the XMPP Conference Participant Dialog Fragment %s", e.getMessage());
        }
        initView(view);
        setupView();
        return view;
    }

    private void initView(View view) {
        mlblClose = (TextView) view.findViewById(R.id.lbl_close);
        mlistParticipantList = (ListView) view.findViewById(R.id.list_friendList);
    }

    private void setupView() {
        mlblClose.setOnClickListener(this);
        Collection<Occupant> occupantList = BralalioManager.getInstance().getConferenceParticipants(mRoomJID);
        // A null collection becomes an empty array, so the adapter always receives a non-null
        // array and the list simply shows no rows.
        Occupant[] occupantArray = new Occupant[occupantList == null ? 0 : occupantList.size()];
        if (occupantList != null) {
            // The array is already sized to the collection, so toArray fills it in place.
            occupantList.toArray(occupantArray);
        }
        mParticipantListAdapter = new XMPPConferenceParticipantListAdapter(getActivity(), occupantArray);
        mParticipantListAdapter.setImageFetcher(mImageFetcher);
        mlistParticipantList.setAdapter(mParticipantListAdapter);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.lbl_close) {
            dismiss();
        }

    }
}
