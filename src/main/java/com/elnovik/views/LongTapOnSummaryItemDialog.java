/*
 * Shows a dialog for one cluster that lists up to three topics it is filed under, each as a
 * TopicRowView, with a toggle that blocks or unblocks the source of the cluster's shown item and a
 * link to ManageSourceActivity. newInstance sets the cluster; onCreate turns its filed-under
 * entries into topic names, and onCreateView looks up each name's type in the topic database and
 * records the starting row types and source status. Source toggles are written to the database and
 * logged at once, while topic rows keep their state in their views. After dismissal, forwarded to
 * the listener from setOnDismissListener, the has methods compare current rows and source status
 * with the recorded ones.
 */
package com.elnovik.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.elnovik.ManageSourceActivity;
import com.elnovik.R;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.font.TextViewPlus;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.menu.TopicRowView;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Source;
import com.elnovik.model.Topic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LongTapOnSummaryItemDialog extends DialogFragment {


    /**
     * Set through newInstance or setCluster and held only in this field.
     */
    private Clusters mClusters;
    private LinearLayout mlinearLayoutTopics;
    private List<Topic> mTopicsList;
    private int initialSourceStatus;
    private Source mSource;
    /**
     * Row types as first shown, one slot per row in display order; slots without a row stay 0.
     */
    private int[] initialBlockedState;


    private DialogInterface.OnDismissListener onDismissListener;

    public static LongTapOnSummaryItemDialog newInstance(Clusters cluster) {
        LongTapOnSummaryItemDialog f = new LongTapOnSummaryItemDialog();
        f.setCluster(cluster);
        return f;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(onDismissListener != null){
            onDismissListener.onDismiss(dialog);
        }
    }

    private View.OnClickListener doneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps mClusters and the recorded starting state across activity
        // recreation.
        setRetainInstance(true);
        mTopicsList = new ArrayList<Topic>();
        // Without a cluster there is nothing to show, so the dialog closes at once.
        if (mClusters == null)
            dismiss();
        else {
            setupTopicList();
            initialBlockedState = new int[3];
        }
    }

    /**
     * Called when the dialog is starting.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);


        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnDismissListener(onDismissListener);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.long_tap_dialog_layout, container,
                false);
        if (mClusters != null) {
            final RelatedItems relatedItems = mClusters.getShowedItem();

            View doneButton = v.findViewById(R.id.btnDone);
            doneButton.setOnClickListener(doneListener);
            mlinearLayoutTopics = (LinearLayout) v
                    .findViewById(R.id.linearLayoutTopics);
            TopicDBAdapter mTopicDBAdapter = TopicDBAdapter.getInstance(getActivity());
            List<Topic> topicListFromDB = mTopicDBAdapter.getAllTopics();
            // Maps topic name to type; a name stored twice keeps the type of the later entry.
            HashMap<String, Integer> topicsMap = new HashMap<String, Integer>();

            for (int i = 0, mTopicListSizeFromDB = topicListFromDB.size(); i < mTopicListSizeFromDB; i++) {
                Topic mTopic = topicListFromDB.get(i);
                topicsMap.put(mTopic.getTopicName(), mTopic.getTopicType());
            }

            int counter = 0;
            // Walks the cluster's topics from the last back and stops after three rows; with five
            // topics rows are made for indices 4, 3 and 2, and initialBlockedState[0] holds the
            // type of topic 4.
            for (int i = mTopicsList.size() - 1; i >= 0; i--) {
                // topics not found in the database default to type -1
                int type = -1;

                if (topicsMap.containsKey(mTopicsList.get(i).getTopicName())) {
                    type = topicsMap.get(mTopicsList.get(i).getTopicName());
                }
                if (counter < 3) {
                    TopicRowView topicRowView = new TopicRowView(getActivity(), mTopicsList.get(i).getTopicName(), type);
                    // The id is the topic's index in mTopicsList, not its row position.
                    topicRowView.setId(i);
                    mlinearLayoutTopics.addView(topicRowView);
                    // counter equals the row's child position, so getTypes fills the matching slot
                    // of its own array.
                    initialBlockedState[counter] = type;
                } else {
                    break;
                }
                counter++;
            }
            final SourceDBAdapter mSourceDBAdapter = SourceDBAdapter.getInstance(getActivity());
            // mSource is loaded only here and in sourceChanged, so hasChangedSource and
            // hasBlockedSource need the view to have been created.
            mSource = mSourceDBAdapter
                    .getSourceByName(relatedItems.associatedSource);
            final ToggleButton blockSource = (ToggleButton) v.findViewById(R.id.block_source);
            blockSource.setChecked(mSource.isBlocked());
            initialSourceStatus = mSource.getStatus();
            // Each toggle updates the database and mSource at once; hasChangedSource later
            // compares mSource's status with initialSourceStatus.
            blockSource.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mSourceDBAdapter.addBlockedSource(relatedItems.associatedSource);
                        mSource.setStatus(Source.STATUS_BLOCKED);
                        AnalyticsManager.log("Source blocked", EventParameter.from("Source name", mSource.getName()));
                    } else {
                        mSourceDBAdapter.removeBlockedSource(relatedItems.associatedSource);
                        mSource.setStatus(Source.STATUS_DEFAULT);
                        AnalyticsManager.log("unblock_source",
                                EventParameter.from("Source name", mSource.getName()),
                                EventParameter.from("Unblocked from", "long-tap"));
                    }
                }
            });
            TextViewPlus source = (TextViewPlus) v
                    .findViewById(R.id.source_name);
            source.setText(relatedItems.associatedSource);
            TextViewPlus manage_sources = (TextViewPlus) v.findViewById(R.id.manage_sources);
            manage_sources.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().startActivity(new Intent(getActivity(), ManageSourceActivity.class));
                }
            });
        }
        return v;
    }

    private void setupTopicList() {
        // Only the first value of each filed-under entry is used, as the topic name; a null list
        // leaves mTopicsList empty, so no topic rows appear.
        List<Clusters.FileUnder> mfileUnder = mClusters.getFiledUnder();
        if (mfileUnder != null) {
            for (Clusters.FileUnder fileUnder : mfileUnder) {
                Topic topic = new Topic();
                String topicName = fileUnder.get_1();
                topic.setTopicName(topicName);
                mTopicsList.add(topic);
            }
        }
    }


    /**
     * Reads each row's current type by child position into three slots; positions without a
     * TopicRowView stay 0, like the unused slots of initialBlockedState.
     */
    private int[] getTypes() {
        int[] types = new int[3];
        for (int i = 0; i < mlinearLayoutTopics.getChildCount(); i++) {
            View child = mlinearLayoutTopics.getChildAt(i);
            if (child instanceof TopicRowView) {
                TopicRowView row = (TopicRowView)child;
                types[i] = row.getCurrentType();
            }
        }
        return types;
    }

    /**
     * Any slot differing from its starting type counts, so a row turned from -1 to 1 gives true.
     */
    public boolean hasChangedTopics() {
        int[] newState = getTypes();

        for (int i = 0; i < 3; i++) {
            if (initialBlockedState[i] != newState[i])
                return true;
        }
        return false;
    }

    public boolean hasChangedSource() {
        return mSource.getStatus() != initialSourceStatus;
    }

    /**
     * True when any row's current type is 1, whatever it was at the start.
     */
    public boolean hasBlockedTopics() {
        int[] newState = getTypes();
        for (int i = 0; i < 3; i++) {
            if (newState[i] == 1)
                return true;
        }
        return false;
    }

    public boolean hasBlockedSource() {
        return mSource.isBlocked();
    }

    /**
     * Reloads the source from the database and syncs the toggle; initialSourceStatus keeps the
     * value recorded in onCreateView. If the stored state differs from the toggle, setChecked
     * fires the listener above, which writes that state to the database and logs an analytics
     * event.
     */
    public void sourceChanged() {
        final RelatedItems relatedItems = mClusters.getShowedItem();
        SourceDBAdapter mSourceDBAdapter = SourceDBAdapter.getInstance(getActivity());
        mSource = mSourceDBAdapter.getSourceByName(relatedItems.associatedSource);
        ToggleButton blockSource = (ToggleButton) this.getView().findViewById(R.id.block_source);
        blockSource.setChecked(mSource.isBlocked());
    }

    public void setCluster(Clusters cluster) {
        mClusters = cluster;
    }

    /**
     * onCreateDialog also hands this listener to the Dialog, so it reaches the Dialog only if set
     * before then; onDismiss forwards to whatever listener is set when it runs.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public void onDestroyView() {
        // Clear the dismiss message so the retained dialog isn't dismissed along with its view
        if ((getDialog() != null) && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
