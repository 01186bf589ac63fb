/*
 * Shows one topic name beside two checkboxes and writes the topic's type to TopicDBAdapter
 * whenever the checked pair changes. Both boxes share one listener, which keeps them exclusive and
 * keeps the last written type in mCurrentType, so the nested callbacks from a single tap store the
 * type only once.
 */
package com.elnovik.menu;

import android.content.Context;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.model.Topic;
import com.elnovik.utilities.CommonUtilities;

/**
 * Row with a topic's name and its Follow and Block switches. The stored type is 0 or 3 when the
 * topic is followed, 1 or 4 when it is blocked, -1 when unknown; a change is stored at once as
 * type 0 (follow), 1 (block) or -1 (neither).
 */
public class TopicRowView extends LinearLayout {

    private final String mTopicName;
    /**
     * Starts as the type passed in and afterwards holds only 0, 1 or -1, so a stored 3 or 4 is
     * replaced on the first change; for example, unchecking Follow on a type-3 row stores -1.
     */
    private int mCurrentType;
    private final CheckBox mFollow;
    private final CheckBox mBlock;

    public TopicRowView(Context context, String topicName, int topicType) {
        super(context);
        mTopicName = topicName;
        mCurrentType = topicType;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = CommonUtilities.getSizeInDp(context, 8);
        setPadding(padding, padding, padding, padding);

        TextView name = new TextView(context);
        name.setText(topicName);
        addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mFollow = new CheckBox(context);
        mFollow.setText(R.string.topic_follow);
        // The initial checks are set before the listeners are attached, so building a row writes
        // nothing to the database.
        mFollow.setChecked(topicType == 0 || topicType == 3);
        addView(mFollow);

        mBlock = new CheckBox(context);
        mBlock.setText(R.string.topic_block);
        mBlock.setChecked(topicType == 1 || topicType == 4);
        addView(mBlock);

        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Follow and block exclude each other.
                if (isChecked) {
                    (buttonView == mFollow ? mBlock : mFollow).setChecked(false);
                }
                // Exclusivity leaves at most one box checked, so this maps the pair straight to a
                // type: Follow gives 0, Block gives 1, neither gives -1.
                int type = mFollow.isChecked() ? 0 : mBlock.isChecked() ? 1 : -1;
                // Checking Follow while Block is checked (type 1) first unchecks Block, which
                // re-enters this listener and stores 0. Back in the outer call the type is 0 and
                // equals mCurrentType, so the same change is not written a second time.
                if (type != mCurrentType) {
                    mCurrentType = type;
                    Topic topic = new Topic();
                    topic.setTopicName(mTopicName);
                    topic.setTopicType(type);
                    TopicDBAdapter.getInstance(getContext()).updateOrInsert(topic);
                }
            }
        };
        // The same listener goes on both boxes, because it tells them apart by comparing
        // buttonView with mFollow.
        mFollow.setOnCheckedChangeListener(listener);
        mBlock.setOnCheckedChangeListener(listener);
    }

    public String getTopicName() {
        return mTopicName;
    }

    /**
     * Reports the row's current type, which can differ from the stored 3 or 4 only after the user
     * changes a box.
     */
    public int getCurrentType() {
        return mCurrentType;
    }
}
