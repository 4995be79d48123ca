/*
 * Turns one call-history entry, taken either from the Android system call log or from a Linphone
 * core call log, into a single model for display and deletion. Both constructors fill the same
 * fields: direction, status, address, a display name and photo taken from a matching contact when
 * one is found, duration, id, timestamp and a formatted start date. The Linphone constructor keeps
 * the source log, so removeCallLog deletes through the core. The cursor constructor leaves the
 * source log null, so deletion goes to the system call log row with the stored id through the
 * stored ContentResolver.
 */
package org.bralalio;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Build;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.bralalio.compatibility.Compatibility;
import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCore;

public class CallLogWrapper {
    private CallDirection mCallDirection;
    private String mDisplayName;
    private String mPhotoUri;
    private String mAddress;
    private String mExtension;
    private LinphoneCallLog.CallStatus mCallStatus;
    private String mStartDate;
    private int mCallDuration;
    private String mCallId;
    private long mTimestamp;
    private boolean mWasConference;
    private boolean mWasSip;
    private ContentResolver mContentResolver;

    /**
     * Non-null only for entries built from a LinphoneCallLog; removeCallLog uses this to choose
     * how to delete.
     */
    private LinphoneCallLog mLinphoneCallLog = null;

    /**
     * Reads the row the cursor currently points at, so the caller must position the cursor first;
     * each column is looked up by name.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public CallLogWrapper(@NonNull ContentResolver contentResolver,
                          @NonNull Cursor callLogCursor) {

        // Direction and status
        int callLogType = callLogCursor.getInt(callLogCursor.getColumnIndex(CallLog.Calls.TYPE));

        // Only incoming, outgoing and missed entries are mapped, and a missed call counts as
        // incoming with Missed status; any other type leaves direction and status null.
        switch (callLogType) {
            case CallLog.Calls.INCOMING_TYPE:
                mCallDirection = CallDirection.Incoming;
                mCallStatus = LinphoneCallLog.CallStatus.Success;
                break;
            case CallLog.Calls.OUTGOING_TYPE:
                mCallDirection = CallDirection.Outgoing;
                mCallStatus = LinphoneCallLog.CallStatus.Success;
                break;
            case CallLog.Calls.MISSED_TYPE:
                mCallDirection = CallDirection.Incoming;
                mCallStatus = LinphoneCallLog.CallStatus.Missed;
                break;
        }

        // Name, display name and photo uri
        mAddress = callLogCursor.getString(callLogCursor.getColumnIndex(CallLog.Calls.NUMBER));
        Contact matchingContact = null;

        // The contact lookup is skipped for an empty number, which falls through to the name and
        // photo cached in the call log.
        if (!mAddress.isEmpty()) {
            matchingContact = ContactsManager.getInstance().getContactByPstnNumber(mAddress, contentResolver);
        }

        // A live contact match takes priority over the cached values; the photo URI becomes an
        // empty string instead of null.
        if (matchingContact != null) {
            mDisplayName = matchingContact.getName();
            mPhotoUri = matchingContact.getPhotoUri() == null ? "" : matchingContact.getPhotoUri().toString();
        } else {
            mDisplayName = callLogCursor.getString(callLogCursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
            if (mDisplayName == null) {
                // With no cached name, the raw number is shown as the name.
                mDisplayName = mAddress;
            }

            mPhotoUri = callLogCursor.getString(callLogCursor.getColumnIndex(CallLog.Calls.CACHED_PHOTO_URI));
            if (mPhotoUri == null) {
                mPhotoUri = "";
            }
        }

        // Entries from the system log never carry an extension, a conference flag or the SIP flag.
        mExtension = "";
        mCallDuration = callLogCursor.getInt(callLogCursor.getColumnIndex(CallLog.Calls.DURATION));
        mCallId = callLogCursor.getString(callLogCursor.getColumnIndex(CallLog.Calls._ID));
        mTimestamp = callLogCursor.getLong(callLogCursor.getColumnIndex(CallLog.Calls.DATE));
        // Uses the default locale to produce the full weekday name, a short month, the day of the
        // month and 24-hour time from the millisecond timestamp.
        mStartDate = new SimpleDateFormat("EEEE MMM d HH:mm").format(new Date(mTimestamp));
        mWasConference = false;
        mWasSip = false;

        mContentResolver = contentResolver;
    }

    public CallLogWrapper(@NonNull ContentResolver contentResolver,
                          @NonNull LinphoneCallLog linphoneCallLog) {

        mLinphoneCallLog = linphoneCallLog;
        mCallDirection = linphoneCallLog.getDirection();
        LinphoneAddress linphoneAddress;
        // The remote party is the caller for incoming calls and the callee for outgoing ones.
        if (mCallDirection == CallDirection.Incoming) {
            linphoneAddress = linphoneCallLog.getFrom();
        } else {
            linphoneAddress = linphoneCallLog.getTo();
        }

        // get extension number
        if (linphoneAddress.hasUriParam("extension")) {
            mExtension = linphoneAddress.getUriParam("extension");
            linphoneAddress.removeUriParam("extension");
        } else {
            mExtension = "";
        }

        mAddress = linphoneAddress.asStringUriOnly();

        Contact matchingContact = null;
        // Candidate contacts come from a cursor filtered on the human-readable address, and each
        // candidate's numbers are then normalised and compared exactly against that same form.
        String strippedAddress = LinphoneUtils.stripUriToHumanText(mAddress);
        Cursor contactCursor = Compatibility.getContactsCursor(contentResolver, strippedAddress, ContactsManager.getInstance().getContactsId());

        if (contactCursor != null && contactCursor.getCount() > 0) {
            boolean matchFound = false;

            // Stops at the first contact with a matching number: the break leaves the inner loop,
            // and matchFound ends the outer one.
            while (contactCursor.moveToNext() && !matchFound) {
                Contact tempContact = ContactsManager.getInstance().getContact(contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)), contentResolver);
                // Each candidate is refreshed from the ContentResolver before its numbers are
                // read.
                tempContact.refresh(contentResolver);
                List<String> numbersOrAddresses = tempContact.getNumbersOrAddresses();

                for (String numberOrAddress : numbersOrAddresses) {
                    String tempAddress = LinphoneUtils.stripPrefixFromAddress(numberOrAddress);
                    tempAddress = LinphoneUtils.stripExtensionFromAddress(tempAddress);
                    // Removes separators and plus signs, so for example "(12) 34-56" becomes
                    // "123456" before the final strip and comparison.
                    tempAddress = tempAddress.replace("|","").replace("-","").replace("(","").replace(")","").replace(" ", "").replace("+", "");
                    tempAddress = LinphoneUtils.stripUriToHumanText(tempAddress);

                    if (tempAddress.equals(strippedAddress)) {
                        matchFound = true;
                        matchingContact = tempContact;
                        break;
                    }
                }
            }

            contactCursor.close();
        }

        if (matchingContact == null) {
            // With no matching contact, the user part of the SIP address serves as the name and
            // there is no photo.
            mDisplayName = linphoneAddress.getUserName();
            mPhotoUri = "";
        } else {
            mDisplayName = matchingContact.getName();
            mPhotoUri = matchingContact.getPhotoUri() == null ? "" : matchingContact.getPhotoUri().toString();
        }

        mCallStatus = linphoneCallLog.getStatus();
        mCallDuration = linphoneCallLog.getCallDuration();
        mCallId = linphoneCallLog.getCallId();
        mTimestamp = linphoneCallLog.getTimestamp();
        mStartDate = new SimpleDateFormat("EEEE MMM d HH:mm").format(new Date(mTimestamp));
        mWasConference = linphoneCallLog.wasConference();
        // Every entry built from the core is marked as SIP, unlike system-log entries.
        mWasSip = true;

        mContentResolver = contentResolver;
    }

    // Getters and setters
    public CallDirection getDirection() {
        return mCallDirection;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getPhotoUri() {
        return mPhotoUri;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getExtension() {
        return mExtension;
    }

    public LinphoneCallLog.CallStatus getStatus() {
        return mCallStatus;
    }

    public String getStartDate() {
        return mStartDate;
    }

    public int getCallDuration() {
        return mCallDuration;
    }

    public String getCallId() {
        return mCallId;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public boolean wasConference() {
        return mWasConference;
    }

    public boolean wasSip() {
        return mWasSip;
    }

    /**
     * Returns false when the Linphone core is unavailable or when the system log refuses the
     * delete with a SecurityException, and true otherwise. The system delete's row count is not
     * checked, so true means only that the delete was issued.
     */
    public boolean removeCallLog() {
        // Delete History on Liblinphone
        if (mLinphoneCallLog != null) {
            LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
            if (lc != null) {
                lc.removeCallLog(mLinphoneCallLog);
            } else {
                return false;
            }
        } else {
            // Delete History on Android
            try {
                mContentResolver.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + " = ?", new String[]{mCallId});
            } catch (SecurityException e) {
                // Catch permission error
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }
}
