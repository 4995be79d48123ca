/*
 * Provides one place to query and control calls across three backends: calls held by the Linphone
 * core, telecom Connection objects from BralalioConnectionService, and telecom Call objects given
 * to BralalioInCallService on API 23 (M) and later. getCalls and getConferences choose the source
 * from the SDK level and which service reports ready, and wrap each item in a CallWrapper. Each
 * CallWrapper query or action branches on whichever backing field is set. Core-backed wrappers
 * send their actions back to this singleton's core-level methods, while telecom-backed wrappers
 * call the platform objects directly. The singleton also keeps a lock-guarded list of call-ended
 * listeners.
 */
package org.bralalio;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.Conference;
import android.telecom.Conferenceable;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.VideoProfile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.bralalio.compatibility.Compatibility;
import org.bralalio.services.BralalioConnectionService;
import org.bralalio.services.BralalioInCallService;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCall.State;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.mediastream.Log;

/**
 * 
 * CallManager is a Singleton that helps to manage all calls both from
 * LinphoneManager and the integrated native dialer (Android 6.0 and later).
 * 
 */

public class CallManager {

	/**
	 * Created by the first getInstance call and never cleared here, so every caller shares one
	 * instance.
	 */
	private static CallManager instance;
	
	/**
	 * Listeners notified when a call has ended
	 */
	private List<OnCallEndedListener> onCallEndedListeners;
	
	/**
	 * Private, so getInstance is the only way to obtain an instance; the LinkedList keeps
	 * listeners in the order they were added.
	 */
	private CallManager() {
		onCallEndedListeners = new LinkedList<OnCallEndedListener>();
	}

	/**
	 * Synchronized on the class, so two threads racing on the first call cannot create two
	 * instances.
	 */
	public static synchronized CallManager getInstance() {
		if (instance == null) {
			instance = new CallManager();
		}
		return instance;
	}
	
	/**
	 * Duplicates are not rejected: a listener added twice is notified twice for each
	 * notifyOnCallEnded call.
	 */
	public synchronized void addOnCallEndedListener(OnCallEndedListener listener) {
		onCallEndedListeners.add(listener);
	}
	
	/**
	 * An absent listener is ignored, and remove(Object) drops only the first occurrence of a
	 * listener that was added more than once.
	 */
	public synchronized void removeOnCallEndedListener(OnCallEndedListener listener) {
		if(onCallEndedListeners.contains(listener)) {
			onCallEndedListeners.remove(listener);
		}
	}
	
	/**
	 * Notifies the listeners when a call ends.
	 */
	public void notifyOnCallEnded() {
		// Listeners are notified in the order they were added, from a copy taken under the lock,
		// so a listener may add or remove listeners meanwhile.
		List<OnCallEndedListener> listeners;
		synchronized (this) {
			listeners = new ArrayList<OnCallEndedListener>(onCallEndedListeners);
		}
		for (Iterator<OnCallEndedListener> iterator = listeners.iterator(); iterator.hasNext();) {
			OnCallEndedListener listener = iterator.next();
			// Runs outside the lock on the notifying thread. An exception thrown by one listener
			// ends the loop, so later listeners are not notified.
			listener.onCallEnded();
		}
	}

	/**
	 * initiate an outgoing call
	 */
	void inviteAddress(LinphoneAddress lAddress, boolean videoEnabled, boolean lowBandwidth) throws LinphoneCoreException {
		// Does nothing without a core. Otherwise it builds default params, lets BandwidthManager
		// adjust them from the profile settings, applies the video and low-bandwidth choices, and
		// then places the call.
		LinphoneCore lc = LinphoneManager.getLc();
		if(lc != null) {
			LinphoneCallParams params = lc.createCallParams(null);

			BandwidthManager.getInstance().updateWithProfileSettings(lc, params);

			// Video stays on only when the caller asks for it and the bandwidth profile left it
			// enabled. For example, videoEnabled true with a profile that disabled video gives
			// false.
			if (videoEnabled && params.getVideoEnabled()) {
				params.setVideoEnabled(true);
			} else {
				params.setVideoEnabled(false);
			}
			if (lowBandwidth) {
				params.enableLowBandwidth(true);
				Log.d("Low bandwidth enabled in call params");
			}

			// A null result means no call was placed, so nothing is registered. Otherwise, on API
			// 23+ with the connection service ready and the SIP account enabled, the connection
			// service is told about the outgoing call.
			LinphoneCall call = lc.inviteAddressWithParams(lAddress, params);
			if(call != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && BralalioConnectionService.isReady() && BralalioConnectionService.isSipAccountEnabled()) {
	           	BralalioConnectionService.instance().onOutgoingSipCall(call);
	        }
		}
	}

