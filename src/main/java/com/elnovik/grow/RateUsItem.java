/*
 * Drives a two-step rate-us card. The first question branches, by button, into either a
 * rate-the-app prompt or a feedback prompt, and the second press acts on that branch. One static
 * state picks the title and button texts and is re-read each time initViews rebinds. Dismissal
 * goes out as a local broadcast carrying the item type. Visibility is decided from the persisted
 * session count, engagement flag and last impression time.
 */
package com.elnovik.grow;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.elnovik.R;
import com.elnovik.menu.SendFeedbackActivity;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.SharedPreference;

public class RateUsItem extends GrowItem {

    private static int STATE_INITIAL = 0;
    private static int STATE_RATE_APP = 1;
    private static int STATE_FEEDBACK = 2;

    /**
     * Static, so the step chosen on one card is shared by every instance for the life of the
     * process. Nothing in this class sets it back to STATE_INITIAL.
     */
    private static int mCurrentState;//used internally for view switching

    @Override
    public String getKey() {
        return "rate_us";
    }

    @Override
    public boolean canBeShown() {
        int sessionCount = GrowManager.getSessionCount();
        boolean actionCompleted = SharedPreference.readBoolean(engKey(), false);
        long lastImpression = SharedPreference.readLong(impKey(), 0);
        long now = System.currentTimeMillis();
        // Both divisions are on longs, so the results are whole days and whole minutes, truncated
        // before widening to double. With no stored impression (0), the day count is huge and only
        // the session count decides.
        double daysFromLastImp = (now - lastImpression) / DateUtils.DAY_IN_MILLIS;
        double minutesFromLastImp = (now - lastImpression) / (60 * 1000);
        // An engaged user never sees the card again. Otherwise it stays visible within 5 minutes
        // of the last impression, and after that it needs at least 5 sessions and 7 days since the
        // last impression. Example: 6 sessions with the card last shown 3 days ago gives more than
        // 5 minutes and fewer than 7 days, so false.
        return actionCompleted ? false : minutesFromLastImp <= 5 ? true : sessionCount >= 5 && daysFromLastImp >= 7;
    }

    @Override
    public int getType() {
        return RATE_US;
    }

    @Override
    public void init(Context context) {
    }

    @Override
    protected void logAnalyticEvent() {
        // The initial state also reports as "Rate us"; only STATE_FEEDBACK reports "Feedback".
        AnalyticsManager.log("Rate us item engaged",
                EventParameter.from("Type", mCurrentState == STATE_FEEDBACK ? "Feedback" : "Rate us"));
    }

    @Override
    public int getViewType(int listMode) {
        // A listMode of 1 selects the collapsed layout; any other value selects the full one.
        return listMode == 1 ? Constants.ViewTypes.RATE_US_COLLAPSED : Constants.ViewTypes.RATE_US;
    }

    @Override
    public void onBindViewHolder(Context context, final RecyclerView.ViewHolder h, int position) {
        recordImpression();

        final ViewHolder holder = (ViewHolder) h;
        initViews(context, holder);
    }

    @NonNull
    private void initViews(final Context context, final ViewHolder holder) {
        holder.title.setText(getTitle(context));
        holder.rightAction.setText(getRightAction(context));
        holder.leftAction.setText(getLeftAction(context));

        holder.rightAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the first question the positive button only switches to the rate prompt and
                // rebinds in place. The real action happens on the next press.
                if (mCurrentState == STATE_INITIAL) {
                    mCurrentState = STATE_RATE_APP;
                    initViews(context, holder);
                } else {
                    if (mCurrentState == STATE_RATE_APP) {
                        recordEngagement();
                        try {
                            // Opens the app's store URL with ACTION_VIEW. The card is removed here
                            // only when no activity can handle the URL.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(CommonUtilities.getAppURL(context))));
                        } catch (ActivityNotFoundException exc) {
                            Toast.makeText(context, "Play store not installed on this phone.", Toast.LENGTH_SHORT).show();
                            remove(context);
                        }
                    }
                    // This is a separate if rather than an else-if, but the states are exclusive,
                    // so at most one branch runs per press.
                    if (mCurrentState == STATE_FEEDBACK) {
                        recordEngagement();
                        Intent feedbackIntent = new Intent(context, SendFeedbackActivity.class);
                        context.startActivity(feedbackIntent);
                        remove(context);
                    }
                }
            }
        });

        holder.leftAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the first question the negative button leads to the feedback prompt. On
                // either second step it is the decline, which records engagement and removes the
                // card.
                if (mCurrentState == STATE_INITIAL) {
                    mCurrentState = STATE_FEEDBACK;
                    initViews(context, holder);
                } else {
                    recordEngagement();
                    remove(context);
                }
            }
        });
    }

    private void remove(Context context) {
        Intent remove = new Intent("event_remove_gi");
        // The receiver matches on this value, so it must equal getType (RATE_US).
        remove.putExtra("grow_item_type", RATE_US);//must be same as getType
        LocalBroadcastManager.getInstance(context).sendBroadcast(remove);
    }

    /**
     * Both second steps share the same button labels; only the title differs between them.
     */
    private String getRightAction(Context context) {
        String action = context.getString(R.string.very_much);
        if (mCurrentState == STATE_RATE_APP || mCurrentState == STATE_FEEDBACK) {
            action = context.getString(R.string.sure);
        }
        return action;
    }

    private String getLeftAction(Context context) {
        String action = context.getString(R.string.could_be_better);
        if (mCurrentState == STATE_RATE_APP || mCurrentState == STATE_FEEDBACK) {
            action = context.getString(R.string.no_tnx);
        }
        return action;
    }

    private String getTitle(Context context) {
        String title = context.getString(R.string.enjoying, context.getString(R.string.app_name));
        if (mCurrentState == STATE_RATE_APP) {
            title = context.getString(R.string.mind_rate_us);
        } else if (mCurrentState == STATE_FEEDBACK) {
            title = context.getString(R.string.care_feedback);
        }
        return title;
    }

    /**
     * Expects the item layout root to be a ViewGroup holding title, left and right TextViews; the
     * casts fail otherwise.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewGroup root;
        public TextView title;
        public TextView leftAction;
        public TextView rightAction;

        public ViewHolder(View v) {
            super(v);
            root = (ViewGroup) v;
            title = (TextView) v.findViewById(R.id.title);
            leftAction = (TextView) v.findViewById(R.id.left);
            rightAction = (TextView) v.findViewById(R.id.right);
        }
    }

}
