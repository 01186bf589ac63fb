/*
 * Shows the user's ad-removal status and lets them start a trial or buy ad removal. onCreate shows
 * a spinner and binds the billing helper, which answers through onConnected or onError;
 * onConnected picks one of four states, and initUI turns that state into a layout inside the
 * container view. A tap on the remove-ads label starts a purchase through the helper, and the
 * outcome returns in onActivityResult, where it is logged to analytics and passed back to the
 * helper. The helper is unbound in onDestroy, and onBackPressed logs an extra event when the
 * trial-ended layout was shown.
 */
package com.elnovik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.utilities.AdsRemovalHelper;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsRemovalActivity extends AppCompatActivity implements AdsRemovalHelper.IABEventListener {

    /**
     * Screen states chosen in onConnected and compared in initUI; each one selects a single layout
     * to inflate.
     */
    private static int STATE_BEFORE_TRIAL = 0;
    private static int STATE_ON_TRIAL = 1;
    private static int STATE_AFTER_TRIAL = 2;
    private static int STATE_AD_REMOVAL_PURCHASED = 3;


    private Toolbar mToolbar;
    private TextView mTrial;
    private TextView mRemoveAds;
    private TextView mEmpty;
    private ContentLoadingProgressBar mProgress;
    private AdsRemovalHelper adsRemovalHelper;

    private LayoutInflater mInflater;

    private ViewGroup mContainer;

    /**
     * Set once the trial-ended layout is inflated, so that leaving the screen logs whether ads
     * were bought after it was seen.
     */
    private boolean seenTrialEnd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInflater = LayoutInflater.from(this);
        setContentView(R.layout.activity_ads_removal);
        // Called before getSupportActionBar so the toolbar is already installed as the action bar
        // the next lines configure.
        mToolbar = getToolbar();

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mEmpty = (TextView) findViewById(R.id.empty_view);
        mProgress = (ContentLoadingProgressBar) findViewById(R.id.progress);
        // The spinner stays until the helper calls onConnected or onError, and both of them hide
        // it.
        mProgress.show();

        adsRemovalHelper = new AdsRemovalHelper(this, this);
        // No state layout is built here; initUI runs only from onConnected once the helper calls
        // back.
        adsRemovalHelper.bindIAB();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with bindIAB in onCreate.
        adsRemovalHelper.unbindIAB();
    }

    /**
     * Empties the container before inflating, so a repeated onConnected does not stack layouts.
     * For every state except the purchased one, the remove-ads label gets the price appended and a
     * purchase click handler, unless the helper already reports the purchase.
     */
    private void initUI(int state) {
        mContainer = (ViewGroup) findViewById(R.id.container);

        if (mContainer != null) {
            mContainer.removeAllViews();
        }

        if (state == STATE_BEFORE_TRIAL) {
            initBeforeTrial();
        }

        if (state == STATE_ON_TRIAL) {
            initOnTrial();
        }

        if (state == STATE_AFTER_TRIAL) {
            initAfterTrial();
        }

        if (state == STATE_AD_REMOVAL_PURCHASED) {
            initAdRemovalPurchased();
        } else {
            mRemoveAds = (TextView) findViewById(R.id.remove_ads);
            if (!adsRemovalHelper.purchasedAdRemoval()) {
                // For example, a resource text of "Remove ads" and a price of "$1.99" give the
                // label "Remove ads $1.99".
                mRemoveAds.setText(getString(R.string.remove_ads).concat(" ").concat(adsRemovalHelper.getAdsRemovalPrice()));
                mRemoveAds.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adsRemovalHelper.purchaseAdRemoval(AdsRemovalActivity.this);
                    }
                });
            }
        }

    }

    private void initOnTrial() {
        mInflater.inflate(R.layout.ads_removal_on_trial, mContainer, true);
        mTrial = (TextView) findViewById(R.id.trial_button);
        if (adsRemovalHelper != null) {
            // The label shows the trial's end date as formatted by DateTimeUtil.
            mTrial.setText(getString(R.string.app_free_until, DateTimeUtil.getFormattedDate(adsRemovalHelper.getTrialEndDate())));
        }
    }

    private void initBeforeTrial() {
        mInflater.inflate(R.layout.ads_removal_before_trial, mContainer, true);
        mTrial = (TextView) findViewById(R.id.trial_button);
        mTrial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This handler only changes the label text; it does not rebuild the layout for the
                // new trial state.
                adsRemovalHelper.beginTrial();
                mTrial.setText(getString(R.string.please_wait));
            }
        });
    }

    private void initAdRemovalPurchased() {
        mInflater.inflate(R.layout.ads_removal_purchsed, mContainer, true);
    }

    private void initAfterTrial() {
        mInflater.inflate(R.layout.ads_removal_after_trial, mContainer, true);
        seenTrialEnd = true;

        View noTnx = findViewById(R.id.no_tnx);
        noTnx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back through onBackPressed means the trial-ended analytics event there
                // still fires.
                onBackPressed();
            }
        });

    }

    /**
     * Looks the toolbar up once and installs it as the support action bar. Later calls return the
     * cached view, or null if the layout has no toolbar.
     */
    protected Toolbar getToolbar() {
        if (mToolbar == null) {
            mToolbar = (Toolbar) findViewById(R.id.toolbar);
            if (mToolbar != null) {
                setSupportActionBar(mToolbar);
            }
        }
        return mToolbar;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results with request code 1001 are handled; the response code and the JSON purchase
        // data are read from the result intent's extras.
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

            // A missing RESPONSE_CODE extra reads as 0 and passes this check, so the outcome then
            // rests on the result code and on purchase data being present. Every other outcome is
            // logged as a dismissed dialog.
            if (resultCode == Activity.RESULT_OK && responseCode == 0 && purchaseData != null) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    if (sku.equals("ads_removal")) {
                    }
                    // Any purchase that parses is logged and reported to the helper, whatever its
                    // productId. A JSON parse failure skips both and only writes a log line.
                    fireIAPDialogEvent(true);
                    adsRemovalHelper.onAdRemovalPurchased();
                    LogUtils.LOGI(AdsRemovalHelper.TAG, "You have bought the " + sku + ". Excellent choice");
                } catch (JSONException e) {
                    LogUtils.LOGI(AdsRemovalHelper.TAG, "Failed to parse purchase data.");
                    e.printStackTrace();
                }
            } else {
                fireIAPDialogEvent(false);
            }
        }
    }

    /**
     * Records whether the dialog ended in a purchase, labelled "Purchased No-Ads" or "Dismissed",
     * together with whether the user is on trial right now.
     */
    private void fireIAPDialogEvent(boolean bought) {
        AnalyticsManager.log("IAP Dialog", EventParameter.from("in-trail", AdsRemovalHelper.onTrial()),
                EventParameter.from("result", bought, "Purchased No-Ads", "Dismissed"));
    }

    @Override
    public void onError(int error) {
        // When the helper fails, the empty view is shown in place of any state layout.
        mProgress.hide();
        mEmpty.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConnected() {
        mProgress.hide();
        mEmpty.setVisibility(View.GONE);
        // A purchase takes priority over trial status. With no purchase, an unstarted trial gives
        // the before-trial layout, and a started one gives the on-trial or after-trial layout
        // depending on whether the trial is still running.
        if(adsRemovalHelper.purchasedAdRemoval()) {
            initUI(STATE_AD_REMOVAL_PURCHASED);
        } else if(!adsRemovalHelper.startedTrial()) {
            initUI(STATE_BEFORE_TRIAL);
        } else {
            boolean onTrial = AdsRemovalHelper.onTrial();
            if(!onTrial) {
                initUI(STATE_AFTER_TRIAL);
            } else {
                initUI(STATE_ON_TRIAL);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(seenTrialEnd) {
            AnalyticsManager.log("Trial ended shown", EventParameter.from("Purchased no-ads", adsRemovalHelper.purchasedAdRemoval()));
        }
    }
}
