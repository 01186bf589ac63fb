package com.elnovik.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A topic the user follows or blocks: types 0 and 3 are followed ("My News"), 1 is blocked
 * (TopicDBAdapter).
 */
@DatabaseTable
public class Topic {

    @DatabaseField(generatedId = true)
    private int id;
    /**
     * DrawerSearchTopicView keys its row types by this name.
     */
    @DatabaseField
    private String topicName;
    /**
     * TopicRowView also writes -1 when neither switch is on, and reads 4 as blocked.
     */
    @DatabaseField
    private int topicType;

    public Topic() {
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public int getTopicType() {
        return topicType;
    }

    public void setTopicType(int topicType) {
        this.topicType = topicType;
    }
}
