/*
 * Glide data fetcher that supplies a roster contact's vCard avatar as an input stream. loadData
 * reads the bytes from the BralalioManager singleton by the contact's JID, cleanup closes the
 * stream it opened, and cancel only stops loads that have not started yet. getId makes the JID
 * Glide's key for this data.
 */
package org.bralalio.xmpp;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bralalio.BralalioManager;
import org.bralalio.xmpp.model.XMPPRoster;

import timber.log.Timber;

public class AvatarFetcher implements DataFetcher<InputStream> {
	private InputStream mInputStream;
	private final XMPPRoster mContact;
	private volatile boolean mIsCanceled;

	public AvatarFetcher(XMPPRoster contact) {
		mContact = contact;
	}

	@Override
	public InputStream loadData(Priority priority) throws Exception {
		if (mIsCanceled) {
			return null;
		}

		// Null when the manager is not instanciated or no image is returned; loadData then returns
		// null.
		byte[] avatarByteArray = fetchByteArray(mContact.getJid());
		if (avatarByteArray == null) {
			return null;
		}
		mInputStream = new ByteArrayInputStream(avatarByteArray);

		return mInputStream;
	}

	private byte[] fetchByteArray(String jid) {
		if (BralalioManager.isInstanciated()) {
			return BralalioManager.getInstance().getVCardImage(jid);
		} else {
			return null;
		}
	}

	@Override
	public void cleanup() {
		if (mInputStream != null) {
			try {
				mInputStream.close();
			} catch (IOException ioEx) {
				Timber.e(ioEx.getMessage());
			} finally {
				// Cleared in finally, so a second cleanup does nothing.
				mInputStream = null;
			}
		}
	}

	@Override
	public String getId() {
		return mContact.getJid();
	}

	@Override
	public void cancel() {
		mIsCanceled = true;
	}

}