	/**
	 * Returns true only when the current call had video off and the profile update turns it on;
	 * the call is then updated with those params. It returns false when there is no core, no
	 * current call, video is already on, or the profile leaves video off.
	 */
	boolean reinviteWithVideo() {
		LinphoneCore lc = LinphoneManager.getLc();
		if(lc != null) {
			LinphoneCall lCall = lc.getCurrentCall();
			if (lCall == null) {
				Log.e("Trying to reinviteWithVideo while not in call: doing nothing");
				return false;
			}
			LinphoneCallParams params = lCall.getCurrentParamsCopy();
			if (!params.getVideoEnabled()) {
				BandwidthManager.getInstance().updateWithProfileSettings(lc, params);

				if (params.getVideoEnabled()) {
					lc.updateCall(lCall, params);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Unlike reinviteWithVideo, re-sends the profile-adjusted current params even when nothing
	 * changed. It needs a current call and logs otherwise.
	 */
	void reinvite() {
		LinphoneCore lc = LinphoneManager.getLc();
		if(lc != null) {
			LinphoneCall lCall = lc.getCurrentCall();
			if (lCall == null) {
				Log.e("Trying to reinvite while not in call: doing nothing");
				return;
			}
			LinphoneCallParams params = lCall.getCurrentParamsCopy();
			BandwidthManager.getInstance().updateWithProfileSettings(lc, params);
			lc.updateCall(lCall, params);
		}
	}

	/**
	 * Logs and returns when there is no current call; does nothing when the core is unavailable.
	 */
	public void updateCall() {
		LinphoneCore lc = LinphoneManager.getLc();
		if(lc != null) {
			LinphoneCall lCall = lc.getCurrentCall();
			if (lCall == null) {
				Log.e("Trying to updateCall while not in call: doing nothing");
				return;
			}
			LinphoneCallParams params = lCall.getCurrentParamsCopy();
			BandwidthManager.getInstance().updateWithProfileSettings(lc, params);
			lc.updateCall(lCall, null);
		}
	}
	
	/**
	 * Returns the first ringing wrapper from getCalls, or null. Conference parents never match
	 * because getCalls leaves them out.
	 */
	public CallWrapper getRingingCall() {
    	List<CallWrapper> calls = getCalls();
    	for(CallWrapper callWrapper: calls) {
    		if(callWrapper.isRinging()) {
    			return callWrapper;
    		}
    	}

    	return null;
    }
	
	/**
	 * Chooses one call by priority: connecting, then ringing, then dialing, then an active
	 * conference, then an active plain call, or null if none match. For example, with one active
	 * call and a second one ringing, the ringing call is returned.
	 */
	public CallWrapper getCurrentCall() {
	
		List<CallWrapper> calls = getCalls();
		
		for(CallWrapper callWrapper: calls) {
			if(callWrapper.isConnecting()) {
				return callWrapper;
			}
		}
		
		for(CallWrapper callWrapper: calls) {
			if(callWrapper.isRinging()) {
				return callWrapper;
			}
		}
		
		for(CallWrapper callWrapper: calls) {
			if(callWrapper.isDialing()) {
				return callWrapper;
			}
		}
		
		// Only the in-call service reports conferences, so on the other backends this list is
		// empty and the search falls through to active plain calls.
		List<CallWrapper> conferences = getConferences();
		
		for(CallWrapper callWrapper: conferences) {
			if(callWrapper.isActive()) {
				return callWrapper;
			}
		}
		
		for(CallWrapper callWrapper: calls) {
			if(callWrapper.isActive()) {
				return callWrapper;
			}
		}
		
		return null;
	}
	
	/**
	 * Builds a new list on every call. On API 23+, calls from the in-call service take precedence,
	 * minus conference parents. If that service is not ready but the connection service is ready
	 * with the SIP account enabled, its connections are listed instead.
	 */
	public List<CallWrapper> getCalls() {
		List<CallWrapper> calls = new ArrayList<CallWrapper>();
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && BralalioInCallService.isReady()) {
			for (Call call : BralalioInCallService.instance().getCalls()) {
				if(!call.getDetails().hasProperty(Call.Details.PROPERTY_CONFERENCE) && !call.getDetails().hasProperty(Call.Details.PROPERTY_GENERIC_CONFERENCE)) {
					calls.add(new CallWrapper(call));
	            }
            }
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && BralalioConnectionService.isReady() && BralalioConnectionService.isSipAccountEnabled()) {
            for(Connection connection : BralalioConnectionService.instance().getAllConnections()) {
                calls.add(new CallWrapper(connection));
            }
        }
        
        // For Linphone calls
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !BralalioConnectionService.isReady() || !BralalioConnectionService.isSipAccountEnabled()) && LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
			LinphoneCore lc = LinphoneManager.getLc();
			if(lc != null) {
				for (LinphoneCall linphoneCall : lc.getCalls()) {
					calls.add(new CallWrapper(linphoneCall));
				}
			}
		}
		
		return calls;
	}
	
	/**
	 * Complements the filter in getCalls by keeping only telecom calls flagged as a conference or
	 * generic conference. Returns an empty list below API 23 or when the in-call service is not
	 * ready.
	 */
	public List<CallWrapper> getConferences() {
		List<CallWrapper> calls = new ArrayList<CallWrapper>();
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && BralalioInCallService.isReady()) {
			for (Call call : BralalioInCallService.instance().getCalls()) {
	            if(call.getDetails().hasProperty(Call.Details.PROPERTY_CONFERENCE) || call.getDetails().hasProperty(Call.Details.PROPERTY_GENERIC_CONFERENCE)) {
					calls.add(new CallWrapper(call));
	            }
            }
		}
		
		return calls;
	}
	
