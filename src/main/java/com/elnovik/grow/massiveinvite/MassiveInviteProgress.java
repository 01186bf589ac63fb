/*
 * Renders the invite challenge progress card in the feed: installs gained, installs still needed
 * and a live countdown to the deadline. canBeShown and onBindViewHolder both reload status and
 * config from the shared MassiveInviteManager into fields, and updateUI reads those fields, so it
 * depends on a bind having refreshed them first. The card is offered only while the feature is
 * supported, the user has an entry time, and the challenge is neither won nor expired. Tapping the
 * action sends an invite and then broadcasts a request to drop this item type from the feed.
 */
package com.elnovik.grow.massiveinvite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.grow.GrowItem;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.UIUtils;

import java.util.concurrent.TimeUnit;

public class MassiveInviteProgress extends GrowItem {
	private final MassiveInviteManager mgr;

	/**
	 * Overwritten by both canBeShown and onBindViewHolder; updateUI reads whatever the latest of
	 * those calls stored.
	 */
	private MassiveInviteManager.Status status;
	private MassiveInviteManager.Config config;

	public MassiveInviteProgress(Context context) {
		super();

		mgr = MassiveInviteManager.getInstance(context);
	}

	@Override
	public void onBindViewHolder(final Context context,
								 RecyclerView.ViewHolder holder,
								 int position) {

		// Recorded before the null check, so an impression counts even when nothing is filled in.
		recordImpression();

		status = mgr.getStatus();
		config = mgr.getConfig();

		// On this early return the recycled holder keeps whatever text and listener it already
		// had.
		if (config == null || status == null) {
			return;
		}

		// Remaining is required minus obtained, e.g. 10 required and 3 obtained logs 7.
		AnalyticsManager.log(
				"Invite challenge progress shown",
				EventParameter.from(
						"Friends already installed",
						status.numInstallsObtained
				),
				EventParameter.from(
						"Friends remaining to win",
						config.requiredInstalls - status.numInstallsObtained
				)
		);

		// The cast requires the adapter to build this class's ViewHolder for the
		// MASSIVE_INVITE_PROGRESS view type.
		updateUI(context, (ViewHolder) holder);
	}

	@Override
	protected void logAnalyticEvent() {

	}

	@Override
	public String getKey() {
		return "invite_progress";
	}

	@Override
	public boolean canBeShown() {
		// Checked first so an unsupported device returns false without touching the manager's
		// state.
		if (!MassiveInviteManager.isSupported()) {
			return false;
		}

		status = mgr.getStatus();
		config = mgr.getConfig();

		// An entryDate of 0 is treated as not joined; config is loaded here but not required.
		return status != null
				&& status.entryDate > 0
				&& !mgr.hasWonChallenge()
				&& !mgr.hasTimeExpired();
	}

	@Override
	public int getType() {
		return MASSIVE_INVITE_PROGRESS;
	}

	@Override
	public void init(Context context) {

	}

	@Override
	public int getFeedPosition() {
		return 0;
	}

	@Override
	public boolean hasFlexiblePosition() {
		return false;
	}

	@Override
	public int getViewType(int listMode) {
		return Constants.ViewTypes.MASSIVE_INVITE_PROGRESS;
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		View root;
		TextView title;
		Chronometer chronometer;
		View action;

		public ViewHolder(View itemView) {
			super(itemView);

			root = itemView;
			chronometer = (Chronometer) itemView.findViewById(R.id.chronometer);
			title = (TextView) itemView.findViewById(R.id.title);
			action = itemView.findViewById(R.id.action);
		}
	}

	private void updateUI(final Context context, final ViewHolder vh) {
		final boolean isCollapsed = UIUtils.isCollapseMode(context);
		int sidePadding = isCollapsed ? 0 : 8;

		UIUtils.setSidePadding(vh.root, sidePadding);

		// The listener is attached before the null check, so the button works even if the text
		// cannot be filled.
		vh.action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The context must be an Activity or this cast throws.
				mgr.sendInvite((Activity) context);

				// Asks the feed to remove this item by type; MASSIVE_INVITE_PROGRESS matches getType.
				Intent intent = new Intent("event_remove_gi");
				intent.putExtra("grow_item_type", MASSIVE_INVITE_PROGRESS);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
		});

		if (status == null || config == null) {
			return;
		}

		vh.title.setText(context.getString(R.string.massive_progress_dialog_title,
				status.numInstallsObtained,
				config.requiredInstalls - status.numInstallsObtained));

		// Without an entry time, the deadline is counted from the current moment.
		if (status.entryDate == 0) {
			status.entryDate = System.currentTimeMillis();
		}

		// Holds the deadline as wall-clock milliseconds, e.g. 7 days adds 604,800,000 ms; the tick
		// listener reads it back and replaces the text Chronometer would build from it.
		long base = status.entryDate
				+ TimeUnit.DAYS.toMillis(config.daysGivenToComplete);

		vh.chronometer.setBase(base);

		// Each tick shows the remaining time until the challenge deadline as days, hours, minutes and seconds
		vh.chronometer.setOnChronometerTickListener(
				new Chronometer.OnChronometerTickListener() {
					public void onChronometerTick(Chronometer chronometer) {
						long time = chronometer.getBase();

						long now = System.currentTimeMillis();

						// Whole units are split off by division and remainder, e.g. 93,784,000 ms
						// gives 1 d, 2 h, 3 m, 4 s; past the deadline every part comes out zero or
						// negative.
						time = time - now;

						long sec = 1000;
						long min = sec * 60;
						long hour = min * 60;
						long day = hour * 24;

						long d = time / (day);
						time = time % day;

						long h = time / (hour);
						time = time % hour;

						long m = time / min;

						time = (time % min);
						long s = time / sec;

						SpannableStringBuilder builder = new SpannableStringBuilder();

						builder.append(String.format("%d", d));

						// Marks where the unit label begins so the span shrinks only the label,
						// not the number.
						int labelStart = builder.length();

						builder.append(context.getString(R.string.dayAgo, " "));
						// The label is drawn at 40% of the text size.
						builder.setSpan(new RelativeSizeSpan(0.4f), labelStart, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

						builder.append(String.format(" %d", h));

						labelStart = builder.length();
						builder.append(context.getString(R.string.hrAgo, " "));
						builder.setSpan(new RelativeSizeSpan(0.4f), labelStart, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

						builder.append(String.format(" %d", m));

						labelStart = builder.length();
						builder.append(context.getString(R.string.minAgo, " "));
						builder.setSpan(new RelativeSizeSpan(0.4f), labelStart, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

						builder.append(String.format(" %d", s));

						labelStart = builder.length();
						builder.append(context.getString(R.string.secAgo, " "));
						builder.setSpan(new RelativeSizeSpan(0.4f), labelStart, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

						vh.chronometer.setText(builder);
					}
				}
		);

		// Called on every bind; the tick listener set above replaces any earlier one.
		vh.chronometer.start();
	}
}
