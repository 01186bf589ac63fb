/*
 * Stores topics and their type in the Topic table through an ORMLite DAO, held by one shared
 * instance that is created lazily. Reads filter the topicType column with an IN over bound
 * arguments, and getBlockedTopicName uses this with TYPE_BLOCKED alone. updateOrInsert matches
 * rows on topicName, so each name keeps one row whose type is set by the latest call.
 * SQLExceptions are wrapped in RuntimeException.
 */
package com.elnovik.database;

import android.content.Context;

import com.elnovik.model.Topic;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The topics the user follows (types 0 and 3) or blocks (type 1).
 */
public class TopicDBAdapter {

    /**
     * The topicType value of a blocked topic.
     */
    private static final int TYPE_BLOCKED = 1;

    private static TopicDBAdapter mInstance;

    private final RuntimeExceptionDao<Topic, Integer> mDao;

    public static synchronized TopicDBAdapter getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new TopicDBAdapter(context);
        }
        return mInstance;
    }

    private TopicDBAdapter(Context context) {
        mDao = DatabaseHelper.getHelper(context).getRuntimeExceptionDao(Topic.class);
    }

    public List<String> getBlockedTopicName() {
        List<String> names = new ArrayList<>();
        // singletonList turns the query into topicType IN (1).
        for (Topic topic : getTopicsByTypeIn(Collections.singletonList(TYPE_BLOCKED))) {
            names.add(topic.getTopicName());
        }
        return names;
    }

    public List<Topic> getTopicsByTypeIn(List<Integer> types) {
        try {
            // Each type becomes its own bound argument, so [0, 3] gives topicType IN (?, ?) with 0
            // and 3 bound.
            List<SelectArg> args = new ArrayList<>();
            for (Integer type : types) {
                args.add(new SelectArg(type));
            }
            return mDao.queryBuilder().where().in("topicType", args).query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public List<Topic> getAllTopics() {
        // Every row, whatever its type.
        return mDao.queryForAll();
    }

    /**
     * Stores the topic's type: the row of the topic name is updated, or created.
     */
    public void updateOrInsert(Topic topic) {
        try {
            Topic stored = mDao.queryBuilder().where()
                    .eq("topicName", new SelectArg(topic.getTopicName())).queryForFirst();
            if (stored == null) {
                // No row has the name, so the passed object itself is inserted.
                mDao.create(topic);
            } else {
                // Only the type is copied onto the stored row; the other fields of the argument
                // are not written.
                stored.setTopicType(topic.getTopicType());
                mDao.update(stored);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