	/**
	 * Compares each wrapper's address string with the call's remote URI, ignoring case. The first
	 * match wins, and null is returned when none match. Telecom handles are URI-decoded, so they
	 * match only if they equal the SIP URI text apart from case.
	 */
	public CallWrapper getWrappedCallForLinphoneCall(LinphoneCall call) {
		for(CallWrapper callWrapper : getCalls()) {
			if(callWrapper.getAddressOrNumber().equalsIgnoreCase(call.getRemoteAddress().asStringUriOnly())) {
				return callWrapper;
			}
		}
		
		return null;
	}
	
	/**
	 * Marks the first connection whose address matches the call's remote URI, ignoring case, as
	 * disconnected with a MISSED cause. Unlike getAddressOrNumber, the address is compared without
	 * URI decoding. Does nothing when no connection matches or the connection service is not in
	 * use.
	 */
	public void informMissedCall(LinphoneCall call) {
		if (call != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && BralalioConnectionService.isReady() && BralalioConnectionService.isSipAccountEnabled()) {
        	for(Connection connection : BralalioConnectionService.instance().getAllConnections()) {
        		if(connection.getAddress().toString().equalsIgnoreCase(call.getRemoteAddress().asStringUriOnly())) {
        			connection.setDisconnected(new DisconnectCause(DisconnectCause.MISSED));
    				return;
        		}
        	}
		}
	}
	
	/**
	 * Uses the same address matching as informMissedCall, but sets the matched connection active
	 * so telecom treats the outgoing call as answered.
	 */
	public void informOutgoingCallAnswered(LinphoneCall call) {
		if (call != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && BralalioConnectionService.isReady() && BralalioConnectionService.isSipAccountEnabled()) {
        	for(Connection connection : BralalioConnectionService.instance().getAllConnections()) {
        		if(connection.getAddress().toString().equalsIgnoreCase(call.getRemoteAddress().asStringUriOnly())) {
        			connection.setActive();
        			return;
        		}
        	}
		}
	}
	
	/**
	 * Terminates only a call still in IncomingReceived. A null call, a missing core or any other
	 * state is ignored.
	 */
	public void declineCall(LinphoneCall call) {
		
		LinphoneCore lc = LinphoneManager.getLc();
		
		if(lc != null && call != null && call.getState() == State.IncomingReceived) {
			lc.terminateCall(call);
		}
	}

	/**
	 * Accepts only a call in IncomingReceived. Params are created by the core for this call, and
	 * low bandwidth is enabled when LinphoneUtils does not report a high-bandwidth connection.
	 * Acceptance then goes through LinphoneManager.
	 */
	public void answerCall(LinphoneCall call) {
		
		LinphoneCore lc = LinphoneManager.getLc();
		
		if(lc != null && call != null && call.getState() == State.IncomingReceived) {
			
			LinphoneCallParams params = lc.createCallParams(call);
			boolean isLowBandwidthConnection = !LinphoneUtils.isHighBandwidthConnection(LinphoneService.instance());
			
			if (isLowBandwidthConnection) {
				params.enableLowBandwidth(true);
				Log.d("Low bandwidth enabled in call params");
			}
			
			LinphoneManager.getInstance().acceptCallWithParams(call, params);
		}
	}
	
	/**
	 * Skips calls already in CallEnd. A conferenced call is removed from the conference before it
	 * is terminated.
	 */
	public void disconnectCall(LinphoneCall call) {
		
		LinphoneCore lc  = LinphoneManager.getLc();
		
		if(lc != null && call != null && call.getState() != State.CallEnd) {
			 if (call.isInConference()) {
	            	lc.removeFromConference(call);
	         }
			
			 lc.terminateCall(call);
			
		}
	}
	
	/**
	 * Acts only on a running call. A conference member is removed from the conference instead of
	 * being paused; if the conference size is then 1 or less, the core leaves the conference. A
	 * plain call is paused.
	 */
	public void holdCall(LinphoneCall call) {
		
		LinphoneCore lc = LinphoneManager.getLc();
		
		if(lc != null && call != null && LinphoneUtils.isCallRunning(call)) {
			if(call.isInConference()) {
				lc.removeFromConference(call);
				if (lc.getConferenceSize() <= 1) {
					 lc.leaveConference();
				}
			} else {
				lc.pauseCall(call);
			}
		}
	}
	
	/**
	 * Resumes only a call in Paused. A call in PausedByRemote or Pausing is left as it is.
	 */
	public void unholdCall(LinphoneCall call) {
		
		LinphoneCore lc = LinphoneManager.getLc();
		
		if(lc != null && call != null && call.getState() == State.Paused) {
			lc.resumeCall(call);
		}
	}
	
