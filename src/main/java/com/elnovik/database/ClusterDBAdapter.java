package com.elnovik.database;

import android.content.Context;

import com.elnovik.model.Clusters;
import com.elnovik.model.Images;
import com.elnovik.model.RelatedItems;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Stores fetched clusters with their articles and image names, one row per server cluster, and
 * keeps their read and read-later marks.
 */
public class ClusterDBAdapter {

    private static ClusterDBAdapter mInstance;

    private final RuntimeExceptionDao<Clusters, Integer> mClusterDao;
    private final RuntimeExceptionDao<RelatedItems, Integer> mRelatedItemDao;
    private final RuntimeExceptionDao<Images, Integer> mImagesDao;

    public static synchronized ClusterDBAdapter getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ClusterDBAdapter(context);
        }
        return mInstance;
    }

    private ClusterDBAdapter(Context context) {
        DatabaseHelper helper = DatabaseHelper.getHelper(context);
        mClusterDao = helper.getRuntimeExceptionDao(Clusters.class);
        mRelatedItemDao = helper.getRuntimeExceptionDao(RelatedItems.class);
        mImagesDao = helper.getRuntimeExceptionDao(Images.class);
    }

    /**
     * True when any topic the cluster is filed under is one of the blocked topic names.
     */
    public static boolean isClusterBlocked(Clusters cluster, Set<String> blockedTopicNames) {
        List<Clusters.FileUnder> topics = cluster.getFiledUnder();
        if (topics != null) {
            for (Clusters.FileUnder topic : topics) {
                if (blockedTopicNames.contains(topic.get_1())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stores the clusters under the topic they were fetched for. A cluster already stored keeps
     * its row (and local id), an article already stored in it keeps its row and its read mark.
     * The given objects get their local ids and each article its cluster.
     */
    public void storeClusters(final List<Clusters> clusters, final String topicName) {
        mClusterDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (Clusters cluster : clusters) {
                    storeCluster(cluster, topicName);
                }
                return null;
            }
        });
    }

    private void storeCluster(Clusters cluster, String topicName) throws SQLException {
        cluster.setSelectedTopicName(topicName);
        Clusters stored = mClusterDao.queryBuilder().where()
                .eq("clusterID", new SelectArg(cluster.getClusterID())).queryForFirst();
        if (stored != null) {
            cluster.setId(stored.getId());
            mClusterDao.update(cluster);
        } else {
            mClusterDao.create(cluster);
        }

        for (RelatedItems item : cluster.getRelatedItems()) {
            item.setClusters(cluster);
            QueryBuilder<RelatedItems, Integer> qb = mRelatedItemDao.queryBuilder();
            qb.where().eq("itemID", new SelectArg(item.getItemID()))
                    .and().eq("clusters_id", new SelectArg(cluster.getId()));
            RelatedItems storedItem = qb.queryForFirst();
            if (storedItem != null) {
                item.setId(storedItem.getId());
                item.setSourceRead(item.isSourceRead() || storedItem.isSourceRead());
                mRelatedItemDao.update(item);
                DeleteBuilder<Images, Integer> delete = mImagesDao.deleteBuilder();
                delete.where().eq("relatedItems_id", new SelectArg(item.getId()));
                delete.delete();
            } else {
                mRelatedItemDao.create(item);
            }
            if (item.moreImageNames != null) {
                for (String name : item.moreImageNames) {
                    mImagesDao.create(new Images(item, name));
                }
            }
        }
    }

    /**
     * Reloads a stored cluster from its row, including its stored articles.
     */
    public void refreshCluster(Clusters cluster) {
        mClusterDao.refresh(cluster);
    }

    /**
     * Marks the cluster with this server id as read.
     */
    public void updateCluster(long clusterId) {
        try {
            UpdateBuilder<Clusters, Integer> update = mClusterDao.updateBuilder();
            update.updateColumnValue("isClusterRead", new SelectArg(true));
            update.where().eq("clusterID", new SelectArg(clusterId));
            update.update();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Saves the cluster's read-later state.
     */
    public void updateCluster(Clusters cluster) {
        try {
            UpdateBuilder<Clusters, Integer> update = mClusterDao.updateBuilder();
            update.updateColumnValue("isReadLater", new SelectArg(cluster.isReadLater()));
            update.where().eq("clusterID", new SelectArg(cluster.getClusterID()));
            update.update();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The cluster with this local id, or null.
     */
    public Clusters getClustersWithId(int id) {
        return mClusterDao.queryForId(id);
    }
}
