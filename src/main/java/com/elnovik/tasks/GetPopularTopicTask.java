/*
 * Fetches topic data for the drawer search view: either the locale's popular sections list or, in
 * search mode, autocomplete results for a query. A progress bar given through setSearchProgress is
 * shown before the request and hidden when the task finishes or is cancelled. The raw response
 * string, which may be null, is handed to the view, and search results are also counted for
 * analytics.
 */
package com.elnovik.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.menu.DrawerSearchTopicView;
import com.elnovik.utilities.UrlEncoder;

import org.json.JSONArray;

@SuppressLint("HandlerLeak")
public class GetPopularTopicTask extends RetryNetworkTask<String, String, String> {

    private DrawerSearchTopicView mDrawerSearchTopicView;
    /**
     * Set in onCancelled and checked at the start of doInBackground, so a task cancelled before
     * its background step starts skips the request and returns null.
     */
    private boolean isTaskCanceled = false;
    private boolean bIsFromSearch;
    private ProgressBar searchProgress = null;
    private String searchString;

    public GetPopularTopicTask(Context mContext, DrawerSearchTopicView mDrawerSearchTopicView, boolean isFromSearch) {
        super(mContext);
        this.mDrawerSearchTopicView = mDrawerSearchTopicView;
        bIsFromSearch = isFromSearch;
        this.context = mContext;
    }

    public void setSearchProgress(ProgressBar progress) {
        searchProgress = progress;
    }

    @Override
    protected void onPreExecute() {
        if (searchProgress != null) {
            searchProgress.setVisibility(View.VISIBLE);
        }
        super.onPreExecute();

    }

    @Override
    protected String doInBackground(String... params) {
        String s;
        if (isTaskCanceled) {
            s = null;
        } else {
            SourceLocale src = LocaleManager.getInstance().getCurrentLocale();
            String webServiceUrl = src.getStaticContentHost() + src.configDir() + "/sections.json";
            // In search mode params[0] is the query; it is URL-encoded into the autocomplete path,
            // which replaces the sections URL built just above.
            if (bIsFromSearch) {
                searchString = params[0];
                webServiceUrl = src.getStaticContentHost() + "api4/" + src.getSubsystem() + "/autocomplete/" + UrlEncoder.encode(params[0]) + ".json";
            }
            s = execute(webServiceUrl);
        }
        return s;
    }

    @Override
    protected void onPostExecute(String result) {
        if (searchProgress != null) {
            searchProgress.setVisibility(View.GONE);
        }
        if (bIsFromSearch) {
            mDrawerSearchTopicView.setSearchResult(result);
            mDrawerSearchTopicView.showSearchData();
            // The result is parsed as a JSON array only to count its entries for the analytics
            // event; a parse failure is printed after the view has already been updated.
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    int numberResult = jsonArray.length();

                    AnalyticsManager.log("User searched for topics",
                            EventParameter.from("Number of search results", numberResult),
                            EventParameter.from("Search string", searchString)
                    );

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            mDrawerSearchTopicView.setPopularResult(result);
            mDrawerSearchTopicView.showPopularTopic();
        }
        super.onPostExecute(result);

    }

    @Override
    protected void onCancelled() {
        if (searchProgress != null) {
            searchProgress.setVisibility(View.GONE);
        }
        isTaskCanceled = true;
        super.onCancelled();
    }
}
