/*
 * Parcelable payload of one UserEngagement: a flat set of fields that different engagement types
 * fill in. They cover vote and point counts, reply count, item and comment ids, headline, image
 * names, the first user involved, badge data, a subsystem name and a Photo. writeToParcel and the
 * Parcel constructor move all sixteen fields in one fixed order, with FirstUser and Photo nested
 * as Parcelables. Any new field must be added at the same position in both. getPhoto builds the
 * Photo lazily from the first image name when none was set or parcelled in.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elnovik.utilities.ImageLoader;

import java.util.List;

public class UserEngagementsDetails implements Parcelable {

    /**
     * Parcels its three strings in the order displayName, networkName, networkUserId.
     * networkUserId is package-private, so other packages read it only through getNetworkUserId.
     */
    public static class FirstUser implements Parcelable {
        public String displayName;
        public String networkName;
        String networkUserId;

        public String getDisplayName() {
            return displayName;
        }

        public String getNetworkName() {
            return networkName;
        }

        public String getNetworkUserId() {
            return networkUserId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.displayName);
            dest.writeString(this.networkName);
            dest.writeString(this.networkUserId);
        }

        public FirstUser() {
        }

        protected FirstUser(Parcel in) {
            this.displayName = in.readString();
            this.networkName = in.readString();
            this.networkUserId = in.readString();
        }

        public static final Parcelable.Creator<FirstUser> CREATOR = new Parcelable.Creator<FirstUser>() {
            @Override
            public FirstUser createFromParcel(Parcel source) {
                return new FirstUser(source);
            }

            @Override
            public FirstUser[] newArray(int size) {
                return new FirstUser[size];
            }
        };
    }

    public int upvotes;
    public int downvotes;
    public int points;
    public int upvotesTotal;
    public int upvotesAfterMe;
    public int numReplies;
    public long itemId;
    public String headline;
    public List<String> moreImageNames;
    public FirstUser firstUser;
    public Photo photo;
    public long commentId;
    public String badgeType;
    public int daysAway;
    public String subsystem;
    public int ownedLevel;

    /**
     * Returns null when there are no image names or the first image's resolution is unknown. In
     * that case the build is tried again on every call.
     */
    public Photo getPhoto() {
        if (photo == null)
            updatePhoto();
        return photo;
    }

    /**
     * Only the first image name is used. Resolution index 0 goes to setType as width and index 1
     * as height, with duration 0 as the first argument.
     */
    public void updatePhoto() {
        if (moreImageNames == null || moreImageNames.isEmpty())
            return;
        String imgName = moreImageNames.get(0);
        int[] imageResolution = ImageLoader.getImageResolution(imgName);
        // A -1 in either slot leaves photo unchanged. Example: a resolution of {-1, 480} keeps
        // photo null on the first call, so getPhoto returns null.
        if (imageResolution[0] != -1 && imageResolution[1] != -1) {
            photo = new Photo(ImageLoader.getImageUrl(imgName));
            photo.setType(0, imageResolution[0], imageResolution[1]);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.upvotes);
        dest.writeInt(this.downvotes);
        dest.writeInt(this.points);
        dest.writeInt(this.upvotesTotal);
        dest.writeInt(this.upvotesAfterMe);
        dest.writeInt(this.numReplies);
        dest.writeLong(this.itemId);
        dest.writeString(this.headline);
        // writeStringList accepts a null list. createStringArrayList on the reading side returns
        // null for it, and otherwise a new ArrayList.
        dest.writeStringList(this.moreImageNames);
        dest.writeParcelable(this.firstUser, flags);
        // A Photo already built by getPhoto travels inside the parcel, so the receiving side does
        // not need to rebuild it.
        dest.writeParcelable(this.photo, flags);
        dest.writeLong(this.commentId);
        dest.writeString(this.badgeType);
        dest.writeInt(this.daysAway);
        dest.writeString(this.subsystem);
        dest.writeInt(this.ownedLevel);
    }

    public UserEngagementsDetails() {
    }

    protected UserEngagementsDetails(Parcel in) {
        this.upvotes = in.readInt();
        this.downvotes = in.readInt();
        this.points = in.readInt();
        this.upvotesTotal = in.readInt();
        this.upvotesAfterMe = in.readInt();
        this.numReplies = in.readInt();
        this.itemId = in.readLong();
        this.headline = in.readString();
        this.moreImageNames = in.createStringArrayList();
        // Passing each class loader lets readParcelable find the CREATOR of FirstUser and of
        // Photo.
        this.firstUser = in.readParcelable(FirstUser.class.getClassLoader());
        this.photo = in.readParcelable(Photo.class.getClassLoader());
        this.commentId = in.readLong();
        this.badgeType = in.readString();
        this.daysAway = in.readInt();
        this.subsystem = in.readString();
        this.ownedLevel = in.readInt();
    }

    public static final Parcelable.Creator<UserEngagementsDetails> CREATOR = new Parcelable.Creator<UserEngagementsDetails>() {
        @Override
        public UserEngagementsDetails createFromParcel(Parcel source) {
            return new UserEngagementsDetails(source);
        }

        @Override
        public UserEngagementsDetails[] newArray(int size) {
            return new UserEngagementsDetails[size];
        }
    };
}
