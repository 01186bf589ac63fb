/*
 * Holds one achievement badge (type, owned level and point thresholds) and derives progress from a
 * UserProfile's point totals. getProgress and getTotalPointsLeft both go through getCurrentPoints,
 * which picks the profile counter that matches badgeType. canShowPoints combines the thresholds
 * with the current locale's subsystem through getSubsystem. Instances cross Android components as
 * Parcelables, and the constructor reads fields in the order writeToParcel writes them.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.elnovik.locale.LocaleManager;

public class Badge implements Parcelable {


    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_BRONZE = 1;
    public static final int LEVEL_SILVER = 2;
    public static final int LEVEL_GOLD = 3;
    public static String TYPE_READER = "reader";
    public static String TYPE_COMMENTER = "commenter";
    public static String TYPE_EDITOR = "editor";
    public static String TYPE_SUPERFAN = "superfan";

    public int ownedLevel;
    public int totalPointsForNextLevel;
    public int totalPointForOwnedLevel;
    public String badgeType;
    public String subsystem;
    public boolean dusty;

    public Badge() {
    }

    /**
     * Gives the fraction of the way from the owned level's threshold to the next one: owned 100,
     * next 200 and current 150 give 0.5. Equal thresholds make the float division yield infinity
     * or NaN rather than throw.
     */
    public float getProgress(UserProfile userProfile) {
        int totalPoints = getCurrentPoints(userProfile);

        return (float) (totalPoints - totalPointForOwnedLevel) / (totalPointsForNextLevel - totalPointForOwnedLevel);
    }

    /**
     * badgeType must be non-null because equals is called on it. Any type other than reader or
     * commenter, superfan and editor included, reads editingPoints.
     */
    public int getCurrentPoints(UserProfile userProfile) {
        int totalPoints = 0;
        if (badgeType.equals(Badge.TYPE_READER))
            totalPoints = userProfile.readingPoints;
        else if (badgeType.equals(Badge.TYPE_COMMENTER))
            totalPoints = userProfile.commentingPoints;
        else {
            totalPoints = userProfile.editingPoints;
        }
        return totalPoints;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone
     * misaligns every later field.
     */
    protected Badge(Parcel in) {
        badgeType = in.readString();
        subsystem = in.readString();
        totalPointsForNextLevel = in.readInt();
        totalPointForOwnedLevel = in.readInt();
        ownedLevel = in.readInt();
        dusty = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(badgeType);
        dest.writeString(subsystem);
        dest.writeInt(totalPointsForNextLevel);
        dest.writeInt(totalPointForOwnedLevel);
        dest.writeInt(ownedLevel);
        dest.writeByte((byte) (dusty ? 1 : 0));
    }

    public int getTotalPointsLeft(UserProfile userProfile) {
        int totalPoints = getCurrentPoints(userProfile);

        // The next level's total less the points so far, e.g. next 200, current 150 gives 50.
        return totalPointsForNextLevel - totalPoints;
    }

    /**
     * Points show only when a next threshold exists and the badge is neither dusty nor gold.
     * Beyond that, it must either be a non-reader badge with no subsystem, or its subsystem must
     * equal the current locale's; a reader badge with no subsystem takes the second test as
     * "root".
     */
    public boolean canShowPoints() {
        return totalPointsForNextLevel != 0 && !dusty && ownedLevel != LEVEL_GOLD &&
                ((TextUtils.isEmpty(subsystem)
                        && !TYPE_READER.equals(badgeType))
                || LocaleManager.getInstance().getCurrentLocale().getSubsystem().equals(getSubsystem()));
    }

    @Nullable
    public String getSubsystem() {
        if (TYPE_READER.equals(badgeType) || TYPE_SUPERFAN.equals(badgeType)) {
            return TextUtils.isEmpty(subsystem) ? "root" : subsystem;
        }
        return subsystem;
    }

    public boolean isSuperFan() {
        return TYPE_SUPERFAN.equals(badgeType);
    }

    /**
     * Superfan badges weigh ten per level and others one per level, so superfan gold gives 30 and
     * reader silver gives 2. A level-0 superfan's -10 multiplier still gives 0.
     */
    public int getWeight() {
        int weight = isSuperFan() ? ownedLevel == 0 ? -10 : 10 : 1;
        return weight * ownedLevel;
    }

    public static final Creator<Badge> CREATOR = new Creator<Badge>() {
        @Override
        public Badge createFromParcel(Parcel in) {
            return new Badge(in);
        }

        @Override
        public Badge[] newArray(int size) {
            return new Badge[size];
        }
    };
}
