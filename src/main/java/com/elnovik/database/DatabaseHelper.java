package com.elnovik.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.elnovik.model.Clusters;
import com.elnovik.model.CommentMetadata;
import com.elnovik.model.EngagementMetadata;
import com.elnovik.model.Images;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Source;
import com.elnovik.model.Tag;
import com.elnovik.model.Topic;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's one ORMLite database, holding the tables of every DB adapter. A new version drops
 * the tables and creates them again: everything stored is a cache or a local mark.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "elnovik.db";
    private static final int DATABASE_VERSION = 1;

    private static final Class<?>[] TABLES = {
            Clusters.class, RelatedItems.class, Images.class, ItemMetadata.class, Source.class,
            Topic.class, CommentMetadata.class, EngagementMetadata.class, Tag.class
    };

    private static DatabaseHelper mInstance;

    public static synchronized DatabaseHelper getHelper(Context context) {
        if (mInstance == null) {
            mInstance = new DatabaseHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.createTable(connectionSource, table);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        onCreate(database, connectionSource);
    }
}
