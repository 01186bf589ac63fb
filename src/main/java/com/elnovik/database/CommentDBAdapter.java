package com.elnovik.database;

import android.content.Context;
import android.support.v4.util.LongSparseArray;

import com.elnovik.model.CommentMetadata;
import com.j256.ormlite.dao.RuntimeExceptionDao;

/**
 * The user's local state of comments (votes, reports), by comment id.
 */
public class CommentDBAdapter {

    private static CommentDBAdapter mInstance;

    private final RuntimeExceptionDao<CommentMetadata, Long> mDao;

    public static synchronized CommentDBAdapter getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CommentDBAdapter(context);
        }
        return mInstance;
    }

    private CommentDBAdapter(Context context) {
        mDao = DatabaseHelper.getHelper(context).getRuntimeExceptionDao(CommentMetadata.class);
    }

    public LongSparseArray<CommentMetadata> getAll() {
        LongSparseArray<CommentMetadata> all = new LongSparseArray<>();
        for (CommentMetadata metadata : mDao.queryForAll()) {
            all.put(metadata.getCommentId(), metadata);
        }
        return all;
    }

    /**
     * Creates or replaces the row of the comment.
     */
    public void updateOrInsert(CommentMetadata metadata) {
        mDao.createOrUpdate(metadata);
    }
}
