/*
 * Keeps the news sources the user blocked in the Source table, through an ORMLite
 * RuntimeExceptionDao taken once from DatabaseHelper by a single shared instance. Every lookup by
 * name goes through find, which binds the name to a where clause on the "name" column and returns
 * the first matching row or null. Blocking creates a row or updates the status of the existing
 * one, and unblocking deletes every row with the name. SQLExceptions from the built queries are
 * rethrown unchecked, like the DAO's own errors.
 */
package com.elnovik.database;

import android.content.Context;

import com.elnovik.model.Source;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The news sources the user blocked: a blocked source has a row, unblocking removes it.
 */
public class SourceDBAdapter {

    /**
     * Created by the first getInstance call, with the context passed then; later contexts are
     * ignored.
     */
    private static SourceDBAdapter mInstance;

    private final RuntimeExceptionDao<Source, Integer> mDao;

    /**
     * Synchronized so two threads cannot each build an instance and its DAO.
     */
    public static synchronized SourceDBAdapter getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SourceDBAdapter(context);
        }
        return mInstance;
    }

    private SourceDBAdapter(Context context) {
        mDao = DatabaseHelper.getHelper(context).getRuntimeExceptionDao(Source.class);
    }

    /**
     * Names of the stored, i.e. blocked, sources.
     */
    public List<String> getAllSourcesNames() {
        List<String> names = new ArrayList<>();
        // Reads every row of the table, so the list is empty when no row is stored.
        for (Source source : mDao.queryForAll()) {
            names.add(source.getName());
        }
        return names;
    }

    /**
     * The stored source with this name, or a not blocked one that is not stored.
     */
    public Source getSourceByName(String name) {
        Source source = find(name);
        // An unknown name gets a fresh Source with STATUS_DEFAULT that is not saved, so callers
        // never receive null.
        return source != null ? source : new Source(name, Source.STATUS_DEFAULT);
    }

    public void addBlockedSource(String name) {
        Source source = find(name);
        if (source == null) {
            mDao.create(new Source(name, Source.STATUS_BLOCKED));
        } else if (!source.isBlocked()) {
            source.setStatus(Source.STATUS_BLOCKED);
            mDao.update(source);
        }
    }

    public void removeBlockedSource(String name) {
        try {
            DeleteBuilder<Source, Integer> delete = mDao.deleteBuilder();
            // SelectArg binds the name as a parameter, so quotes in a source name cannot break the
            // SQL.
            delete.where().eq("name", new SelectArg(name));
            delete.delete();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private Source find(String name) {
        try {
            // If several rows share the name, only the first one returned is used.
            return mDao.queryBuilder().where().eq("name", new SelectArg(name)).queryForFirst();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
