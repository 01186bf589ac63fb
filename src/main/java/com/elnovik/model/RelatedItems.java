/*
 * Holds one related item of a cluster as an ORMLite row: title, link, date, thumbnail, source,
 * read flags, duration and preview text. It keeps a foreign Clusters reference and a foreign
 * collection of Images rows. Image names come either from moreImageNames, set directly, or from
 * the stored Images collection. getPhoto builds a Photo lazily from the largest image that
 * LargestImageFromCluster finds for this item, and caches it until updatePhoto runs again.
 */
package com.elnovik.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.elnovik.utilities.LargestImageFromCluster;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable
public class RelatedItems implements Serializable{

	private static final long serialVersionUID = 1L;
	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	public long itemID;
	/**
	 * foreignAutoRefresh makes ORMLite load the whole Clusters row when this row is read, not just
	 * its id.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	public Clusters clusters;
	/**
	 * Has no DatabaseField, so it lives only in memory. The same holds for moreImageNames,
	 * isBlocked and photo.
	 */
	private int clusterID;
	@DatabaseField
	public String title;
	@DatabaseField
	public String uri;
	@DatabaseField
	public long publicationDate;
	@DatabaseField
	public String thumbnailUrl;
	@DatabaseField
	public String associatedSource;
	@DatabaseField
	public boolean isSourceRead;
	@DatabaseField
	public int durationSeconds;
	@DatabaseField
	public String previewText;
	@DatabaseField
	private boolean isReadLater ;
	/**
	 * Stays null until ORMLite fills it when reading the row; its Images children are found
	 * through their foreign link to this row.
	 */
	@ForeignCollectionField
	public ForeignCollection<Images> moreImages;
	public List<String> moreImageNames;
	public boolean isBlocked;

    public int getClusterID() {
		return clusterID;
	}

	public void setClusterID(int clusterID) {
		this.clusterID = clusterID;
	}

	public long getItemID() {
        return itemID;
    }

    public String getTitle() {
        return title;
    }

    public String getUri() {
        return uri;
    }

    public long getPublicationDate() {
        return publicationDate;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getAssociatedSource() {
        return associatedSource;
    }

    public String getPreviewText() {
        return previewText;
    }

	/**
	 * Names set directly take precedence. Otherwise a new list is built on every call from the
	 * Images collection, in its iteration order. An empty collection gives an empty list, and null
	 * comes back only when neither source exists.
	 */
	public List<String> getMoreImageNames() {
		if (moreImageNames != null)
			return moreImageNames;

		if (moreImages == null)
			return null;
		List<String> imageNames = new ArrayList<String>();
		for (Images item : moreImages)
		{
			imageNames.add(item.getImage());
		}
		return imageNames;
	}

	public int getDurationSeconds() {
		return durationSeconds;
	}

	public void setClusters(Clusters clusters) {
		this.clusters = clusters;
	}

	public Clusters getClusters() {
		return clusters;
	}

	public boolean isSourceRead() {
		return isSourceRead;
	}

	public void setSourceRead(boolean isSourceRead) {
		this.isSourceRead = isSourceRead;
	}

	public int getId() {
		return id;
	}

	/**
	 * Any positive duration counts as video; 0 or a negative value does not.
	 */
	public boolean isVideo() {
		return getDurationSeconds() > 0;
	}

	public void setId(int id) {
		this.id = id;
	}

	private Photo photo;
	/**
	 * The Photo is built only on the first call. Later image changes show up only after
	 * updatePhoto is called.
	 */
	public Photo getPhoto() {
		if (photo == null)
			updatePhoto();
		return photo;

	}
	/**
	 * Depends on getLargestImageFromItem returning non-null details, or getImageUrl throws. The
	 * item's duration is passed to setType together with the chosen image's width and height.
	 */
	public void updatePhoto() {
		LargestImageFromCluster largestImageFromCluster = new LargestImageFromCluster();
		LargestImageFromCluster.ImageDetails imageDetails= largestImageFromCluster.getLargestImageFromItem(this);
		String imageUri = imageDetails.getImageUrl();
		photo = new Photo(imageUri);
		photo.setType(getDurationSeconds(), imageDetails.getWidth(), imageDetails.getHeight());
	}


	public boolean isReadLater() {
		return isReadLater;
	}

	public void setReadLater(boolean isReadLater) {
		this.isReadLater = isReadLater;
	}


}
