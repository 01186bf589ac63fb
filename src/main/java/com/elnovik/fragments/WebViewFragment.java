/*
 * Hosts a WebView that shows one article URL, loads every link with a fixed Referer header and
 * drives back, forward, refresh and share buttons from the options menu. The options menu stores
 * its items in fields, and setImageAlpha enables or dims the arrows from the WebView's history
 * each time a page starts, finishes or reports progress. loadUrl swaps pages by clearing the view
 * and raising clearHistory; the chrome client clears the history once progress reaches 100. A
 * progress toast is rebuilt in onStart and dropped in onStop. On a first load the page opens by
 * itself only on Wi-Fi; otherwise the host has to call setUrl or setItem and then loadUrl.
 */
package com.elnovik.fragments;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.RelatedItems;
import com.elnovik.share.ShareLogic;
import com.elnovik.utilities.NetworkUtil;

import java.util.HashMap;
import java.util.Map;

public class WebViewFragment extends Fragment {

    private WebView mWebView;
    Map<String, String> extraHeaders;
    private RelatedItems item;
    private String url;
    private String title;
    private String source;
    private MenuItem previous;
    private MenuItem next;
    private MenuItem refresh;
    private MenuItem share;
    int enabledAlpha = 255;
    int disabledAlpha = 100;
    private boolean clearHistory;
    private Toast toast;
    private String progress;

