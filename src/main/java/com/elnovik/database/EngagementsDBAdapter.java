package com.elnovik.database;

import android.content.Context;

import com.elnovik.model.EngagementMetadata;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The seen and clicked state of the user's profile engagements.
 */
public class EngagementsDBAdapter {

    /**
     * Engagements older than this are pruned.
     */
    private static final long MAX_AGE_MILLIS = TimeUnit.DAYS.toMillis(30);

    private static EngagementsDBAdapter mInstance;

    private final RuntimeExceptionDao<EngagementMetadata, Integer> mDao;

    public static synchronized EngagementsDBAdapter getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new EngagementsDBAdapter(context);
        }
        return mInstance;
    }

    private EngagementsDBAdapter(Context context) {
        mDao = DatabaseHelper.getHelper(context).getRuntimeExceptionDao(EngagementMetadata.class);
    }

    public void clearOldEntries() {
        try {
            DeleteBuilder<EngagementMetadata, Integer> delete = mDao.deleteBuilder();
            delete.where().lt("time", new SelectArg(System.currentTimeMillis() - MAX_AGE_MILLIS));
            delete.delete();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public List<EngagementMetadata> getAll() {
        return mDao.queryForAll();
    }

    /**
     * Creates the row of a new entry, updates the row of a stored one.
     */
    public void updateOrInsert(EngagementMetadata metadata) {
        mDao.createOrUpdate(metadata);
    }
}
