package com.elnovik;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.elnovik.fragments.WebViewFragment;
import com.elnovik.model.RelatedItems;

/**
 * In-app browser: a toolbar over a WebViewFragment that loads the "uri" extra. The extras "title"
 * and "associatedSource" name the page in the toolbar and go with it when it is shared, with the
 * article's id "bundle_rel_item_id" (0 when unknown).
 */
public class WebViewActivity extends AppCompatActivity {

    private static final String FRAGMENT_TAG = "webview_fragment";

    private WebViewFragment mWebViewFragment;
    /**
     * The fragment is retained and restores its own WebView state, so the url is loaded only once
     * per fresh start.
     */
    private boolean isUrlLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String title = getIntent().getStringExtra("title");
        String uri = getIntent().getStringExtra("uri");
        String associatedSource = getIntent().getStringExtra("associatedSource");

        if (!TextUtils.isEmpty(title)) {
            getSupportActionBar().setTitle(title);
        }
        getSupportActionBar().setSubtitle(associatedSource);

        if (savedInstanceState == null) {
            RelatedItems item = new RelatedItems();
            item.title = title;
            item.uri = uri;
            item.associatedSource = associatedSource;
            item.itemID = getIntent().getLongExtra("bundle_rel_item_id", 0);

            mWebViewFragment = WebViewFragment.getInstance(uri);
            mWebViewFragment.setItem(item);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, mWebViewFragment, FRAGMENT_TAG)
                    .commit();
        } else {
            mWebViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            isUrlLoaded = true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The fragment's WebView exists from here on; the fragment itself preloads only on wifi.
        if (!isUrlLoaded && mWebViewFragment != null) {
            mWebViewFragment.loadUrl();
            isUrlLoaded = true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
