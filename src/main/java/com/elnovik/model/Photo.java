package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elnovik.utilities.ImageViewAspectRatioUtil;

/**
 * The picture of an article or engagement: its URL, size and kind (the types of
 * ImageViewAspectRatioUtil: 1 no image, 2 small, 3 large, 4 video). The Glide model of
 * PhotoModelLoader, so photos are equal when their URLs are.
 */
public class Photo implements Parcelable {

    /**
     * Narrower images are small; a width of 0 (a thumbnail of unknown size) is small too.
     */
    private static final int MIN_LARGE_WIDTH = 300;

    private String url;
    /**
     * Stays 0, which is none of the four kinds, until setType runs.
     */
    private int type;
    private int width;
    private int height;

    public Photo(String url) {
        this.url = url;
    }

    /**
     * Any duration makes a video; otherwise the kind follows from the URL and the width (a
     * negative width, an image of unparsed size, counts as large).
     */
    public void setType(int durationSeconds, int width, int height) {
        // Width and height are kept for every kind, videos and missing images included.
        this.width = width;
        this.height = height;
        // Duration is checked first, so a video without a picture is still VIDEO.
        if (durationSeconds > 0) {
            type = ImageViewAspectRatioUtil.VIDEO;
        } else if (!hasImage()) {
            type = ImageViewAspectRatioUtil.NO_IMAGE;
        } else if (width >= 0 && width < MIN_LARGE_WIDTH) {
            type = ImageViewAspectRatioUtil.SMALL_IMAGE;
        } else {
            type = ImageViewAspectRatioUtil.LARGE_IMAGE;
        }
    }

    public int getType() {
        return type;
    }

    /**
     * The feed marks a missing picture with a null name or "None".
     */
    public boolean hasImage() {
        // The match ignores case, so "none" also means no picture.
        return url != null && !url.equalsIgnoreCase("None");
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Photo)) return false;
        Photo other = (Photo) o;
        // Only the URL counts. Two photos with one URL but different sizes or kinds are equal and
        // share a Glide cache key.
        return url == null ? other.url == null : url.equals(other.url);
    }

    @Override
    public int hashCode() {
        return url == null ? 0 : url.hashCode();
    }

    /**
     * Reads url, type, width and height in the order writeToParcel writes them. A field added to
     * one must be added to the other at the same place.
     */
    protected Photo(Parcel in) {
        url = in.readString();
        type = in.readInt();
        width = in.readInt();
        height = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeInt(type);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
}
