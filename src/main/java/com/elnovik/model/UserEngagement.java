/*
 * Parcelable event: an engagement type string, a time and a details object whose fields depend on
 * that type. EngagementMetadata.equals compares engagementType against the six TYPE_ constants.
 * Parcelling writes type, time and details in that order, and the Parcel constructor reads them in
 * the same order.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UserEngagement implements Parcelable {

    public String engagementType;
    public long time;
    public UserEngagementsDetails details;

    public String getEngagementType() {
        return engagementType;
    }

    public long getTime() {
        return time;
    }

    public UserEngagementsDetails getDetails() {
        return details;
    }

    public UserEngagement() {
    }

    /**
     * details stays null here. EngagementMetadata's constructor reads getDetails() and fails on
     * such an object until details is set.
     */
    public UserEngagement(String engagementType, long time) {
        this.engagementType = engagementType;
        this.time = time;
    }

    //Engagement Types
    public static final String TYPE_REPLIES_ON_COMMENT = "GOT-REPLIES-ON-COMMENT";
    public static final String TYPE_VOTES_ON_COMMENT = "GOT-VOTES-ON-COMMENT";
    public static final String TYPE_TAGGED_ITEM = "TAGGED-AN-ITEM";
    //Types of Badge Achievements
    public static final String TYPE_OBTAINED_BADGE = "BADGE-OBTAINED";
    public static final String TYPE_DUSTY_BADGE = "BADGE-GOT-DUSTY";
    public static final String TYPE_CLEANED_AGAIN_BADGE = "BADGE-CLEAN-AGAIN";

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.engagementType);
        dest.writeLong(this.time);
        // details may be null. writeParcelable writes a null marker, and readParcelable then
        // returns null.
        dest.writeParcelable(this.details, flags);
    }

    protected UserEngagement(Parcel in) {
        this.engagementType = in.readString();
        this.time = in.readLong();
        // The class loader lets readParcelable find UserEngagementsDetails.CREATOR.
        this.details = in.readParcelable(UserEngagementsDetails.class.getClassLoader());
    }

    public static final Parcelable.Creator<UserEngagement> CREATOR = new Parcelable.Creator<UserEngagement>() {
        @Override
        public UserEngagement createFromParcel(Parcel source) {
            return new UserEngagement(source);
        }

        @Override
        public UserEngagement[] newArray(int size) {
            return new UserEngagement[size];
        }
    };
}
