package com.elnovik.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One stored image name (name_W_H.ext or an absolute URL) of an article, the rows behind
 * RelatedItems.moreImages.
 */
@DatabaseTable
public class Images {

    @DatabaseField(generatedId = true)
    private int id;
    /**
     * As an ORMLite foreign field, the row stores only the RelatedItems id. A row read back holds
     * an object with just that id set.
     */
    @DatabaseField(foreign = true)
    private RelatedItems relatedItems;
    @DatabaseField
    private String image;

    /**
     * For ORMLite, which builds rows read from the database through it.
     */
    public Images() {
    }

    public Images(RelatedItems relatedItems, String image) {
        this.relatedItems = relatedItems;
        this.image = image;
    }

    public String getImage() {
        return image;
    }
}
