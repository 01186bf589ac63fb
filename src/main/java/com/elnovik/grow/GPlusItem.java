/*
 * A feed card asking the user to +1 the app, shown only after the rate-us card was engaged and
 * when both cards' last impressions are more than seven days old, this card has never been
 * engaged, and at least five sessions have passed. Clicking +1 records engagement and starts the
 * +1 activity; it and the close icon both remove the card through a local "event_remove_gi"
 * broadcast that carries the G_PLUS type.
 */
package com.elnovik.grow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.plus.PlusOneButton;
import com.elnovik.R;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.SharedPreference;

import java.util.concurrent.TimeUnit;

public class GPlusItem extends GrowItem {

    public static final int PLUS_ONE_REQUEST_CODE = 5;

    @Override
    public String getKey() {
        return "grow_gplus";
    }

    @Override
    public int getViewType(int listMode) {
        // View type is GPLUS when listMode is 0 and GPLUS_COLLAPSED for any other mode.
        return listMode == 0 ? Constants.ViewTypes.GPLUS : Constants.ViewTypes.GPLUS_COLLAPSED;
    }

    private String getURL(Context context) {
        return String.format("https://market.android.com/details?id=%1$s", context.getPackageName());
    }

    @Override
    public boolean canBeShown() {
        // A missing impression time reads as 0, so a card never shown passes the day check.
        long gPlusLastImpressionTime = SharedPreference.readLong(impKey(), 0);
        boolean gPlusEngaged = SharedPreference.readBoolean(engKey(), false);
        long currentTime = System.currentTimeMillis();
        // whole days since the last impression
        double gPlusImpressionInterval = (currentTime - gPlusLastImpressionTime) / DateUtils.DAY_IN_MILLIS;

        RateUsItem rateUsItem = new RateUsItem();
        boolean rateUsEngaged = SharedPreference.readBoolean(rateUsItem.engKey(), false);
        double rateUsLastImpressionTime = SharedPreference.readLong(rateUsItem.impKey(), 0);
        // This division is in floating point, so for rate-us 7.1 days already passes "> 7".
        double sinceImpression = (currentTime - rateUsLastImpressionTime) / ((double) TimeUnit.DAYS.toMillis(1));

        return rateUsEngaged && sinceImpression > 7 && gPlusImpressionInterval > 7 && !gPlusEngaged && GrowManager.getSessionCount() >= 5;
    }

    @Override
    public int getType() {
        return G_PLUS;
    }

    @Override
    public void init(Context context) {

    }

    @Override
    protected void logAnalyticEvent() {
        AnalyticsManager.log("Google plus item engaged");
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup root;
        public PlusOneButton plusOne;
        public View closeIcon;

        public ViewHolder(View v) {
            super(v);
            root = (ViewGroup) v;
            plusOne = (PlusOneButton) v.findViewById(R.id.plus_one_button);
            closeIcon = v.findViewById(R.id.close);
        }
    }

    @Override
    public void onBindViewHolder(final Context context, RecyclerView.ViewHolder holder, int position) {
        final ViewHolder vh = (ViewHolder) holder;
        vh.closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remove(context);
            }
        });
        // Passes the raw size constant 3 to the button.
        vh.plusOne.setSize(3);
        vh.plusOne.initialize(getURL(context), new PlusOneButton.OnPlusOneClickListener() {
            @Override
            public void onPlusOneClick(Intent intent) {
                // Engagement is stored before the activity starts, so this card's canBeShown is
                // false from then on.
                recordEngagement();
                ((Activity) context).startActivityForResult(intent, PLUS_ONE_REQUEST_CODE);
                // Whoever receives the broadcast takes the card out; the result comes back to the
                // activity under PLUS_ONE_REQUEST_CODE.
                remove(context);
            }
        });
        init(context);
    }

    private void remove(Context context) {
        Intent removalIntent = new Intent("event_remove_gi");
        removalIntent.putExtra("grow_item_type", G_PLUS);
        LocalBroadcastManager.getInstance(context).sendBroadcast(removalIntent);
    }
}