	/**
	 * Asks the core to add all of its calls to the conference, not just one chosen call.
	 */
	public void createOrJoinConference() {
		
		LinphoneCore lc = LinphoneManager.getLc();
		
		if(lc != null) {
			lc.addAllToConference();
		}
	}
	
	/**
	 * Applies the same leave-when-size-is-1-or-less rule as holdCall, but without checking the
	 * call's state first.
	 */
	public void splitFromConference(LinphoneCall call) {
		
		LinphoneCore lc = LinphoneManager.getLc();
		
		if(lc != null && call != null) {
			lc.removeFromConference(call);
			if (lc.getConferenceSize() <= 1) {
				 lc.leaveConference();
			}
		}
	}
	
	/**
	 * Does nothing once the manager is destroyed. Muting applies to the core's microphone, so it
	 * affects every core call at once.
	 */
	public void muteCall(boolean mute) {
		
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		
		if(lc != null) {
			lc.muteMic(mute);
		}
	}
	
	public void enableSpeaker(boolean isSpeakerEnabled) {
		
		LinphoneManager instance = LinphoneManager.getInstance();
		
		if(isSpeakerEnabled) {
			instance.routeAudioToSpeaker();
		} else {
			instance.routeAudioToReceiver();
		}
	}
	
	/**
	 * Bluetooth routing is posted to run one second later on a Handler bound to the calling
	 * thread's Looper, so the caller needs a Looper (new Handler() throws otherwise). Disabling
	 * Bluetooth routes audio to the receiver immediately.
	 */
	public void enableBluetooth(boolean isBluetoothEnabled) {
		
		if(isBluetoothEnabled) {
			new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                	BluetoothManager.getInstance().routeAudioToBluetooth();
                }
            }, 1000);
		} else {
			LinphoneManager.getInstance().routeAudioToReceiver();
		}
	}
	
	/**
	 * Needs both a live core and a non-null resolver. The digit is sent in the call through the
	 * core after the local tone starts.
	 */
	public void playDtmf(ContentResolver resolver, char c) {
		
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if(lc != null && resolver != null) {
			LinphoneManager.getInstance().playDtmf(resolver,c);// plays the tone locally
			lc.sendDtmf(c);
		}
	}
	
	public void stopDtmf() {
		
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		
		if(lc != null) {
			lc.stopDtmf();
		}
	}
	
	/**
	 * Post-dial digits for core calls go to InCallActivity's extension handling only when proceed
	 * is true and the activity exists; otherwise they are dropped.
	 */
	public void postDialContinue(boolean proceed, String nextDtmf) {
		if(proceed && InCallActivity.isInstanciated()) {
			InCallActivity.instance().processExtension(nextDtmf);
		}
	}
	
	/**
	 * Each constructor sets one backing field and nulls the other two. Methods check linphoneCall
	 * first, then, on API 23+, uiManagedCall, then connection. As a non-static inner class, every
	 * wrapper also holds a reference to its outer CallManager.
	 */
	public class CallWrapper {
		
		LinphoneCall linphoneCall;
		Connection connection;
		android.telecom.Call uiManagedCall;
		
		public CallWrapper(LinphoneCall call) {
			linphoneCall = call;
			connection = null;
			uiManagedCall = null;
		}
		
		public CallWrapper(Connection connection) {
			linphoneCall = null;
			this.connection = connection;
			uiManagedCall = null;
		}
		
		public CallWrapper(Call call) {
			linphoneCall = null;
			connection = null;
			uiManagedCall = call;
		}
		
		/**
		 * Connecting covers OutgoingInit or OutgoingProgress for core calls, NEW or CONNECTING for
		 * telecom calls, and NEW or INITIALIZING for connections. Below API 23, a wrapper without
		 * a core call reports false.
		 */
		public boolean isConnecting() {
			boolean connecting = false;
			
			if(linphoneCall != null) {
				connecting = linphoneCall.getState() == State.OutgoingInit || linphoneCall.getState() == State.OutgoingProgress;
			} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				if (uiManagedCall != null){
					connecting = uiManagedCall.getState() == android.telecom.Call.STATE_CONNECTING || uiManagedCall.getState() == android.telecom.Call.STATE_NEW;
				} else if(connection != null){
					connecting = connection.getState() == Connection.STATE_INITIALIZING || connection.getState() == Connection.STATE_NEW;
				}
			}
			
			return connecting;
		}
		
		/**
		 * The initial true is overwritten on every path. Core calls count as active only in
		 * StreamsRunning, and telecom objects only in their ACTIVE state.
		 */
		public boolean isActive() {
			boolean active = true;
			
			if(linphoneCall != null) {
				active = linphoneCall.getState() == State.StreamsRunning;
			} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				if (uiManagedCall != null){
					active = uiManagedCall.getState() == android.telecom.Call.STATE_ACTIVE;
				} else if(connection != null){
					active = connection.getState() == Connection.STATE_ACTIVE;
				} else {
					active = false;
				}
			} else {
				active = false;
			}
			
			return active;
		}
		
		/**
		 * Covers only incoming calls waiting to be answered; an outgoing call that is ringing the
		 * remote side counts as dialing instead.
		 */
		public boolean isRinging() {
			boolean ringing = true;
			
			if(linphoneCall != null) {
				ringing = linphoneCall.getState() == State.IncomingReceived;
			} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				if (uiManagedCall != null){
					ringing = uiManagedCall.getState() == android.telecom.Call.STATE_RINGING;
				} else if(connection != null){
					ringing = connection.getState() == Connection.STATE_RINGING;
				} else {
					ringing = false;
				}
			} else {
				ringing = false;
			}
			
			return ringing;
		}
		
		/**
		 * Overlaps with isConnecting: a core call in OutgoingInit or OutgoingProgress, or a
		 * telecom call in CONNECTING, is both connecting and dialing. Only OutgoingRinging,
		 * telecom DIALING and connection DIALING are dialing alone.
		 */
		public boolean isDialing() {
			boolean dialing = false;
			
			if(linphoneCall != null) {
				dialing = linphoneCall.getState() == State.OutgoingInit || linphoneCall.getState() == State.OutgoingProgress || linphoneCall.getState() == State.OutgoingRinging;
			} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				if (uiManagedCall != null){
					dialing = uiManagedCall.getState() == android.telecom.Call.STATE_CONNECTING || uiManagedCall.getState() == android.telecom.Call.STATE_DIALING;
				} else if(connection != null){
					dialing = connection.getState() == Connection.STATE_DIALING;
				}
			}
			
			return dialing;
		}
		
		/**
		 * For core calls, being held includes being paused by the remote side and the transitional
		 * Pausing state.
		 */
		public boolean isOnHold() {
			boolean onHold = false;
			
			if(linphoneCall != null) {
				onHold = linphoneCall.getState() == State.Paused || linphoneCall.getState() == State.PausedByRemote || linphoneCall.getState() == State.Pausing;
			} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				if (uiManagedCall != null){
					onHold = uiManagedCall.getState() == android.telecom.Call.STATE_HOLDING;
				} else if(connection != null){
					onHold = connection.getState() == Connection.STATE_HOLDING;
				}
			}
			
			return onHold;
		}
		
		/**
		 * A telecom call is in a conference when it has a parent call; a connection is when it is
		 * attached to a Conference.
		 */
		public boolean isInConference() {
			boolean isInConf = true;
			
			if(linphoneCall != null) {
				isInConf = linphoneCall.isInConference();
			} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				if (uiManagedCall != null){
					isInConf = uiManagedCall.getParent() != null;
                } else if(connection != null){
                    isInConf = connection.getConference() !=null;
                } else {
                    isInConf = false;
                }
			} else {
				isInConf = false;
			}
			
			return isInConf;
		}
		
		/**
		 * For connections, video is inferred from the presence of a video provider, not from a
		 * video state.
		 */
		public boolean isVideoEnabled() {
			boolean isVideoEnabled = false;
			
			if(linphoneCall != null) {
				isVideoEnabled = linphoneCall.getCurrentParamsCopy().getVideoEnabled();
			} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				if (uiManagedCall != null){
                    isVideoEnabled = VideoProfile.isVideo(uiManagedCall.getDetails().getVideoState());
                } else if(connection != null){
                    isVideoEnabled = connection.getVideoProvider() != null;
                }
			}
			
			return isVideoEnabled;
		}
		
		/**
		 * Core calls read the core's microphone, and telecom calls read the in-call service's
		 * audio state. Both are shared, so every wrapper on the same backend reports the same
		 * value. A null telecom audio state counts as not muted.
		 */
		public boolean isMuted() {
			boolean mute = true;
			
			if(linphoneCall != null) {
				LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
				mute = lc != null && lc.isMicMuted();
			} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (uiManagedCall != null){
					CallAudioState state = BralalioInCallService.instance().getCallAudioState();
					mute = state != null && state.isMuted();
				}
				else if (connection != null) {
					mute = connection.getCallAudioState().isMuted();
				} else {
					mute = false;
				}
			} else {
				mute = false;
			}
			
			return mute;
		}
		
		/**
		 * True only when the route is exactly the speaker; a null telecom audio state gives false.
		 */
		public boolean isSpeakerEnabled() {
			boolean speakerEnabled = true;
			
			if(linphoneCall != null) {
				LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
				speakerEnabled = lc != null && lc.isSpeakerEnabled();
			} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (uiManagedCall != null){
					CallAudioState state = BralalioInCallService.instance().getCallAudioState();
					speakerEnabled = state != null && state.getRoute() == CallAudioState.ROUTE_SPEAKER;
				} else if (connection != null) {
					speakerEnabled = connection.getCallAudioState().getRoute() == CallAudioState.ROUTE_SPEAKER;
				} else {
					speakerEnabled = false;
				}
			} else {
				speakerEnabled = false;
			}
			
			return speakerEnabled;
		}
		
		/**
		 * For core calls, a headset must be available and Bluetooth must be the current audio
		 * route.
		 */
		public boolean isBluetoothEnabled() {
			boolean bluetoothEnabled = true;
			
			if(linphoneCall != null) {
				bluetoothEnabled = BluetoothManager.getInstance().isBluetoothHeadsetAvailable() && BluetoothManager.getInstance().isUsingBluetoothAudioRoute();
			} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (uiManagedCall != null){
					CallAudioState state = BralalioInCallService.instance().getCallAudioState();
					bluetoothEnabled = state != null && state.getRoute() == CallAudioState.ROUTE_BLUETOOTH;
				} else if (connection != null) {
					bluetoothEnabled = connection.getCallAudioState().getRoute() == CallAudioState.ROUTE_BLUETOOTH;
				} else {
					bluetoothEnabled = false;
				}
			} else {
				bluetoothEnabled = false;
			}
			
			return bluetoothEnabled;
		}
		
		/**
		 * For core calls, the call must be held or active, not already conferenced, and at least
		 * one other call must be outside the conference. The telecom paths only check that the
		 * platform lists conferenceable partners.
		 */
		public boolean canJoinConference() {
			boolean canJoinConference = true;
			
			if(linphoneCall != null) {
				boolean hasUnconferencedCalls = false;
				
				LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
				
				if(lc != null) {
					if(lc.isInConference()) {
						// Compares the number of calls with the conference size minus one. For
						// example, 3 calls with a conference size of 3 gives 3 > 2, so one call is
						// still outside the conference. Outside a conference, more than one call
						// is needed.
						hasUnconferencedCalls = lc.getCallsNb() > lc.getConferenceSize() - 1;
					} else {
						hasUnconferencedCalls = lc.getCallsNb() > 1;
					}
				}
				
				canJoinConference = (this.isOnHold() || this.isActive()) && !this.isInConference() && hasUnconferencedCalls;
			} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (uiManagedCall != null){
					canJoinConference = uiManagedCall.getConferenceableCalls().size() > 0;
				} else if(connection != null){
					canJoinConference = connection.getConferenceables().size() > 0;
				} else {
					canJoinConference = false;
				}
			} else {
				canJoinConference = false;
			}
			
			return canJoinConference;
		}
		
		public int getDuration() {
			int duration = 0;
			
			if(linphoneCall != null) {
				duration = linphoneCall.getDuration();
			} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				if (uiManagedCall != null){
					if(!isRinging() && uiManagedCall.getState() != android.telecom.Call.STATE_CONNECTING) {
						// Whole seconds since the connect time, using the wall clock. For example,
						// connected 90,500 ms ago gives 90 after integer division. The value stays
						// 0 while the call is ringing or connecting.
						duration = (int) ((System.currentTimeMillis() - uiManagedCall.getDetails().getConnectTimeMillis()) / 1000);
					} else {
						duration = 0;
					}
				} else if(connection != null){
					duration = 0;
				}
			}
			
			return duration;
		}
		
		/**
		 * A core call is looked up by remote address, and a telecom call or connection by a
		 * non-empty caller display name. If those yield nothing, the address is matched against
		 * phone contacts.
		 */
		public Contact getContact(ContentResolver resolver) {
			Contact contact = null;
			
			if(linphoneCall != null) {
				contact = ContactsManager.getInstance().findContactWithAddress(resolver, linphoneCall.getRemoteAddress());
			}
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				if (uiManagedCall != null){
					String callerName = uiManagedCall.getDetails().getCallerDisplayName();
					if(callerName != null && !callerName.isEmpty()){
						contact = ContactsManager.getInstance().findContactWithDisplayName(callerName);
					}
				}
				
				if(connection != null){
					String callerName = connection.getCallerDisplayName();
					if(callerName != null && !callerName.isEmpty()){
						contact = ContactsManager.getInstance().findContactWithDisplayName(callerName);
					}
				}
			}
			
			// Fallback lookup: the address is reduced with stripUriToHumanText and then loses the
			// characters | - ( ) space and +. For example, "+1 (22) 33-44" becomes "1223344". Each
			// candidate contact's numbers are reduced the same way, after also stripping extension
			// and prefix, which the call's address does not get.
			if(contact == null) {
				String addressOrNumber = getAddressOrNumber();
				addressOrNumber = LinphoneUtils.stripUriToHumanText(addressOrNumber);
				addressOrNumber = addressOrNumber.replace("|","").replace("-", "").replace("(", "").replace(")","").replace(" ", "").replace("+","");
				
				Cursor cursor = Compatibility.getContactsCursor(resolver, addressOrNumber, null);
				
				if (cursor != null && cursor.getCount() > 0) {
					boolean found = false;
					// The found flag ends the outer loop after the first contact with a matching
					// number, and break ends the inner loop.
					while (cursor.moveToNext() && !found) {
						
						String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
			    		Contact lContact = ContactsManager.getInstance().getContact(contactId, resolver);
			    		lContact.refresh(resolver);
			           
	                    for (String number : lContact.getNumbersOrAddresses()) {
	        				number = LinphoneUtils.stripExtensionFromAddress(number);
	        				number = LinphoneUtils.stripPrefixFromAddress(number);
	        				number = LinphoneUtils.stripUriToHumanText(number);
	        				number = number.replace("|","").replace("-", "").replace("(", "").replace(")","").replace(" ", "").replace("+","");
	        				
	                        if (addressOrNumber.equals(number)) {
	                        	contact = lContact;
	                        	found = true;
	                            break;
	                        }
	                    }
	                }
				}
				
				// The cursor is closed whether or not a match was found.
				if(cursor != null) {
					cursor.close();
				}
			}
			
			return contact;
		}
		
		/**
		 * Core calls show the contact name, or the raw remote URI when no contact is found.
		 * Telecom calls prefer the platform's caller display name, then the contact name, then an
		 * empty string. getContact runs even when its result is not used.
		 */
		public String getDisplayName(ContentResolver resolver) {
			String displayName = "";
			
			Contact contact = getContact(resolver);
			if(linphoneCall != null) {
				if(contact != null) {
					displayName = contact.getName();
				} else {
					displayName = linphoneCall.getRemoteAddress().asStringUriOnly();
				}
			} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				if (uiManagedCall != null){
					displayName = uiManagedCall.getDetails().getCallerDisplayName() == null || uiManagedCall.getDetails().getCallerDisplayName().isEmpty() ? contact == null ? "" : contact.getName() : uiManagedCall.getDetails().getCallerDisplayName();
				} else if(connection != null){
					displayName = connection.getCallerDisplayName() == null || connection.getCallerDisplayName().isEmpty() ? contact == null ? "" : contact.getName() : connection.getCallerDisplayName();
				}
			}
			
			return displayName;
		}
		
		/**
		 * Telecom handles are URI-decoded, so percent-escapes become their characters. A missing
		 * handle, or a wrapper with no usable backing object, gives an empty string.
		 */
		public String getAddressOrNumber() {
			String addressOrNumber = "";
			
			if(linphoneCall != null) {
				addressOrNumber = linphoneCall.getRemoteAddress().asStringUriOnly();
			} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				if (uiManagedCall != null){
					addressOrNumber = uiManagedCall.getDetails().getHandle() == null ? "" : Uri.decode(uiManagedCall.getDetails().getHandle().toString());
				} else if(connection != null){
					addressOrNumber = connection.getAddress() == null ? "" : Uri.decode(connection.getAddress().toString());
				}
			}
			
			return addressOrNumber;
		}
		
		/**
		 * Acts only on a ringing call. Returns true after passing a core call to CallManager or
		 * marking a connection REJECTED; the telecom Call branch rejects without a text message
		 * and returns false.
		 */
		public boolean declineCall() {
			boolean success = false;
			
			if(isRinging()) {
				if(linphoneCall != null) {
					CallManager.getInstance().declineCall(linphoneCall);
					success = true;
				} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
					if (uiManagedCall != null){
						uiManagedCall.reject(false, "");
					} else if(connection != null){
						connection.setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
						success = true;
					}
				}
			}
			
			return success;
		}
		
		/**
		 * Telecom calls are answered audio-only. The result is true only for the core and
		 * connection paths.
		 */
		public boolean answerCall() {
			boolean success = false;
			
			if(isRinging()) {
				if(linphoneCall != null) {
					CallManager.getInstance().answerCall(linphoneCall);
					success = true;
				} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
					if (uiManagedCall != null){
						uiManagedCall.answer(VideoProfile.STATE_AUDIO_ONLY);
					} else if(connection != null){
						connection.onAnswer();
						success = true;
					}
				}
			}
			
			return success;
		}
		
		/**
		 * The checks here are not exclusive, so every set field is handled. A telecom call already
		 * disconnecting is left alone. For a call with children and disconnectAll set, each child
		 * is disconnected separately; otherwise the call itself is disconnected.
		 */
		public void disconnectCall(boolean disconnectAll) {
			
			if(linphoneCall != null) {
				CallManager.getInstance().disconnectCall(linphoneCall);
			}
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				if (uiManagedCall != null) {
					if(uiManagedCall.getState() != android.telecom.Call.STATE_DISCONNECTING) {

						if (!uiManagedCall.getChildren().isEmpty() && disconnectAll) {
							for(android.telecom.Call call : uiManagedCall.getChildren()) {
								call.disconnect();
							}
						} else {
							uiManagedCall.disconnect();
						}
					}
				}

				if(connection != null){
					connection.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
				}
			}
		}
		
		/**
		 * Returns true for core calls and connections, and false for telecom calls and for a
		 * wrapper with no backing object.
		 */
		public boolean holdCall() {
			boolean onHold = true;
			
			if(linphoneCall != null) {
				CallManager.getInstance().holdCall(linphoneCall);
			} else {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
					if (uiManagedCall != null){
						uiManagedCall.hold();
						onHold = false;
					} else if(connection != null){
						connection.setOnHold();
					} else {
						onHold = false;
					}
				} else {
					onHold = false;
				}
			}
			
			return onHold;
		}
		
		/**
		 * Uses the same return rule as holdCall. A connection is resumed by setting it active.
		 */
		public boolean unholdCall() {
			boolean isUnholding = true;
			
			if(linphoneCall != null) {
				CallManager.getInstance().unholdCall(linphoneCall);
			} else {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
					if (uiManagedCall != null){
						uiManagedCall.unhold();
						isUnholding = false;
					} else if(connection != null){
						connection.setActive();
					} else {
						isUnholding = false;
					}
				} else {
					isUnholding = false;
				}
			}
			
			return isUnholding;
		}
		
		/**
		 * A core-call wrapper merges all core calls, not only its own. A telecom call is
		 * conferenced with each conferenceable partner in turn. A connection asks the connection
		 * service to conference it with each conferenceable that is a Connection, so Conference
		 * entries are skipped.
		 */
		public void createOrJoinConference() {
			
			if(linphoneCall != null) {
				CallManager.getInstance().createOrJoinConference();
			}
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				if (uiManagedCall != null){
					List<android.telecom.Call> callsToConference = uiManagedCall.getConferenceableCalls();
					
					for(android.telecom.Call call : callsToConference) {
						uiManagedCall.conference(call);
					}
				} else if(connection != null){
					for(Conferenceable conferenceable : connection.getConferenceables()) {
                        if(conferenceable instanceof Connection) {
                            BralalioConnectionService.instance().onConference(connection, (Connection) conferenceable);
                        }
                    }
				}
			}
		}
		
		/**
		 * A connection is removed from its Conference directly; nothing happens when it has none.
		 */
		public void splitFromConference() {
			
			if(linphoneCall != null) {
				CallManager.getInstance().splitFromConference(linphoneCall);
			}
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (uiManagedCall != null){
					uiManagedCall.splitFromConference();
				} else if (connection != null) {
                    Conference conference = connection.getConference();
                    if(conference != null) {
                        conference.removeConnection(connection);
                    }
                }
			}
		}
		
		/**
		 * Returns true only when the core made the change; for telecom calls, mute goes through
		 * the in-call service and the method returns false.
		 */
		public boolean muteCall(boolean shouldBeMuted) {
			boolean handledByCore = false;
			
			if(linphoneCall != null) {
				CallManager.getInstance().muteCall(shouldBeMuted);
				handledByCore = true;
			} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				if (uiManagedCall != null){
					BralalioInCallService.instance().setMuted(shouldBeMuted);
				} else if(connection != null){
					
				}
			} 
			
			return handledByCore;
		}
		
		/**
		 * Turning the speaker off selects the earpiece route for telecom calls; only the core path
		 * returns true.
		 */
		public boolean enableSpeaker(boolean enable) {
			boolean handledByCore = false;
			
			if(linphoneCall != null) {
				CallManager.getInstance().enableSpeaker(enable);
				handledByCore = true;
			} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				if (uiManagedCall != null){
					BralalioInCallService.instance().setAudioRoute(enable ? CallAudioState.ROUTE_SPEAKER : CallAudioState.ROUTE_EARPIECE);
				} else if(connection != null){
				} 
			} 
			
			return handledByCore;
		}
		
		/**
		 * Disabling Bluetooth also selects the earpiece for telecom calls; only the core path
		 * returns true.
		 */
		public boolean enableBluetooth(boolean enable) {
			boolean handledByCore = false;
			
			if(linphoneCall != null) {
				CallManager.getInstance().enableBluetooth(enable);
				handledByCore = true;
			} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				if (uiManagedCall != null){
					BralalioInCallService.instance().setAudioRoute(enable ? CallAudioState.ROUTE_BLUETOOTH : CallAudioState.ROUTE_EARPIECE);
				} else if(connection != null){
				} 
			} 
			
			return handledByCore;
		}
		
		/**
		 * Core calls use CallManager's path, which needs a non-null resolver; telecom calls use
		 * the platform's playDtmfTone.
		 */
		public void playDtmf(ContentResolver resolver, char c) {
			
			if(linphoneCall != null) {
				CallManager.getInstance().playDtmf(resolver, c);
			}
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (uiManagedCall != null){
					uiManagedCall.playDtmfTone(c);
				} else if(connection != null){
				} 
			}
		}
		
		public void stopDtmf() {
			
			if(linphoneCall != null) {
				CallManager.getInstance().stopDtmf();
			}
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (uiManagedCall != null){
					uiManagedCall.stopDtmfTone();
				} else if(connection != null){
				} 
			}
		}

		/**
		 * For telecom calls only proceed is passed on; nextDtmf is used only by the core path.
		 */
		public void postDialContinue(boolean proceed, String nextDtmf) {

			if(linphoneCall != null) {
				CallManager.getInstance().postDialContinue(proceed, nextDtmf);
			}

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				if (uiManagedCall != null){
					uiManagedCall.postDialContinue(proceed);
				} else if(connection != null){
				}
			}
		}
	}
	
	/**
	 * Called by notifyOnCallEnded on the notifying thread, in the order listeners were added, once
	 * for each time a listener was added.
	 */
	public interface OnCallEndedListener
	{
		public abstract void onCallEnded();
	}
}
