/*
 * Shows the stored profiles as radio buttons, each followed by its own delete button, and lets the
 * user create, switch to or delete a profile. initView fills the radio group from ProfileManager
 * and setupView wires the fixed buttons. Every click lands in onClick, which tells the fixed
 * buttons apart by view id and treats any other tagged button as a delete request. Each action
 * calls ProfileManager and then reports to the single ProfileListChangedListener. When
 * LinphoneManager exists, that report waits for the end of the core restart, through a listener
 * that removes itself afterwards.
 */
package org.bralalio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.List;

public class SelectProfileDialog extends DialogFragment implements View.OnClickListener {

	/**
	 * Upper bound on stored profiles; once the list reaches it, the new-profile button is
	 * disabled.
	 */
	private static final int MAX_PROFILE = ProfileManager.MAX_PROFILES;

	private RadioGroup mRGProfiles;
	private Button mNewProfileButton, mCancelButton, mOkButton;
	/**
	 * Single receiver for create, select and delete events; it may be null, and each call site
	 * checks for that.
	 */
	private ProfileListChangedListener mProfileListChangedListener;
	/**
	 * public interface
	 */
	public interface ProfileListChangedListener {
		public void onProfileDeleted();
		public void onProfileCreated();
		public void onProfileSelected();
	}

