/*
 * Feed card that invites the user to join the invite challenge. canBeShown hides it once the user
 * has engaged, when the feature is unsupported, during the first session, or before a stored
 * not-interested time. Binding logs an impression, fills the title and an optional custom message
 * from the manager config, and wires the button to store the join deadline and open
 * MassiveInviteDialog. An entrance animation runs at most once per process, guarded by a static
 * flag, and waits for the pre-draw pass so that view heights are known.
 */
package com.elnovik.grow.massiveinvite;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.fragments.MassiveInviteDialog;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.GrowItem;
import com.elnovik.grow.GrowManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;

public class MassiveInvitePromoter extends GrowItem {

	@Override
	public void onBindViewHolder(final Context context,
								 final RecyclerView.ViewHolder holder,
								 int position) {

		// The adapter must create this class's ViewHolder for the MASSIVE_INVITE_PROMOTER view
		// type.
		final ViewHolder vh = (ViewHolder) holder;

		recordImpression();

		AnalyticsManager.log("Invite challenge promotion shown");

		final boolean isCollapsed = UIUtils.isCollapseMode(context);
		int sidePadding = isCollapsed ? 0 : 8;

		UIUtils.setSidePadding(vh.root, sidePadding);

		vh.title.setText(context.getString(R.string.massive_promoter_title, context.getString(R.string.app_name)));

		// Read once per bind and captured by the click listener, so config changes are seen only
		// after a rebind.
		final MassiveInviteManager.Config conf = MassiveInviteManager.getInstance(context).getConfig();

		// Without a custom message, desc keeps the text it already has.
		if (conf != null && !TextUtils.isEmpty(conf.customMessage)) {
			vh.desc.setText(conf.customMessage);
		}

		vh.action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (conf != null) {
					// With no config nothing is stored, but the dialog still opens.
					SharedPreference.writeLong("mi_last_jd", conf.allowedToJoinBy);
				}

				MassiveInviteDialog dialog = new MassiveInviteDialog();
				// The context must be an AppCompatActivity; the dialog is tagged with getKey().
				dialog.show(((AppCompatActivity) context).getSupportFragmentManager(), getKey());
			}
		});

		// The flag is static, so it is shared by every instance, and the shown code never clears
		// it.
		if (!playedAnimation) {
			playedAnimation = true;
			playAnimation(vh);
		}
	}


	private void playAnimation(final ViewHolder vh) {
		// Deferred to pre-draw because heights are 0 before layout, which would leave the views
		// with no start offset.
		vh.root.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						// Remove the listener before proceeding
						vh.root.getViewTreeObserver().removeOnPreDrawListener(this);

						// Transient state keeps the RecyclerView from recycling the root
						// mid-animation; the CTA animation clears it because it ends last, at 800
						// + 500 = 1300 ms.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							vh.root.setHasTransientState(true);
						}

						// The illustration starts one own-height below its resting place, the logo
						// and remove-ads icon one root-height above, and the button one
						// root-height below.
						ViewCompat.setTranslationY(vh.friendsIllustration, vh.friendsIllustration.getHeight());
						ViewCompat.setTranslationY(vh.logo, -vh.root.getHeight());
						ViewCompat.setTranslationY(vh.action, vh.root.getHeight());
						ViewCompat.setTranslationY(vh.removeAds, -vh.root.getHeight());

						// Unlike the others, the illustration settles at the getSizeInDp(10)
						// offset rather than at 0.
						vh.friendsIllustration.animate()
								.setDuration(600)
								.setInterpolator(new AccelerateDecelerateInterpolator())
								.translationY(CommonUtilities.getSizeInDp(vh.root.getContext(), 10))
								.start();

						vh.logo.animate()
								.setStartDelay(300)
								.setDuration(500)
								.translationY(0)
								.start();

						vh.removeAds.animate()
								.setStartDelay(400)
								.setDuration(500)
								.translationY(0)
								.start();

						// Fades the shadow in over the same 600 ms as the illustration.
						ObjectAnimator.ofFloat(vh.shadow, View.ALPHA, 0f, 1f)
								.setDuration(600)
								.start();

						// Title and description grow from zero size, starting at 400 ms and 600
						// ms.
						vh.title.setScaleX(0);
						vh.title.setScaleY(0);
						vh.title.animate()
								.scaleX(1)
								.scaleY(1)
								.setStartDelay(400)
								.setDuration(500)
								.setInterpolator(new AccelerateDecelerateInterpolator())
								.start();

						vh.desc.setScaleX(0);
						vh.desc.setScaleY(0);
						vh.desc.animate()
								.scaleX(1)
								.scaleY(1)
								.setStartDelay(600)
								.setDuration(500)
								.setInterpolator(new AccelerateDecelerateInterpolator())
								.start();

						ViewPropertyAnimator ctaAnim = vh.action.animate()
								.setStartDelay(800)
								.setDuration(500)
								.setInterpolator(new AccelerateDecelerateInterpolator())
								.translationY(0);

						// Below JELLY_BEAN no transient state was set, and withEndAction is
						// unavailable there.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							ctaAnim
									.withEndAction(new Runnable() {
										@Override
										public void run() {
											vh.root.setHasTransientState(false);
										}
									});
						}

						ctaAnim.start();

						// Returning true lets this frame draw with the start offsets already
						// applied.
						return true;
					}
				});
	}

	@Override
	protected void logAnalyticEvent() {

	}

	@Override
	public String getKey() {
		return "invite_promoter";
	}

	@Override
	public boolean canBeShown() {
		// A millisecond timestamp; the default of 0 lets the time check pass.
		long dontShowUntil = SharedPreference.readLong("mi_not_interested", 0);
		int sessionCnt = GrowManager.getSessionCount();
		long lastImpression = SharedPreference.readLong(impKey(), 0);
		long passedTime = (long) DateTimeUtil.minsSince(lastImpression);
		boolean engaged = SharedPreference.readBoolean(engKey(), false);

		// sessionCnt > 1 keeps the card out of the first session, e.g. a count of 2 passes.
		return !engaged
				&& MassiveInviteManager.isSupported()
				&& sessionCnt > 1
				&& System.currentTimeMillis() > dontShowUntil;
	}

	@Override
	public int getType() {
		return MASSIVE_INVITE_PROMOTER;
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
		return Constants.ViewTypes.MASSIVE_INVITE_PROMOTER;
	}


	private static boolean playedAnimation; // Not animating the same promoter again upon recreating it while in the view

	public static class ViewHolder extends RecyclerView.ViewHolder {
		View root;
		TextView title, desc;
		View action;
		ImageView logo;
		ImageView removeAds;
		ImageView friendsIllustration;
		ImageView shadow;

		public ViewHolder(View itemView) {
			super(itemView);
			root = itemView;
			title = (TextView) itemView.findViewById(R.id.title);
			desc = (TextView) itemView.findViewById(R.id.desc);
			action = itemView.findViewById(R.id.action);

			logo = (ImageView) itemView.findViewById(R.id.logo);

			removeAds = (ImageView) itemView.findViewById(R.id.remove_ads_icon);
			friendsIllustration = (ImageView) itemView.findViewById(R.id.friends_illustration);
			shadow = (ImageView) itemView.findViewById(R.id.shadow);
		}
	}
}