    /**
     * Puts the URL in the arguments under "item_url"; the shown load paths read the url field,
     * which setUrl and setItem fill.
     */
    public static WebViewFragment getInstance(String url){
        WebViewFragment instance = new WebViewFragment();
        Bundle b = new Bundle();
        b.putString("item_url", url);
        instance.setArguments(b);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with url, item and toast, across configuration changes, so onCreate
        // does not run again while onCreateView does.
        setRetainInstance(true);
        extraHeaders = new HashMap<>();
        extraHeaders.put("Referer", "http://www.portal.example/");
        // Built here with whatever progress text exists at this moment; cancelToast nulls it in
        // onStop and onStart builds it again.
        toast = Toast.makeText(getActivity(), progress, Toast.LENGTH_SHORT);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_webview, container, false);
        mWebView = (WebView) v.findViewById(R.id.webView);
        setUpWebView();
        if(savedInstanceState!=null){
            // Restored history brings the page back without a network check; a fresh view loads
            // only when a URL is set and the device is on Wi-Fi.
            mWebView.restoreState(savedInstanceState);
        }
        else if(!TextUtils.isEmpty(url) && NetworkUtil.isUsingWifi(getActivity())){
            mWebView.loadUrl(url, extraHeaders);
        }
        return v;
    }

    private void setUpWebView() {
        mWebView.setWebChromeClient(new MyWebChromeClient());
        // true also removes the cached files on disk, unlike the false passed in clearWebView.
        mWebView.clearCache(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Reloads every link in this view with extraHeaders, because headers given to
                // loadUrl apply only to that one request; returning true marks the navigation as
                // handled here.
                view.loadUrl(url, extraHeaders);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Arrow state is refreshed on both page start and finish so it follows the new
                // history entry.
                setImageAlpha();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                setImageAlpha();
                super.onPageFinished(view, url);
            }
        });
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Progress is shown only while a toast exists (between onStart and onStop) and the
            // fragment is visible; for example, 42 shows as "42%".
            if(toast!=null && !isHidden()) {
                progress = String.valueOf(newProgress).concat("%");
                toast.setText(progress);
                toast.show();
            }
            setImageAlpha();
            if(newProgress==100){
                // History is cleared only once the new page has fully loaded, so about:blank and
                // the earlier article drop out of the list together. Until then setImageAlpha
                // keeps both arrows disabled.
                if(clearHistory){
                    mWebView.clearHistory();
                    clearHistory = false;
                }
            }
        }
    }

    @Override
    public void onDestroy() {

        long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
        Handler handler = new Handler();
        // Destruction waits for the zoom-control timeout plus one second, letting the built-in
        // zoom controls enabled in setUpWebView go away before the view is destroyed.
        handler.postDelayed(new Runnable() {
                 @Override
                 public void run() {
                     if(mWebView!=null) {
                         mWebView.destroy();
                         mWebView = null;
                     }
                 }
             },
                zoomControlsTimeout + 1000);

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop cancels and drops the progress toast; a new one shows the progress again.
        if (toast == null) {
            toast = Toast.makeText(getActivity(), progress, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        cancelToast();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the back/forward list that onCreateView restores when it gets a saved state.
        mWebView.saveState(outState);

    }

    /**
     * Dims the icon for 300 ms to show the press. Full alpha comes back on the main thread, which
     * alone may touch the icon.
     */
    private void showPressedState(final MenuItem item) {
        item.getIcon().setAlpha(disabledAlpha);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                item.getIcon().setAlpha(enabledAlpha);
            }
        }, 300);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setItem(RelatedItems item) {
        // A null item is ignored and the previous url, title and source stay.
        if(item!=null) {
            this.item = item;
            url = item.getUri();
            title = item.getTitle();
            source = item.getAssociatedSource();
        }
    }

    public RelatedItems getItem() {
        return item;
    }

    public void loadUrl() {
        if(mWebView!=null){
            // Reloads only when url differs from getLastLoadedUrl; the order is stop, blank the
            // view, raise clearHistory, then load with the Referer header.
            if(!(getLastLoadedUrl().equals(url))) {
                mWebView.stopLoading();
                clearWebView();
                clearHistory = true;
                mWebView.loadUrl(url, extraHeaders);
            }
        }
    }

    /**
     * Each arrow is enabled at full alpha only when that direction exists and no history clear is
     * pending; otherwise it is disabled at alpha 100. Items are null until onCreateOptionsMenu
     * runs and are then skipped.
     */
    public void setImageAlpha(){
        if(mWebView==null)
            return;
        if(previous!=null) {
            if (mWebView.canGoBack() && !clearHistory) {
                previous.setEnabled(true);
                previous.getIcon().setAlpha(enabledAlpha);
            } else {
                previous.setEnabled(false);
                previous.getIcon().setAlpha(disabledAlpha);
            }
        }
        if(next!=null) {
            if (mWebView.canGoForward() && !clearHistory) {
                next.setEnabled(true);
                next.getIcon().setAlpha(enabledAlpha);
            } else {
                next.setEnabled(false);
                next.getIcon().setAlpha(disabledAlpha);
            }
        }
    }

    private void cancelToast() {
        if(toast!=null){
            toast.cancel();
            toast = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_webview_activity, menu);
        // These fields are what setImageAlpha and showPressedState act on.
        previous = menu.findItem(R.id.actionPrevious);
        next = menu.findItem(R.id.actionNext);
        refresh = menu.findItem(R.id.actionRefresh);
        share = menu.findItem(R.id.actionShare);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        if(id == R.id.actionPrevious){
            if(mWebView.canGoBack()) {
                AnalyticsManager.log("Back button pressed in webview");
                mWebView.goBack();
            }
            // Back and forward are consumed even when there is no history to move through.
            result = true;
        }
        else if(id == R.id.actionNext){
            if(mWebView.canGoForward()){
                AnalyticsManager.log("Forward button pressed in webview");
                mWebView.goForward();
            }
            result = true;
        }
        else if(id == R.id.actionRefresh){
            showPressedState(refresh);
            mWebView.reload();
            result = true;
        }
        else if(id == R.id.actionShare){
            showPressedState(share);
            EventParameter fromScreen=EventParameter.from("Shared from","WebView");
            EventParameter type=EventParameter.from("Item type","Article");
            EventParameter network=EventParameter.from("Social Network","By Share List(Uncertain)");

            // Needs setItem to have received a non-null item, since getItem() is used for its ID.
            ShareLogic mShareLogic=new ShareLogic(getActivity(),url,title,getItem().getItemID());
            mShareLogic.share(fromScreen,type,network);
            result = true;
        }
        else{
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public void clearWebView() {
        if(mWebView!=null){
            // Below API 18 clearView blanks the view; from API 18 on, about:blank is loaded
            // instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mWebView.clearView();
            } else {
                mWebView.loadUrl("about:blank");
            }
            mWebView.clearHistory();
            mWebView.stopLoading();
            // false clears only the in-memory cache and keeps files on disk.
            mWebView.clearCache(false);
        }
    }

    private String getLastLoadedUrl() {
        String lastUrl = "";
        if(mWebView!=null) {
            if (mWebView.copyBackForwardList() != null) {
                WebBackForwardList mWebBackForwardList = mWebView.copyBackForwardList();
                if (mWebBackForwardList.getSize() > 0) {
                    // Reads the entry one before the current position, not the current one; "" is
                    // returned when there is no list, no entries or no URL there.
                    WebHistoryItem lastWebHistoryItem = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1);
                    if (lastWebHistoryItem != null && lastWebHistoryItem.getUrl() != null)
                        lastUrl = lastWebHistoryItem.getUrl();
                }
            }
        }
        return lastUrl;
    }
}
