package com.elnovik.menu;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.elnovik.R;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.model.Topic;
import com.elnovik.tasks.GetPopularTopicTask;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashMap;
import java.util.Map;

/**
 * Topic drawer: a search box over a list of topic rows. The list shows the popular topics
 * (sections.json) or, while there is a query, the autocomplete results; both are JSON arrays of
 * topic names. Tapping a row picks its topic; its switches follow or block it.
 */
public class DrawerSearchTopicView extends LinearLayout {

    public interface OnTopicSelectedListener {
        void onTopicSelected(String topicName);
    }

    private final ProgressBar mSearchProgress;
    private final LinearLayout mTopicsList;
    private String mPopularResult;
    private String mSearchResult;
    /**
     * The JSON currently on screen, popular or search, so refreshTopics redraws whichever one is
     * shown.
     */
    private String mShownResult;
    /**
     * Only the search task is kept, so that a newer query can cancel it. The popular load is not
     * tracked.
     */
    private GetPopularTopicTask mSearchTask;
    private OnTopicSelectedListener mListener;

    public DrawerSearchTopicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        EditText search = new EditText(context);
        search.setHint(R.string.search_topics_hint);
        search.setSingleLine();
        addView(search, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        mSearchProgress = new ProgressBar(context);
        mSearchProgress.setVisibility(GONE);
        addView(mSearchProgress, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        ScrollView scroll = new ScrollView(context);
        mTopicsList = new LinearLayout(context);
        mTopicsList.setOrientation(VERTICAL);
        scroll.addView(mTopicsList);
        addView(scroll, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, clearing included. Trimming makes a whitespace-only query
                // count as empty.
                searchTopics(s.toString().trim());
            }
        });
    }

    public void setOnTopicSelectedListener(OnTopicSelectedListener listener) {
        mListener = listener;
    }

    /**
     * Loads the popular topics into the list.
     */
    public void loadPopularTopics() {
        // Uses the thread pool, so the load runs beside other AsyncTasks instead of queueing
        // behind them on the serial executor.
        new GetPopularTopicTask(getContext(), this, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each query replaces the previous search; an empty query shows the popular topics again.
     */
    private void searchTopics(String query) {
        if (mSearchTask != null) {
            // Cancelled before the empty check, so clearing the box also stops a search still
            // running.
            mSearchTask.cancel(true);
        }
        if (TextUtils.isEmpty(query)) {
            // Shows the last stored popular result. If it has not arrived yet, the list stays
            // empty.
            showPopularTopic();
            return;
        }
        mSearchTask = new GetPopularTopicTask(getContext(), this, true);
        // Only searches show the progress bar.
        mSearchTask.setSearchProgress(mSearchProgress);
        mSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
    }

    public void setPopularResult(String result) {
        mPopularResult = result;
    }

    public void showPopularTopic() {
        showTopics(mPopularResult);
    }

    public void setSearchResult(String result) {
        mSearchResult = result;
    }

    public void showSearchData() {
        showTopics(mSearchResult);
    }

    /**
     * Shows the rows of the list again with the types stored now (topics followed or blocked elsewhere).
     */
    public void refreshTopics() {
        showTopics(mShownResult);
    }

    /**
     * Fills the list with one row per topic name of the JSON array, with the stored types.
     */
    private void showTopics(String json) {
        // Recorded before the empty check, so a refresh of an empty result keeps the list empty.
        mShownResult = json;
        mTopicsList.removeAllViews();
        if (TextUtils.isEmpty(json)) {
            return;
        }
        // Types are read from the database once per redraw and looked up by name. With duplicate
        // names, the last row read wins.
        Map<String, Integer> types = new HashMap<>();
        for (Topic topic : TopicDBAdapter.getInstance(getContext()).getAllTopics()) {
            types.put(topic.getTopicName(), topic.getTopicType());
        }
        try {
            JSONArray names = new JSONArray(json);
            for (int i = 0; i < names.length(); i++) {
                String name = names.getString(i);
                // -1 marks a topic that is not stored, so both switches start off.
                final TopicRowView row = new TopicRowView(getContext(), name, types.containsKey(name) ? types.get(name) : -1);
                row.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // setOnTopicSelectedListener must have been called before any row is
                        // tapped.
                        mListener.onTopicSelected(row.getTopicName());
                    }
                });
                mTopicsList.addView(row);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
