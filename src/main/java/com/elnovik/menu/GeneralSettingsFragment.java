/*
 * Shows the general settings screen. It has two switches backed by boolean preferences, a reset of
 * source preferences, links to source and language management, tooltip popups on info icons, and a
 * form that mails a suggested source. Switch states are read from preferences before their
 * listeners are attached, and each listener writes the new state straight back. One PopupWindow is
 * shared by all tooltip icons. The lifecycle callbacks maintain isMailClientOpened so that
 * returning from the mail chooser clears the form only when the fragment was fully hidden in the
 * meantime.
 */
package com.elnovik.menu;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.elnovik.ManageLocaleActivity;
import com.elnovik.ManageSourceActivity;
import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.locale.LocaleManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.SharedPreference;

public class GeneralSettingsFragment extends Fragment {

    private TextView manageSources;
    private TextView changeLanguage;
    private Button buttonSend;

    private EditText edtSourceUrl;
    private EditText edtRssUrl;
    private EditText edtWhySource;
    private Button buttonReset;
    SwitchCompat toggleSwitchSkipToSite;
    SwitchCompat toggleSwitchExternalBrowswer;

    /**
     * A single popup is reused for every tooltip, and its content view is replaced each time one
     * is shown.
     */
    private PopupWindow popup;
    private Animation extra_zoom_in_animation;

    private final String MAIL_TO = "mailto:support@company.example";

    /**
     * False after onPause and true after onStop. onActivityResult reads it to decide whether to
     * clear the form.
     */
    private boolean isMailClientOpened;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflating with a null parent means the layout parameters on the layout's root are
        // ignored.
        View rootView = inflater.inflate(R.layout.fragment_tab_general, null);

        initViews(rootView);

        // Listeners are attached after initViews has set the switches from preferences, so those
        // initial setChecked calls write nothing and log no analytics.
        setToggleSwitchListeners();

