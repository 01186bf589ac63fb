/*
 * Searches articles for a query string in the current locale and reports either the parsed
 * SearchArticleModel or an error to a listener. The application-wide progress indicator is shown
 * in onPreExecute and dismissed in onPostExecute or onCancelled.
 */
package com.elnovik.tasks;

import android.content.Context;

import com.google.gson.Gson;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.model.SearchArticleModel;
import com.elnovik.utilities.UrlEncoder;

public class GetSearchedArticleTask extends RetryNetworkTask<String, Void, Void> {

    private Context mContext;
    private SearchArticleModel mResultModel;
    /**
     * Set by onCancelled and checked before the request, so a task cancelled before its background
     * step starts makes no request.
     */
    private boolean isCanceled = false;

    private GetSearchArticles mListener;

    public interface GetSearchArticles {
        void onReceiveResult(SearchArticleModel result);

        void onReceiveError();
    }

    public GetSearchedArticleTask(Context context, GetSearchArticles listener) {
        super(context);
        mContext = context;
        mListener = listener;
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        ElnoVikApplication.getinstance().showProgress(mContext, "loading.gif");
        super.onPreExecute();

    }

    @Override
    protected Void doInBackground(String... params) {

        if (!isCanceled) {
            SourceLocale srcLocale = LocaleManager.getInstance().getCurrentLocale();
            // params[0] is the query, URL-encoded into the api3 search path under the locale's
            // subsystem.
            String webService = srcLocale.getStaticContentHost() + "api3/" + srcLocale.getSubsystem() + "/search/" + UrlEncoder.encode(params[0]) + ".json";
            String response = this.execute(webService);
            try {
                mResultModel = new Gson().fromJson(response, SearchArticleModel.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        ElnoVikApplication.getinstance().dismissProgress();
        // mResultModel stays null when the task was cancelled early or parsing threw, and that
        // leads to onReceiveError. The listener is not null-checked, so one has to be supplied.
        if (mResultModel != null) {
            mListener.onReceiveResult(mResultModel);
        } else {
            mListener.onReceiveError();
        }
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        ElnoVikApplication.getinstance().dismissProgress();
        isCanceled = true;
        super.onCancelled();
    }
}
