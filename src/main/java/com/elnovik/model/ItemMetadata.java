/*
 * Maps one row of read and read-later flags for an article, identified by cluster id, item id and
 * locale, with setters for the database adapter to fill.
 */
package com.elnovik.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Local read and read-later marks of one article, kept per feed locale (ItemMetaDataDbAdapter).
 */
@DatabaseTable
public class ItemMetadata {

    /**
     * The generated key is the only unique column, so nothing here stops two rows with the same
     * item; the locale column lets the same item carry separate marks per feed locale.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private long clusterID;
    @DatabaseField
    private long itemId;
    @DatabaseField
    private boolean read;
    @DatabaseField
    private boolean readLater;
    /**
     * Separates marks by feed locale, so reading an item in one locale leaves its row in another
     * locale unmarked.
     */
    @DatabaseField
    private String locale;

    /**
     * ORMLite creates rows read from the table through this constructor, then fills in the fields.
     */
    public ItemMetadata() {
    }

    public long getClusterID() {
        return clusterID;
    }

    public void setClusterID(long clusterID) {
        this.clusterID = clusterID;
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isReadLater() {
        return readLater;
    }

    public void setReadLater(boolean readLater) {
        this.readLater = readLater;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }
}