	/**
	 * initView must run before setupView, because setupView attaches listeners to buttons that
	 * initView looks up.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.select_profile_dialog, container, false);
		initView(view);
		setupView();
		return view;
	}

	private void initView(View view) {
		mNewProfileButton = (Button) view.findViewById(R.id.new_profile_button);
		mRGProfiles = (RadioGroup) view.findViewById(R.id.profile_radio_group);

		List<ProfileManager.ProfileInfo> mProfiles = ProfileManager.getInstance(getActivity()).getProfileInfo();
		if(mProfiles.size() >= MAX_PROFILE) {
			mNewProfileButton.setEnabled(false);
		}
		// One layout-params object is shared by every delete button and centres each one
		// horizontally.
		RadioGroup.LayoutParams deleteParam = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,
				RadioGroup.LayoutParams.WRAP_CONTENT);
		deleteParam.gravity = Gravity.CENTER_HORIZONTAL;
		for(ProfileManager.ProfileInfo profileInfo : mProfiles) {
			//add radio button profile
			RadioButton radioButton = new RadioButton(getActivity());
			radioButton.setText(profileInfo.profileDisplayString);
			// The tag carries the profile id; onClick reads it back from the checked radio button,
			// so every radio child must have one.
			radioButton.setTag(profileInfo.profileId);

			mRGProfiles.addView(radioButton, RadioGroup.LayoutParams.MATCH_PARENT,
					RadioGroup.LayoutParams.WRAP_CONTENT);

			//check on current profile
			if(profileInfo.profileId == ProfileManager.getInstance(getActivity()).getCurrentProfile().profileId) {
				radioButton.setChecked(true);
			}

			//add a button delete at end of the same line profile
			Button deleteButton = new Button(getActivity());
			deleteButton.setText(R.string.delete);
			// This is the same profile id as the radio button, so the delete branch of onClick
			// knows which profile to remove; these buttons get no view id of their own.
			deleteButton.setTag(profileInfo.profileId);
			deleteButton.setTextColor(getResources().getColor(R.color.dialog_text_button));
			deleteButton.setOnClickListener(this);
			mRGProfiles.addView(deleteButton, deleteParam);
		}
		mCancelButton = (Button) view.findViewById(R.id.cancel_button);
		mOkButton = (Button) view.findViewById(R.id.ok_button);
	}

	private void setupView() {
		mNewProfileButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
		mOkButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The three fixed buttons are matched by id first; any other view that reaches the last
		// branch is one of the per-profile delete buttons.
		int id = v.getId();
		if (id == mNewProfileButton.getId()) {
			//add new profile
			final ProfileListChangedListener profileListChangedListener = mProfileListChangedListener;
			if(LinphoneManager.isInstanciated()) {
				// Registered before createNewProfile so the restart end is caught; the create
				// event is then sent from onCoreRestartEnd rather than right away.
				LinphoneManager.getInstance().addCoreRestartListener(new LinphoneManager.CoreRestartListener() {
					@Override
					public void onCorePreDown() {}

					@Override
					public void onCoreRestartBegin() {}

					@Override
					public void onCoreRestartEnd() {
						if(profileListChangedListener != null) {
							profileListChangedListener.onProfileCreated();
						}
						final LinphoneManager.CoreRestartListener restartListener = this;
						// Removal is posted to the handler instead of done inside
						// onCoreRestartEnd, so the listener detaches only after this callback has
						// returned and fires just once.
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								if(LinphoneManager.isInstanciated()) {
									LinphoneManager.getInstance().removeCoreRestartListener(restartListener);
								}
							}
						});
					}
				});
				ProfileManager.getInstance(getActivity()).createNewProfile();
			} else {
				// Without a core manager no restart is awaited, and the listener hears of the new
				// profile straight away.
				ProfileManager.getInstance(getActivity()).createNewProfile();
				if(mProfileListChangedListener != null) {
					mProfileListChangedListener.onProfileCreated();
				}
			}
			// The dialog closes at once; with a core manager present, the listener call comes
			// later from the restart callback.
			dismiss();
		} else if (id == mCancelButton.getId()) {
			dismiss();
		} else if (id == mOkButton.getId()) {
			// Children alternate between radio button and delete button, so only RadioButton
			// instances are examined; the first checked one is switched to and the loop stops. If
			// none is checked, no profile is switched and the dialog still closes.
			int count = mRGProfiles.getChildCount();
			for(int i = 0; i < count; i++) {
				View button = mRGProfiles.getChildAt(i);
				if(button instanceof RadioButton) {
					RadioButton rbtn = (RadioButton) button;

					if(rbtn.isChecked()) {
						final int profileId = (int) button.getTag();
						final ProfileListChangedListener profileListChangedListener = mProfileListChangedListener;
						if(LinphoneManager.isInstanciated()) {
							LinphoneManager.getInstance().addCoreRestartListener(new LinphoneManager.CoreRestartListener() {
								@Override
								public void onCorePreDown() {}

								@Override
								public void onCoreRestartBegin() {}

								@Override
								public void onCoreRestartEnd() {
									if(profileListChangedListener != null) {
										profileListChangedListener.onProfileSelected();
									}
									final LinphoneManager.CoreRestartListener restartListener = this;
									new Handler().post(new Runnable() {
										@Override
										public void run() {
											if(LinphoneManager.isInstanciated()) {
												LinphoneManager.getInstance().removeCoreRestartListener(restartListener);
											}
										}
									});
								}
							});
							// Same pattern as profile creation: the restart listener is in place
							// before switchProfile, and onProfileSelected is sent when the restart
							// ends.
							ProfileManager.getInstance(getActivity()).switchProfile(profileId);
						} else {
							ProfileManager.getInstance(getActivity()).switchProfile(profileId);
							if(mProfileListChangedListener != null) {
								mProfileListChangedListener.onProfileSelected();
							}
						}
						break;
					}
				}
			}
			dismiss();
		} else {
			if(v instanceof Button) {
				Object obj = v.getTag();
				// Only views tagged with an Integer profile id are treated as delete buttons;
				// anything else is ignored.
				if(obj != null && obj instanceof Integer) {
					final int deleteId = (int) obj;
					// Deletion needs confirmation: only the positive button deletes, and the
					// negative one just closes the confirmation.
					new AlertDialog.Builder(getActivity()).setTitle(R.string.delete_profile_dialog_title)
							.setMessage(R.string.delete_profile_dialog_message)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									final ProfileListChangedListener profileListChangedListener = mProfileListChangedListener;
									if(LinphoneManager.isInstanciated()) {
										LinphoneManager.getInstance().addCoreRestartListener(new LinphoneManager.CoreRestartListener() {
											@Override
											public void onCorePreDown() {}

											@Override
											public void onCoreRestartBegin() {}

											@Override
											public void onCoreRestartEnd() {
												if(profileListChangedListener != null) {
													profileListChangedListener.onProfileDeleted();
												}
												// Closes and reopens this dialog so the list
												// reflects the deletion. Only this restart path does so.
												dismiss();
												// The reopened dialog receives the field's current
												// listener, not the local captured at click time.
												LinphoneActivity.instance().displaySelectProfileDialog(mProfileListChangedListener);
												final LinphoneManager.CoreRestartListener restartListener = this;
												new Handler().post(new Runnable() {
													@Override
													public void run() {
														if(LinphoneManager.isInstanciated()) {
															LinphoneManager.getInstance().removeCoreRestartListener(restartListener);
														}
													}
												});
											}
										});
										ProfileManager.getInstance(getActivity()).deleteProfile(deleteId);
									} else {
										ProfileManager.getInstance(getActivity()).deleteProfile(deleteId);
										if(mProfileListChangedListener != null) {
											mProfileListChangedListener.onProfileDeleted();
										}
									}
									// Closes only the confirmation dialog, not this one.
									dialog.dismiss();
								}
							})
							.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
				}
			}
		}
	}

	/**
	 * Replaces any earlier listener; the new one receives every later create, select and delete
	 * report.
	 */
	public void setProfileSelectedListener(ProfileListChangedListener profileListChangedListener) {
		mProfileListChangedListener = profileListChangedListener;
	}
}
