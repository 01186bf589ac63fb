/*
 * Stores one news source as a uniquely named row whose status flags whether it is blocked.
 */
package com.elnovik.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A news source by name with its block status (SourceDBAdapter).
 */
@DatabaseTable
public class Source {

    public static final int STATUS_DEFAULT = 0;
    public static final int STATUS_BLOCKED = 1;

    @DatabaseField(generatedId = true)
    private int id;
    /**
     * Unique in the table, so a second insert with the same name is rejected by the database
     * instead of creating a duplicate.
     */
    @DatabaseField(unique = true)
    private String name;
    @DatabaseField
    private int status;

    public Source() {
    }

    public Source(String name, int status) {
        this.name = name;
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Only status 1 counts as blocked; 0 and any other value read as not blocked.
     */
    public boolean isBlocked() {
        return status == STATUS_BLOCKED;
    }
}
