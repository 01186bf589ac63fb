package com.elnovik.database;

import android.content.Context;

import com.elnovik.locale.LocaleManager;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.RelatedItems;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The read and read-later marks of articles, one row per article and feed locale. Every query
 * reads the marks of the current feed locale.
 */
public class ItemMetaDataDbAdapter {

    private static ItemMetaDataDbAdapter mInstance;

    private final RuntimeExceptionDao<ItemMetadata, Integer> mDao;
    private final RuntimeExceptionDao<RelatedItems, Integer> mRelatedItemDao;

    public static synchronized ItemMetaDataDbAdapter getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ItemMetaDataDbAdapter(context);
        }
        return mInstance;
    }

    private ItemMetaDataDbAdapter(Context context) {
        DatabaseHelper helper = DatabaseHelper.getHelper(context);
        mDao = helper.getRuntimeExceptionDao(ItemMetadata.class);
        mRelatedItemDao = helper.getRuntimeExceptionDao(RelatedItems.class);
    }

    private static String currentLang() {
        return LocaleManager.getInstance().getCurrentLocale().getLang();
    }

    /**
     * Per cluster id: {read, read later}, each true when any article of the cluster has the mark.
     */
    public HashMap<Long, boolean[]> getReadClusterMap() {
        HashMap<Long, boolean[]> map = new HashMap<>();
        for (ItemMetadata meta : query(null)) {
            boolean[] flags = map.get(meta.getClusterID());
            if (flags == null) {
                flags = new boolean[2];
                map.put(meta.getClusterID(), flags);
            }
            flags[0] |= meta.isRead();
            flags[1] |= meta.isReadLater();
        }
        return map;
    }

    public List<Long> getReadLaterItemsIds() {
        List<Long> ids = new ArrayList<>();
        for (ItemMetadata meta : query("readLater")) {
            ids.add(meta.getItemId());
        }
        return ids;
    }

    public List<Long> getReadItemsIds() {
        List<Long> ids = new ArrayList<>();
        for (ItemMetadata meta : query("read")) {
            ids.add(meta.getItemId());
        }
        return ids;
    }

    /**
     * The stored articles marked read later, latest stored first, one per article, each with its
     * cluster.
     */
    public List<RelatedItems> getReadLaterItems() {
        try {
            QueryBuilder<ItemMetadata, Integer> readLaterIds = mDao.queryBuilder().selectColumns("itemId");
            readLaterIds.where().eq("readLater", new SelectArg(true))
                    .and().eq("locale", new SelectArg(currentLang()));
            List<RelatedItems> rows = mRelatedItemDao.queryBuilder().orderBy("id", false)
                    .where().in("itemID", readLaterIds).query();

            List<RelatedItems> items = new ArrayList<>();
            Set<Long> seen = new HashSet<>();
            for (RelatedItems item : rows) {
                if (seen.add(item.getItemID())) {
                    items.add(item);
                }
            }
            return items;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Stores a mark of an article: its read-later state when readLater is true, otherwise its read
     * state. The other mark of an article already stored stays as it is.
     */
    public void addReadItem(ItemMetadata metadata, boolean readLater) {
        try {
            ItemMetadata stored = mDao.queryBuilder().where()
                    .eq("itemId", new SelectArg(metadata.getItemId()))
                    .and().eq("locale", new SelectArg(metadata.getLocale())).queryForFirst();
            if (stored == null) {
                mDao.create(metadata);
                return;
            }
            if (readLater) {
                stored.setReadLater(metadata.isReadLater());
            } else {
                stored.setRead(metadata.isRead());
            }
            if (stored.getClusterID() == 0) {
                stored.setClusterID(metadata.getClusterID());
            }
            mDao.update(stored);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The rows of the current locale, only those with the given mark column set when it is not
     * null.
     */
    private List<ItemMetadata> query(String markColumn) {
        try {
            QueryBuilder<ItemMetadata, Integer> qb = mDao.queryBuilder();
            if (markColumn == null) {
                qb.where().eq("locale", new SelectArg(currentLang()));
            } else {
                qb.where().eq("locale", new SelectArg(currentLang()))
                        .and().eq(markColumn, new SelectArg(true));
            }
            return qb.query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
