/*
 * Parcelable holder for one in-feed card: a type string, taken from the TYPE_ constants, and a
 * Details object of integer counters about votes, reading, tags, days and bonus points. InFeed
 * writes the type and then the nested Details. Its Parcel constructor reads them back in that same
 * order, so the two must stay in step. Only the one-argument constructor creates a Details; the
 * no-argument constructor leaves details null.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

public class InFeed implements Parcelable {

    public String infeedType;

    public static String TYPE_UPVOTES = "UPVOTES-STREAK";

    public static String TYPE_READING_IN_PROGRESS = "READING-STREAK-IN-PROGRESS";

    public static String TYPE_READING_COMPLETE = "READING-STREAK-COMPLETE";

    public static String TYPE_TAGGING = "POPULAR-TAGS-STREAK";

    public static String TYPE_TOTAL_POINTS = "TOTAL-POINTS";

    public static String TYPE_NEXT_BADGE = "NEXT-BADGE";

    /**
     * Its seven ints are written and read in declaration order. A new field must go at the same
     * position in writeToParcel and in the Parcel constructor, or every later field is read from
     * the wrong slot.
     */
    public static class Details implements Parcelable {
        public int votesReceivedToday;
        public int daysSoFar;
        public int itemsReadToday;
        public int itemsPerDayRequiredForStreak;
        public int totalDaysToCompleteStreak;
        public int streakBonusPoints;
        public int popularTagsToday;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.votesReceivedToday);
            dest.writeInt(this.daysSoFar);
            dest.writeInt(this.itemsReadToday);
            dest.writeInt(this.itemsPerDayRequiredForStreak);
            dest.writeInt(this.totalDaysToCompleteStreak);
            dest.writeInt(this.streakBonusPoints);
            dest.writeInt(this.popularTagsToday);
        }

        public Details() {
        }

        protected Details(Parcel in) {
            this.votesReceivedToday = in.readInt();
            this.daysSoFar = in.readInt();
            this.itemsReadToday = in.readInt();
            this.itemsPerDayRequiredForStreak = in.readInt();
            this.totalDaysToCompleteStreak = in.readInt();
            this.streakBonusPoints = in.readInt();
            this.popularTagsToday = in.readInt();
        }

        public static final Creator<Details> CREATOR = new Creator<Details>() {
            public Details createFromParcel(Parcel source) {
                return new Details(source);
            }

            public Details[] newArray(int size) {
                return new Details[size];
            }
        };
    }

    public Details details;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.infeedType);
        // writeParcelable records the class name before the contents and also accepts a null
        // details, which the reading side returns as null.
        dest.writeParcelable(this.details, flags);
    }

    public InFeed() {
    }

    /**
     * Starts with a Details whose counters are all zero, so callers can set fields without a null
     * check.
     */
    public InFeed(String infeedType) {
        this.infeedType = infeedType;
        details = new Details();
    }

    protected InFeed(Parcel in) {
        this.infeedType = in.readString();
        // Passing the Details class loader lets readParcelable find Details.CREATOR when it
        // rebuilds the nested object.
        this.details = in.readParcelable(Details.class.getClassLoader());
    }

    public static final Parcelable.Creator<InFeed> CREATOR = new Parcelable.Creator<InFeed>() {
        @Override
        public InFeed createFromParcel(Parcel source) {
            return new InFeed(source);
        }

        @Override
        public InFeed[] newArray(int size) {
            return new InFeed[size];
        }
    };
}
