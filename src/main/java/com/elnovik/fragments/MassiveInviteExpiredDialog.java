/*
 * Shows a dialog built from a custom layout, whose subtitle is filled from the app name and a day
 * count carried in the fragment arguments. A close control in the layout dismisses it. Callers
 * build it through newInstance, which writes the counts to the arguments bundle that
 * onCreateDialog reads back.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elnovik.R;

public class MassiveInviteExpiredDialog extends DialogFragment {


	public MassiveInviteExpiredDialog() {
	}


	/**
	 * Stores the three counts under the keys onCreateDialog reads. onCreateDialog calls
	 * getArguments() without a null check, so the dialog should be created here rather than
	 * through the bare constructor.
	 */
	public static MassiveInviteExpiredDialog newInstance(int givenDays, int installsLeft, int installsObtained) {
		MassiveInviteExpiredDialog fragment = new MassiveInviteExpiredDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("given_days", givenDays);
		bundle.putInt("installs_left", installsLeft);
		bundle.putInt("installs_obtained", installsObtained);
		fragment.setArguments(bundle);
		return fragment;
	}


	private int givenDays;
	private int installsLeft;
	private int installsObtained;


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_massive_invite_expired, null);

		// Keys absent from the bundle fall back to 7 days and zero installs.
		givenDays = getArguments().getInt("given_days", 7);
		installsLeft = getArguments().getInt("installs_left", 0);
		installsObtained = getArguments().getInt("installs_obtained", 0);

		View close = v.findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		TextView subtitle = (TextView) v.findViewById(R.id.subtitle);
		// The format string gets the app name as its first argument and givenDays as its second;
		// for example, givenDays 7 fills the day slot with 7.
		subtitle.setText(getString(R.string.massive_dialog_expired_subtitle, getString(R.string.app_name), givenDays));

		builder.setView(v);

		return builder.create();
	}

}
