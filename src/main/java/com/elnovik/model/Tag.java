package com.elnovik.model;

import android.graphics.Color;

import com.elnovik.extras.ElnoVikApplication;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A tag of an article with its vote count: parsed from the "tags" of the comments JSON
 * ({"name", "count"}) and stored per item by TagsManager. Tags are equal when their names are.
 */
@DatabaseTable
public class Tag {

    /**
     * Chip colour of a tag name the settings give no colour for.
     */
    private static final int DEFAULT_COLOR = 0xFF9E9E9E;

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String name;
    /**
     * Public and set without a setter, so writers may change the count directly.
     */
    @DatabaseField
    public int count;
    @DatabaseField
    private long itemId;
    @DatabaseField
    private long clusterId;

    public Tag() {
    }

    public Tag(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    /**
     * ARGB colour of the tag's chip, from "tagColors" of the settings.
     */
    public int getColor() {
        // Looked up by exact name, and needs "tagColors" present in the settings.
        String color = ElnoVikApplication.getinstance().config.tagColors.get(name);
        // A colour string that parseColor does not know throws IllegalArgumentException.
        return color == null ? DEFAULT_COLOR : Color.parseColor(color);
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public long getClusterId() {
        return clusterId;
    }

    public void setClusterId(long clusterId) {
        this.clusterId = clusterId;
    }

    @Override
    public boolean equals(Object o) {
        // Only the name counts, not count, itemId or clusterId. Tags of different articles with
        // one name are equal, and a Set keeps one per name.
        if (this == o) return true;
        if (!(o instanceof Tag)) return false;
        Tag other = (Tag) o;
        return name == null ? other.name == null : name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }
}
