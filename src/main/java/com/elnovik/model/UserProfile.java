/*
 * Carries a user's badges and point totals and lets them pass between Android components as a
 * Parcel.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A user's profile: badges and points, the "details" of the personal-profile response.
 */
public class UserProfile implements Parcelable {

    public List<Badge> badges;
    public int readingPoints;
    public int commentingPoints;
    public int editingPoints;
    /**
     * Stored as received and not computed from the three other point fields.
     */
    public int totalPoints;

    public UserProfile() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    protected UserProfile(Parcel in) {
        // Pairs with writeTypedList, which writes a count before the badges; a null list comes
        // back as null rather than as an empty list.
        badges = in.createTypedArrayList(Badge.CREATOR);
        readingPoints = in.readInt();
        commentingPoints = in.readInt();
        editingPoints = in.readInt();
        totalPoints = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(badges);
        dest.writeInt(readingPoints);
        dest.writeInt(commentingPoints);
        dest.writeInt(editingPoints);
        dest.writeInt(totalPoints);
    }

    /**
     * Android finds this static field by name to recreate profiles from a Parcel, so it must keep
     * its name and stay public.
     */
    public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };
}
