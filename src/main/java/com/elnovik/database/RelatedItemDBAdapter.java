package com.elnovik.database;

import android.content.Context;

import com.elnovik.model.RelatedItems;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;

/**
 * The stored articles (stored with their clusters by ClusterDBAdapter).
 */
public class RelatedItemDBAdapter {

    private static RelatedItemDBAdapter mInstance;

    private final RuntimeExceptionDao<RelatedItems, Integer> mDao;

    public static synchronized RelatedItemDBAdapter getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new RelatedItemDBAdapter(context);
        }
        return mInstance;
    }

    private RelatedItemDBAdapter(Context context) {
        mDao = DatabaseHelper.getHelper(context).getRuntimeExceptionDao(RelatedItems.class);
    }

    /**
     * Saves the article's row, its read and read-later flags included.
     */
    public void updateRelatedItem(RelatedItems item) {
        mDao.update(item);
    }

    /**
     * The most recently stored row of the article with this server id, with its cluster, or null.
     */
    public RelatedItems getRelatedItemsWithServerId(int itemID) {
        try {
            return mDao.queryBuilder().orderBy("id", false)
                    .where().eq("itemID", new SelectArg((long) itemID)).queryForFirst();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
