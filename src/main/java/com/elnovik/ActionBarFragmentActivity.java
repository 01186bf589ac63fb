package com.elnovik;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.customtabs.CustomTabActivityHelper;

/**
 * Base activity with a toolbar action bar, the font-size menu and popup, and a connection to the
 * Custom Tabs service used to open articles.
 */
public class ActionBarFragmentActivity extends AppCompatActivity {

    public CustomTabActivityHelper mCustomTabActivityHelper;
    private Animation extra_zoom_in_animation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCustomTabActivityHelper = new CustomTabActivityHelper();
        extra_zoom_in_animation = AnimationUtils.loadAnimation(this, R.anim.extra_zoom_in_animation);
    }

    /**
     * A layout holding a toolbar with the id toolbar gets it as its action bar.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mCustomTabActivityHelper.bindCustomTabsService(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mCustomTabActivityHelper.unbindCustomTabsService(this);
    }

    /**
     * Action bar with the up button and the given title.
     */
    public void setUpActionBarCoverge(String title) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_font_size, menu);
        return true;
    }

    /**
     * Up acts as back. actionFontSize is left to the subclass or to the page fragment.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Wires the plus and minus buttons of a font_popup_layout to changeFont.
     */
    public void setFontOnClickListeners(View popup) {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(extra_zoom_in_animation);
                changeFont(v.getId() == R.id.imgFontPlus);
            }
        };
        popup.findViewById(R.id.imgFontPlus).setOnClickListener(listener);
        popup.findViewById(R.id.imgFontMinus).setOnClickListener(listener);
    }

    /**
     * Steps the article font size up or down, within -3..3, and tells the screens through the
     * event_font broadcast.
     */
    public void changeFont(boolean incr) {
        int fontIncrement = SharedPreference.readInteger("font_size_item", 0);
        if (!incr && fontIncrement < -2 || incr && fontIncrement > 2)
            return;
        fontIncrement += incr ? 1 : -1;
        SharedPreference.writeInteger("font_size_item", fontIncrement);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("event_font"));
    }
}