        return rootView;
    }

    private void initViews(View rootView) {
        manageSources = (TextView) rootView.findViewById(R.id.manage_sources);
        changeLanguage = (TextView) rootView.findViewById(R.id.change_lang);
        toggleSwitchSkipToSite = (SwitchCompat) rootView.findViewById(R.id.toggleSwitchSkipToSite);
        toggleSwitchExternalBrowswer = (SwitchCompat) rootView.findViewById(R.id.toggleSwitchExternalBrowser);
        buttonReset = (Button) rootView.findViewById(R.id.buttonReset);
        buttonReset.setAllCaps(true);
        edtSourceUrl = (EditText) rootView.findViewById(R.id.edtSourceUrl);
        // The font asset path comes from a string resource. The typeface is applied to the RSS and
        // reason fields only, not the source field.
        Typeface externalFont = Typeface.createFromAsset(getResources().getAssets(), getResources().getString(R.string.font_open_sans_regular));
        edtRssUrl = (EditText) rootView.findViewById(R.id.edtRssUrl);
        edtRssUrl.setTypeface(externalFont);
        edtWhySource = (EditText) rootView.findViewById(R.id.edtWhySource);
        edtWhySource.setTypeface(externalFont);
        buttonSend = (Button) rootView.findViewById(R.id.buttonSend);
        buttonSend.setAllCaps(true);

        // A missing preference reads as false, so both switches start off on first run.
        if (SharedPreference.readBoolean("skipToSiteEnabled", false)) {
            toggleSwitchSkipToSite.setChecked(true);
        } else {
            toggleSwitchSkipToSite.setChecked(false);
        }
        if (SharedPreference.readBoolean("externalBrowserEnabled",
                false)) {
            toggleSwitchExternalBrowswer.setChecked(true);
        } else {
            toggleSwitchExternalBrowswer.setChecked(false);
        }

        popup = new PopupWindow(getActivity());
        extra_zoom_in_animation = AnimationUtils.loadAnimation(getActivity(), R.anim.extra_zoom_in_animation);

        ImageView ImgPopupSkipToSite = (ImageView) rootView.findViewById(R.id.ImgPopupSkipToSite);
        // Each icon stores its tooltip text as its tag, which the shared listener reads back when
        // showing the popup.
        ImgPopupSkipToSite.setTag(getActivity().getResources().getString(R.string.always_skip_to_site_info));
        ImgPopupSkipToSite.setOnClickListener(tooltipListener);
        ImageView ImgPopupExternalBrowser = (ImageView) rootView.findViewById(R.id.ImgPopupExternalBrowser);
        ImgPopupExternalBrowser.setTag(getActivity().getResources().getString(R.string.external_browser_info));
        ImgPopupExternalBrowser.setOnClickListener(tooltipListener);
        ImageView ImgPopupSourcePreferences = (ImageView) rootView.findViewById(R.id.ImgPopupSourcePreferences);
        ImgPopupSourcePreferences.setTag(getActivity().getResources().getString(R.string.reset_source_preferences_info));
        ImgPopupSourcePreferences.setOnClickListener(tooltipListener);
        ImageView ImgPopupSuggestSource = (ImageView) rootView.findViewById(R.id.ImgPopupSuggestSource);
        ImgPopupSuggestSource.setTag(getActivity().getResources().getString(R.string.suggest_source_tooltip));
        ImgPopupSuggestSource.setOnClickListener(tooltipListener);
        manageSources.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ManageSourceActivity.class));
            }
        });

        // The language entry is hidden only when no locales are available; a single locale still
        // shows it.
        if (LocaleManager.getInstance().getAvailableLocales().isEmpty()) {
            changeLanguage.setVisibility(View.GONE);
        } else {
            changeLanguage.setVisibility(View.VISIBLE);
        }
        changeLanguage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ManageLocaleActivity.class));
            }
        });

    }

    private final View.OnClickListener tooltipListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // If a tooltip is already showing, a tap on any icon only dismisses it. A second tap
            // is needed to open the tapped icon's tooltip.
            if (popup.isShowing()) {
                popup.dismiss();
            } else {
                showPopupWindow((ImageView) view, (String) view.getTag());
            }
        }
    };

    private void setToggleSwitchListeners() {

        toggleSwitchSkipToSite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreference.writeBoolean("skipToSiteEnabled", isChecked);
                // Only the skip-to-site switch is also recorded as an analytics user property.
                AnalyticsManager.setUserProperty("Skip to site enabled", isChecked);

            }
        });

        toggleSwitchExternalBrowswer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreference.writeBoolean("externalBrowserEnabled", isChecked);

            }
        });

        buttonReset.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears the saved per-source hit counts and confirms with a long toast.
                SharedPreference.clearHitSourceCount();
                Toast.makeText(getActivity(),
                        getActivity().getResources().getString(R.string.src_pref_cleared), Toast.LENGTH_LONG)
                        .show();
            }
        });

        buttonSend.setOnClickListener(sendButtonClickListener);
    }

    private View.OnClickListener sendButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String source = edtSourceUrl.getText().toString();
            String rssUrl = edtRssUrl.getText().toString();
            String whySource = edtWhySource.getText().toString();
            // The form is rejected only when all three fields are empty; any single filled field
            // is enough to send.
            if (source.equals("") && rssUrl.equals("") && whySource.equals("")) {
                Toast.makeText(getActivity(),
                        getActivity().getResources().getString(R.string.enterSourceEmpty), Toast.LENGTH_SHORT).show();
                return;
            }
            shareByMail(source, rssUrl, whySource);
        }
    };

    public void shareByMail(String source, String rssUrl, String whySource) {
        Resources mResources = getActivity().getResources();
        String title = mResources.getString(R.string.app_name);
        // The body has three labelled lines separated by blank lines. For example, when only the
        // RSS field is empty it reads "<suggest label>: site\n\n<rss label>: \n\n<why label>:
        // reason".
        String message = (mResources.getString(R.string.suggest_a_source) + ": " + source + "\n\n");
        message = (message + mResources.getString(R.string.rss_url) + ": " + rssUrl
                + "\n\n");
        message = (message + mResources.getString(R.string.why_this_source) + ": " + whySource);
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.setData(Uri.parse(MAIL_TO));
        // Request code SUGGEST_SOURCE_INTENT is not checked in onActivityResult; any result clears
        // the fields if isMailClientOpened is set.
        startActivityForResult(Intent.createChooser(intent, getActivity().getString(R.string.suggest_a_source)), Constants.SUGGEST_SOURCE_INTENT);
        AnalyticsManager.log("User will send mail for source");
        // Hides the soft keyboard for the activity window once the chooser has been launched.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    // Popup window for tooltip content
    protected void showPopupWindow(final ImageView icon, String tooltipText) {

        // These are the icon's window-relative coordinates. The popup is placed relative to them,
        // raised 62 pixels for the skip-to-site icon and 34 for the others.
        final int[] viewLocation = new int[2];
        icon.getLocationInWindow(viewLocation);
        Point imageViewPoint = new Point();
        if (icon.getId() == R.id.ImgPopupSkipToSite) {
            imageViewPoint.x = viewLocation[0];
            imageViewPoint.y = viewLocation[1] - 62;
        } else {
            imageViewPoint.x = viewLocation[0];
            imageViewPoint.y = viewLocation[1] - 34;

        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View mainView = inflater.inflate(R.layout.tooltip_layout, null);

        TextView txtTooltip = ((TextView) mainView.findViewById(R.id.txtTooltip));
        txtTooltip.setText(tooltipText);
        // Tapping the tooltip text itself also closes it.
        txtTooltip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (popup.isShowing()) {
                    popup.dismiss();
                }
            }
        });
        popup.setContentView(mainView);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        int OFFSET_X = 0;
        // isHebrewApp picks a large negative horizontal offset instead of the small positive one,
        // and both values are converted by getSizeInDp. The vertical offset adds a further
        // converted -80 on top of the icon adjustment above.
        if (ElnoVikApplication.isHebrewApp()) {
            OFFSET_X = CommonUtilities.getSizeInDp(getActivity(), -1000);

        } else {
            OFFSET_X = CommonUtilities.getSizeInDp(getActivity(), 5);

        }
        int OFFSET_Y = CommonUtilities.getSizeInDp(getActivity(), -80);
        popup.setBackgroundDrawable(new BitmapDrawable());
        // For example, an icon at window y 500 that is not the skip-to-site icon is placed at 466
        // plus the converted -80 offset.
        popup.showAtLocation(mainView, Gravity.TOP, imageViewPoint.x + OFFSET_X, imageViewPoint.y + OFFSET_Y);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This runs when the chooser or mail app returns. onPause set the flag false, and only a
        // following onStop set it true, so the fields are cleared only if this fragment was fully
        // hidden while away.
        if (isMailClientOpened) {
            edtRssUrl.setText("");
            edtSourceUrl.setText("");
            edtWhySource.setText("");
        }
    }

    @Override
    public void onPause() {
        // The flag is reset on every pause, so a pause with no following stop, such as a window
        // that only partly covers the screen, leaves the form intact.
        isMailClientOpened = false;
        super.onPause();
    }

    @Override
    public void onStop() {
        isMailClientOpened = true;
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // An open tooltip would stay attached to the window of the view going away.
        popup.dismiss();
        super.onDestroyView();
    }

}
