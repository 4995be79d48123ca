/*
 * Sends one photo over an XMPP file transfer on a background Runnable and records the outcome on
 * the chat message keyed by the packet id. run samples the image from its content Uri with a 1024
 * by 1024 target, re-encodes it as JPEG and streams it. It then polls every 250 ms through
 * filterOutgoingStatus until the transfer is done or reports an exception. The final status picks
 * sendSuccessful or sendFailed, which store the delivery status and, when BralalioManager exists,
 * push the updated message to it. Only photo_with_uri does any work.
 */
package org.bralalio.xmpp;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.bralalio.BralalioManager;
import org.bralalio.ProfileManager;
import org.bralalio.XMPPChatFragment;
import org.bralalio.util.Helper;
import org.bralalio.xmpp.DAO.XMPPChatConstants;
import org.bralalio.xmpp.DAO.XMPPDatabaseProvider;
import org.bralalio.xmpp.model.XMPPChatMessage;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;

import timber.log.Timber;

public class XMPPFileSendingThread implements Runnable {
	/**
	 * Stays true while polling finds no exception, and is forced to false after the loop unless
	 * the final status is complete.
	 */
	private boolean mIsCompleted;
	private OutgoingFileTransfer mOutgoingFileTransfer;
	private final Uri mImageUri;
	private final FileSendingType mType;
	/**
	 * The packet id both names the sent file and selects the stored message whose delivery status
	 * is updated.
	 */
	private final String mImagePath, mPacketId;
	private final Context mContext;

	public enum FileSendingType {
		photo_with_uri, photo_with_local_path
	}

	public XMPPFileSendingThread(OutgoingFileTransfer _outgoingFileTransfer,
	    String _pid, Uri _imageUri, String _imagePath, FileSendingType _type,
	    Context _ctx) {
		this.mIsCompleted = false;
		this.mOutgoingFileTransfer = _outgoingFileTransfer;
		this.mImageUri = _imageUri;
		this.mImagePath = _imagePath;
		this.mType = _type;
		this.mPacketId = _pid;
		this.mContext = _ctx;
	}

	public void run() {
		switch (mType) {
		case photo_with_uri:
			try {
				Bitmap bitmap = Helper.retrieveAndSampleBitmapFromUri(
				    mContext.getContentResolver(), mImageUri, 1024, 1024);
				// If no bitmap comes back, nothing is sent and the message is marked failed.
				if (bitmap == null) {
					sendFailed();
					break;
				} else {
					InputStream sendingInputStream = Helper.bitmap2JpegInputStream(
					    bitmap, 100);
					// The file name embeds the packet id, so packet id abc is sent as
					// image-abc.jpg, and the length is the stream's available() count.
					mOutgoingFileTransfer.sendStream(sendingInputStream,
					    "image-" + mPacketId + ".jpg",
					    sendingInputStream.available(), "Photo File Sharing...");
					// The JPEG stream already exists at this point, and the bitmap is not used
					// again.
					bitmap.recycle();
				}
				Timber.i("Start sending photo......");
				// A false result from filterOutgoingStatus leaves the loop at once instead of
				// waiting for isDone.
				while (!mOutgoingFileTransfer.isDone()) {
					mIsCompleted = filterOutgoingStatus();
					if (mIsCompleted) {
						Thread.sleep(250);
					} else {
						break;
					}
				}

				// Even when isDone ends the loop, any final status other than complete, such as
				// cancelled or error, counts as failure.
				if (mOutgoingFileTransfer.getStatus() != FileTransfer.Status.complete) {
					mIsCompleted = false;
				}

				if (!mIsCompleted) {
					sendFailed();
					Thread.interrupted();
				} else {
					sendSuccessful();
				}
			} catch (IOException e) {
				// Each caught failure, including a null met while sampling or sending, ends with
				// the message marked failed.
				e.printStackTrace();
				sendFailed();
			} catch (InterruptedException e) {
				e.printStackTrace();
				sendFailed();
			} catch (NullPointerException e) {
				e.printStackTrace();
				sendFailed();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Updates the message for the current profile, then notifies BralalioManager only if it already
	 * exists.
	 */
	private void sendSuccessful() {
		Timber.i("Outgoing file transfer is successful!");
		XMPPChatMessage tempMsg = XMPPDatabaseProvider.getInstance()
		    .getXMPPMessageDAO()
		    .updateMessageDeliveryStatusWithReturn(
		        mPacketId,
		        XMPPChatConstants.DS_RECEIVED,
		        ProfileManager.getInstance(mContext).getCurrentProfile().profileId);

		if (BralalioManager.isInstanciated()) {
			BralalioManager.getInstance().onXMPPMessageReceived(tempMsg, XMPPChatFragment.XMPP_MESSAGE_UPDATE);
		}
	}

	/**
	 * Mirrors sendSuccessful but stores DS_FAILED, after logging the transfer's error.
	 */
	private void sendFailed() {
		Timber.i("Outgoing file transfer is failed %s",
		    mOutgoingFileTransfer.getError());

		XMPPChatMessage tempMsg = XMPPDatabaseProvider.getInstance()
		    .getXMPPMessageDAO()
		    .updateMessageDeliveryStatusWithReturn(
		        mPacketId,
		        XMPPChatConstants.DS_FAILED,
		        ProfileManager.getInstance(mContext).getCurrentProfile().profileId);

		if (BralalioManager.isInstanciated()) {
			BralalioManager.getInstance().onXMPPMessageReceived(tempMsg, XMPPChatFragment.XMPP_MESSAGE_UPDATE);
		}
	}

	/**
	 * Logs the current transfer status; returns false once the transfer has
	 * reported an exception.
	 */
	private boolean filterOutgoingStatus() {
		boolean result = true;
		switch (mOutgoingFileTransfer.getStatus()) {
		// The error status alone does not return false; only a non-null exception below does.
		case error:
			Timber.w("Outgoing file transfer occured error! %s",
			    mOutgoingFileTransfer.getError());
			break;

		case in_progress:
			// getProgress is a fraction, so 0.4567 becomes 45.67 and is formatted with the default
			// locale's separators.
			double progressPercent = mOutgoingFileTransfer.getProgress() * 100;
			String percComplete = String.format(Locale.getDefault(), "%1$,.2f",
			    progressPercent);

			Timber.i("___Outgoing traffic status : %s____",
			    mOutgoingFileTransfer.getStatus().name());
			Timber.i("_____Outgoing traffic Progress : %s", percComplete);
			break;
		case negotiating_stream:

			break;
		// Returns true here without checking for an exception.
		case complete:
			return result;
		default:
			Timber.i("___Outgoing traffic status : %s____",
			    mOutgoingFileTransfer.getStatus().name());
			break;
		}

		Exception exception = mOutgoingFileTransfer.getException();
		if (exception != null) {
			Timber.e("Exception occured: %s", exception.getMessage());
			result = false;
		}
		return result;
	}
}
