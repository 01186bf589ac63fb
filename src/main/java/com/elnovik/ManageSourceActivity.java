package com.elnovik;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elnovik.database.SourceDBAdapter;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;

import java.util.List;

/**
 * Lists the sources stored in SourceDBAdapter with a check mark for each blocked one; tapping a
 * row blocks or unblocks that source right away.
 */
public class ManageSourceActivity extends AppCompatActivity {

    private SourceDBAdapter mSourceDBAdapter;
    private ListView mListView;
    private List<String> mSources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_source);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_manage_sources);

        mSourceDBAdapter = SourceDBAdapter.getInstance(this);
        // Read once: an unblocked source keeps its row until the screen is opened again.
        mSources = mSourceDBAdapter.getAllSourcesNames();

        mListView = (ListView) findViewById(R.id.sources_list);
        mListView.setEmptyView(findViewById(R.id.empty_view));
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, mSources));
        for (int i = 0; i < mSources.size(); i++) {
            mListView.setItemChecked(i, mSourceDBAdapter.getSourceByName(mSources.get(i)).isBlocked());
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String sourceName = mSources.get(position);
                // The list has already toggled the row, so its checked state is the new one.
                if (mListView.isItemChecked(position)) {
                    mSourceDBAdapter.addBlockedSource(sourceName);
                    AnalyticsManager.log("Source blocked", EventParameter.from("Source name", sourceName));
                } else {
                    mSourceDBAdapter.removeBlockedSource(sourceName);
                    AnalyticsManager.log("unblock_source",
                            EventParameter.from("Source name", sourceName),
                            EventParameter.from("Unblocked from", "manage sources"));
                }
            }
        });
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
