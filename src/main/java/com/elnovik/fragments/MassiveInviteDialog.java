/*
 * Presents the invite challenge from MassiveInviteManager's config and status, first fetching both
 * through a task when either is missing. With no pending invites, it shows the challenge terms,
 * the join-by date and a not-interested option. Once invites are pending, it shows their count and
 * a countdown to the completion deadline, redrawn by updateChronometer on each chronometer tick.
 * updateUI chooses between the two states and runs from onCreateDialog, onResume and after a
 * successful fetch. The dismissed flag records how the user left, and it is logged to analytics
 * from dismiss and from the back key.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.grow.GrowItem;
import com.elnovik.grow.massiveinvite.MassiveInviteManager;
import com.elnovik.grow.massiveinvite.MassiveInvitePromoter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.tasks.EmptyTaskListener;
import com.elnovik.tasks.GetMassiveInviteStatusTask;
import com.elnovik.utilities.SharedPreference;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class MassiveInviteDialog extends DialogFragment implements EmptyTaskListener {
    /**
     * Both values come from MassiveInviteManager; if either is null, updateUI fetches them instead
     * of drawing.
     */
    MassiveInviteManager.Config config;
    MassiveInviteManager.Status status;

    private TextView title;
    private TextView desc;
    private TextView action;
    private TextView remember;
    private View close;
    private TextView endDate;
    private TextView notInterested;
    private Chronometer chronometer;
    /**
     * The fetch in flight, which is cancelled in onDestroy or when updateUI starts another.
     */
    GetMassiveInviteStatusTask task;
    public static final String TAG = MassiveInviteDialog.class.getCanonicalName();
    /**
     * Set true by close and not interested, set false by the invite action, and sent as the
     * Dismissed analytics value.
     */
    private boolean dismissed;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        final View v = inflater.inflate(R.layout.dialog_massive_invite, null);

        status = MassiveInviteManager.getInstance(getContext()).getStatus();
        config = MassiveInviteManager.getInstance(getContext()).getConfig();

        title = (TextView) v.findViewById(R.id.title);
        desc = (TextView) v.findViewById(R.id.description);
        action = (TextView) v.findViewById(R.id.action);
        remember = (TextView) v.findViewById(R.id.remember);
        endDate = (TextView) v.findViewById(R.id.end_date);
        notInterested = (TextView) v.findViewById(R.id.not_interested);
        chronometer = (Chronometer) v.findViewById(R.id.chronometer);

        close = v.findViewById(R.id.close);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissed = true;
                dismiss();
            }
        });

        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MassiveInviteManager.getInstance(getActivity()).sendInvite(getActivity());
                // The invite action clears the flag and does not dismiss the dialog itself.
                dismissed = false;
                recordPromoterEngagement();
            }
        });

        // On first creation this may only start a fetch; onResume calls updateUI again once the
        // dialog is showing.
        updateUI();

        builder.setView(v);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the key release is logged, so one back press gives one event; returning
                // false keeps the back key's normal handling.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    AnalyticsManager.log("Invite challenge popup shown",
                            new EventParameter[]{EventParameter.from("Dismissed", dismissed)});
                }
                return false;
            }
        });
        return builder.create();
    }

    private void recordPromoterEngagement() {
        MassiveInvitePromoter promoter = new MassiveInvitePromoter();
        promoter.recordEngagement();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on each resume, which in the post-invite state also restarts the chronometer
        // stopped in onPause.
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops tick callbacks while the dialog is not in the foreground.
        chronometer.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (task != null) {
            task.cancel(true);
        }
    }

    private void updateUI() {
        if (config == null || status == null) {
            // The task is kept so onDestroy can cancel it; an earlier one (onCreateDialog's,
            // when onResume asks again) is cancelled first. The UI stays as inflated until
            // onSuccess.
            if (task != null) {
                task.cancel(true);
            }
            task = MassiveInviteManager.getInstance(getContext()).fetchConfigAndStatus(this);
            return;
        }

        // Any pending invite selects the post-invite state; for example, 3 pending invites shows
        // the post-invite title with 3, while 0 shows the challenge terms.
        boolean isPostInvite = status.numPendingInvites > 0;
        if (isPostInvite) {
            updatePostInvite();
        } else {
            updateBeforeInvite();
        }

    }

    private void updateBeforeInvite() {
        title.setText(getString(R.string.massive_dialog_title, getString(R.string.app_name)));
        // The description takes the required installs, the app name and the days given to
        // complete, in that order.
        desc.setText(getString(R.string.massive_dialog_description, config.requiredInstalls, getString(R.string.app_name), config.daysGivenToComplete));
        remember.setVisibility(View.GONE);
        endDate.setVisibility(View.VISIBLE);

        DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT, LocaleManager.getInstance().getAppLocale());
        Date date = Calendar.getInstance().getTime();
        // The Date from Calendar only serves as a holder: its time is replaced by the
        // allowedToJoinBy millisecond timestamp, which is then formatted as a short date in the
        // app locale.
        date.setTime(config.allowedToJoinBy);

        String dateString = formatter.format(date);
        endDate.setText(getString(R.string.massive_dialog_end_date, dateString));

        action.setBackgroundResource(R.drawable.round_rect_red);

        notInterested.setBackgroundResource(R.drawable.round_rect_red_stroke);
        notInterested.setVisibility(View.VISIBLE);
        notInterested.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordPromoterEngagement();
                // Saves the join-by time of the declined challenge under mi_not_interested before
                // the removal broadcast.
                SharedPreference.writeLong("mi_not_interested", config.allowedToJoinBy);
                // Ask for the massive invite grow item to be removed
                Intent intent = new Intent("event_remove_gi");
                intent.putExtra("grow_item_type", GrowItem.MASSIVE_INVITE_PROMOTER);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

                dismissed = true;
                dismiss();
            }
        });
    }

    private void updatePostInvite() {
        action.setBackgroundResource(R.drawable.round_rect_red_stroke);

        notInterested.setVisibility(View.GONE);
        remember.setVisibility(View.VISIBLE);

        title.setText(getString(R.string.massive_dialog_title_post_invite, status.numPendingInvites, getString(R.string.app_name)));
        desc.setText(getString(R.string.massive_dialog_description_post_invite, config.requiredInstalls));

        action.setBackgroundResource(R.drawable.round_rect_red_stroke);
        action.setText(R.string.invite_more_friends);
        action.setTextColor(getResources().getColor(R.color.red));

        // With no recorded entry date, the countdown is measured from now, and that value is
        // written into the status object this dialog holds.
        if (status.entryDate == 0) {
            status.entryDate = System.currentTimeMillis();
        }

        // The base holds the deadline in wall-clock milliseconds; for example, entryDate T with 7
        // days to complete gives T + 604,800,000.
        chronometer.setBase(status.entryDate + TimeUnit.DAYS.toMillis(config.daysGivenToComplete));
        // Each tick replaces the chronometer's own text with the remaining-time text built by
        // updateChronometer.
        chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer c) {
                updateChronometer(c);
            }
        });

        chronometer.start();
        chronometer.setVisibility(View.VISIBLE);
    }

    /**
     * Splits the time left until the base into days, hours, minutes and seconds by repeated
     * division and remainder. For example, 90,061,000 ms left gives 1 day, leaving 3,661,000,
     * which gives 1 hour, leaving 61,000, which gives 1 minute and 1 second. Each number is
     * followed by its unit string shrunk to 40% size.
     */
    public void updateChronometer(Chronometer c) {
        long elapsedMillis = c.getBase() - System.currentTimeMillis();
        long second = 1000;
        long minute = 60 * second;
        long hour = 60 * minute;
        long day = 24 * hour;

        long days = elapsedMillis / (day);
        elapsedMillis %= day;
        long hours = elapsedMillis / hour;
        elapsedMillis %= hour;
        long min = elapsedMillis / minute;
        long sec = (elapsedMillis % minute) / second;
        SpannableStringBuilder builder = new SpannableStringBuilder();
        float timeMarkScale = 0.4f;
        int position;        // days
        builder.append(String.format("%d", days));
        // position marks where the unit text starts, so the span shrinks only the unit and not the
        // number before it.
        position = builder.length();
        builder.append(getString(R.string.dayAgo, " "));
        builder.setSpan(new RelativeSizeSpan(timeMarkScale), position, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // hrs
        builder.append(String.format(" %d", hours));
        position = builder.length();
        builder.append(getString(R.string.hrAgo, " "));
        builder.setSpan(new RelativeSizeSpan(timeMarkScale), position, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // mins
        builder.append(String.format(" %d", min));
        position = builder.length();
        builder.append(getString(R.string.minAgo, " "));
        builder.setSpan(new RelativeSizeSpan(timeMarkScale), position, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // secs
        builder.append(String.format(" %d", sec));
        position = builder.length();
        builder.append(getString(R.string.secAgo, " "));
        builder.setSpan(new RelativeSizeSpan(timeMarkScale), position, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        chronometer.setText(builder);
    }

    @Override
    public void onSuccess() {
        // Re-reads both values after the fetch; if either is still null, updateUI starts another
        // fetch.
        status = MassiveInviteManager.getInstance(getContext()).getStatus();
        config = MassiveInviteManager.getInstance(getContext()).getConfig();

        updateUI();
    }

    /**
     * A failed fetch leaves the views as inflated and starts no retry.
     */
    @Override
    public void onError() {
    }

    /**
     * Logs each dismissal made through this method, with the current dismissed flag, for example
     * true after close or not interested.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        AnalyticsManager.log("Invite challenge popup shown",
                new EventParameter[]{EventParameter.from("Dismissed", dismissed)});
    }
}
