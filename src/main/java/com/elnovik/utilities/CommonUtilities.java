/*
 * Static helpers shared across the news app, grouped around four jobs: converting sizes, building
 * styled metadata text, opening screens or links, and recording read and read-later state. The
 * text builders format item sources, publication times and comment authors into spans. When
 * isHebrewApp reports true they wrap each segment between RLM_STRING and PDF_STRING so segments
 * keep their direction. Navigation helpers pick the external browser, an in-app web view or custom
 * tab, a profile screen, the video player or the item viewer, based on SharedPreference flags such
 * as "externalBrowserEnabled". Read-state helpers update the model objects first, then the
 * cluster, related-item and metadata database adapters, then report to the server or broadcast
 * "EVENT_READ_ITEM_CHANGED". GCM helpers compare the stored "gcm_reg_id", "registered_app_ver" and
 * "dev_hash" values with the running app's version code.
 */
package com.elnovik.utilities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.elnovik.CoverageVideoFeedActivity;
import com.elnovik.CreateUserProfileActivity;
import com.elnovik.ItemViewActivity;
import com.elnovik.R;
import com.elnovik.UserProfileActivity;
import com.elnovik.WebViewActivity;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.RelatedItemDBAdapter;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Badge;
import com.elnovik.model.Clusters;
import com.elnovik.model.Comment;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.LatestComment;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Topic;
import com.elnovik.share.ShareLogic;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.ReportItemOpenedTask;
import com.elnovik.tasks.ReportItemSharedTask;
import com.elnovik.utilities.customtabs.CustomTabActivityHelper;
import com.elnovik.video.VideoPlayerActivity;
import com.elnovik.views.NoUnderlineClickableSpan;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * This class contains common functions needs to be used in whole project
 */
public final class CommonUtilities {

    /**
     * Log tag passed to LogUtils by saveReadLater; it is public and not final, so any caller can
     * reassign it.
     */
    public static String TAG = "CommonUtils";

    /**
     * Starts a ReportItemSharedTask for the uri and returns at once; this method never waits for
     * or checks the task's result.
     */
    public static void notifyShareToServer(Context context, String uri) {
        new ReportItemSharedTask(context).execute(uri);
    }

    /**
     * The opened-item report is sent only when ReportItemOpenedTask.canReportItem accepts this
     * itemId; otherwise the call does nothing.
     */
    public static void notifyItemWasReadToServer(Context context, String uri, long itemId) {
        if (ReportItemOpenedTask.canReportItem(itemId)) {
            new ReportItemOpenedTask(context).execute(uri);
        }
    }

    /**
     * getSizeInDp
     *
     * @return return actual value in DP from application device
     */
    public static int getSizeInDp(Context mContext, int iValue) {
        // Returns pixels, not dp: applyDimension multiplies iValue by the display density and
        // Math.round takes the nearest whole pixel, so 8 at density 2.0 gives 16.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, iValue, mContext.getResources()
                .getDisplayMetrics()));
    }

    /**
     * getSizeInSp
     *
     * @return return actual value in SP from application device
     */
    public static int getSizeInSp(Context mContext, int iValue) {
        // Same as getSizeInDp but scales by scaledDensity, which includes the user's font-size
        // setting, so text sizes follow accessibility scaling.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, iValue, mContext.getResources()
                .getDisplayMetrics()));
    }

    /**
     * get a random number in range
     */
    public static int randInt(int min, int max) {
        // A fresh Random is made on every call, so calls share no generator state.
        Random rand = new Random(); //instance of random class

        // nextInt(max - min + 1) yields 0..max-min, so both ends are included: min 3, max 5 gives
        // nextInt(3) in 0..2, plus 3, so 3..5. Callers must pass max >= min, since a bound of zero
        // or less makes nextInt throw.
        return rand.nextInt((max - min) + 1) + min;
    }


    /**
     * Builds a two-line label with the count on the first line and the localized "comments" word
     * on the second.
     */
    public static Spannable getCommentsCountText(Context context, LatestComment latestComment) {
        String commentsCountStr = String.valueOf(latestComment.getMaxCommentsInCluster());
        String commentsStr = context.getString(R.string.comments);
        String commentsText = commentsCountStr + "\n" + commentsStr;
        Spannable metaSpan = new SpannableString(commentsText);
        // Only the count is doubled in size; for "12\ncomments" the span covers characters 0 to 2.
        metaSpan.setSpan(new RelativeSizeSpan(2f), 0, commentsCountStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return metaSpan;
    }

    /**
     * mode 1 selects the compact "Source + N" form; any other value builds the spelled-out "and N
     * others" sentence.
     */
    public static String getSourcesString(Context context, Clusters item, int mode) {
        //@formatter:off
        String sourcesText;
        if (mode == 1) {
            sourcesText = getSourcesStringCollapsed(item);
        } else {
            // In the Hebrew app the sentence starts with Constants.RLM and each appended phrase is
            // bracketed by RLM_STRING and PDF_STRING.
            boolean isRtl = ElnoVikApplication.isHebrewApp();
            final StringBuilder articleSources = new StringBuilder();
            if (isRtl) {
                articleSources.append(Constants.RLM);
            }
            articleSources.append(item.getShowedItem().getAssociatedSource());

            // With one item or fewer nothing is appended, and the later format call has no %d to
            // fill, so the extra argument is ignored and only the source name is returned.
            if (item.getMaxItemsCount() > 1) {
                String andStr = context.getString(R.string.and);
                // Two items use the singular "other". The RTL variant spells the number with the
                // localized "one" and contains no %d, while the LTR variant keeps %d, which the
                // format call fills with 1.
                if (item.getMaxItemsCount() == 2) {
                    String otherStr = context.getString(R.string.other);
                    String oneStr = context.getString(R.string.one);
                    articleSources.append(isRtl ? Constants.RLM_STRING + " " + andStr + " " + otherStr + " " + oneStr + Constants.PDF_STRING : " " + andStr + " %d " + otherStr);
                } else {
                    // Three or more items: the %d placeholder is filled by String.format with
                    // maxItemsCount - 1, so 4 items in LTR yield "Source and 3 others".
                    articleSources.append(isRtl ? Constants.RLM_STRING + " " + andStr + " %d" + Constants.PDF_STRING : " " + andStr + " %d");
                    articleSources.append(" ").append(context.getString(R.string.others));
                }
            }
            //@formatter:on

            sourcesText = String.format(articleSources.toString(), (item.getMaxItemsCount() - 1));

        }

        // sourcesText is always assigned in one of the two branches before this return.
        return sourcesText;
    }

    /**
     * Compact source label: the shown item's source, followed by " + N" only when the cluster
     * holds more than one item, where N is the count of other items.
     */
    public static String getSourcesStringCollapsed(Clusters item) {
        final StringBuilder articleSources = new StringBuilder();
        articleSources.append(item.getShowedItem().getAssociatedSource());
        if (item.getMaxItemsCount() > 1) {
            articleSources.append(" + %d");
        }
        // maxItemsCount 5 turns "Source + %d" into "Source + 4". With a single item there is no
        // placeholder, and the name is returned as is.
        String ans = String.format(articleSources.toString(), (item.getMaxItemsCount() - 1));
        // The whole compact label is wrapped as one unit by toRTL in the Hebrew app.
        if (isRTL()) {
            ans = toRTL(ans);
        }
        return ans;
    }

    /**
     * Wraps the string in RLM_STRING and PDF_STRING only when isRTL is true; otherwise the input
     * is returned unchanged.
     */
    public static String safeMark(String string) {
        return isRTL() ? (Constants.RLM_STRING.concat(string).concat(Constants.PDF_STRING)) : string;
    }

    /**
     * Unlike safeMark, this wraps unconditionally, with a caller-chosen leading mark; PDF_STRING
     * always closes the result.
     */
    public static String markAs(String string, String mark) {
        return mark
                .concat(string)
                .concat(Constants.PDF_STRING);
    }


    /**
     * isSourceList picks the single item's own source. Otherwise the cluster-wide sources sentence
     * is built from item.clusters in the given mode.
     */
    public static Spannable getMetadataText(Context context, boolean isSourceList, RelatedItems item, int sourceColor, int timeColor, int mode) {
        boolean isRtl = ElnoVikApplication.isHebrewApp();

        // The bullet separator and surrounding spaces belong to the time segment, so they take the
        // time colour.
        String published = "  \u2022  " + DateTimeUtil.getFormatedTime(item.getPublicationDate());
        String source = isSourceList ? item.getAssociatedSource() : getSourcesString(context, item.clusters, mode);

        // Each segment is wrapped separately so the source and the time keep their own directional
        // run inside the combined text.
        if (isRtl) {
            published = Constants.RLM_STRING + published + Constants.PDF_STRING;
            source = Constants.RLM_STRING + source + Constants.PDF_STRING;
        }

        Spannable metaSpan = new SpannableString(source + published);

        // Span bounds are measured after wrapping, so the added marks count in the lengths. A
        // 10-character source and a 12-character time give the source colour over 0..10 and the
        // time colour over 10..22.
        metaSpan.setSpan(new ForegroundColorSpan(sourceColor), 0, source.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        metaSpan.setSpan(new ForegroundColorSpan(timeColor), source.length(), source.length() + published.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return metaSpan;
    }

    /**
     * Builds the comment header: the author name (bold, blue, clickable), then an optional badge
     * image, an optional clickable reply target, and finally the grey time. Each clickable segment
     * opens a profile or shows a dialog.
     */
    public static Spannable getCommentMetadataText(final Comment comment, final Context context) {
        String time = " \u2022  " + DateTimeUtil.getFormatedTime(comment.getTime());
        String displayName = comment.getDisplayName();
        String replyTo = "";
        if (comment.isReply()) {
            // Replies show " > " followed by the parent's display name, so getParent must be
            // non-null whenever isReply is true.
            replyTo = " > ".concat(comment.getParent().getDisplayName());
        }

        // Every segment, including replyTo when it is empty, is wrapped. The leading mark is
        // RLM_STRING in the Hebrew app and LRM_STRING otherwise.
        if (isRTL()) {
            displayName = markAs(displayName, Constants.RLM_STRING);
            time = markAs(time, Constants.RLM_STRING);
            replyTo = markAs(replyTo, Constants.RLM_STRING);
        } else {
            displayName = markAs(displayName, Constants.LRM_STRING);
            time = markAs(time, Constants.LRM_STRING);
            replyTo = markAs(replyTo, Constants.LRM_STRING);
        }

        Drawable badgeDrawable = null;
        // A badge icon is requested only when profiles are supported and the comment carries at
        // least one badge; otherwise badgeDrawable stays null and no image is added.
        if (UserProfileManager.isSupported() && comment.badges != null && !comment.badges.isEmpty()) {
            badgeDrawable = UserProfileManager
                    .getInstance(context)
                    .getCommentBadgeDrawable(comment.badges);
        }

        // One dialog is built up front and shared by both click handlers. It is shown when the
        // tapped user has no reader badge.
        final AlertDialog noProfileDialog = new AlertDialog.Builder(context)
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setMessage(R.string.no_profile)
                .create();

        // These flags are computed once here and captured by the anonymous click spans, so a click
        // uses the badge state from build time.
        final boolean commenterHasProfile = UserProfileManager.hasBadgeOfType(comment.badges, Badge.TYPE_READER);
        final boolean replyCommenterHasProfile = comment.getParent() != null
                && UserProfileManager.hasBadgeOfType(comment.getParent().badges, Badge.TYPE_READER);


        // Fixed colours are shared by the name and reply segments (blue) and the time segment
        // (grey).
        int displayNameColor = Color.parseColor("#0096ff");
        int timeColor = Color.parseColor("#757575");

        SpannableStringBuilder sb = new SpannableStringBuilder();

        {
            // +displayName
            int startAt = sb.length();
            sb.append(displayName);
            // startAt is 0 because the builder is still empty, so the clickable span's start of 0
            // matches the bold and colour spans.
            sb.setSpan(new StyleSpan(Typeface.BOLD), startAt, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(displayNameColor), startAt, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new NoUnderlineClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // When profiles are unsupported, taps on the name do nothing; otherwise the
                    // author's profile opens only if they hold a reader badge.
                    if (UserProfileManager.isSupported()) {
                        if (commenterHasProfile) {
                            Intent intent = generateUserProfileIntent(context, comment);
                            context.startActivity(intent);
                        } else {
                            noProfileDialog.show();
                        }
                    }
                }
            }, 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The trailing space falls outside all three spans, so it is neither bold nor
            // clickable.
            sb.append(" "); // space right after +displayName anyway
            // @displayName
        }

        // The badge takes one placeholder space that the ImageSpan draws over, with a plain space
        // on each side as padding.
        if (badgeDrawable != null) {
            sb.append(" ");
            int startAt = sb.length();
            sb.append(" ");

            // The badge is drawn as a 20 dp square converted to pixels; without setBounds an
            // ImageSpan has no size to draw.
            int badgeSize = CommonUtilities.getSizeInDp(context, 20);
            badgeDrawable.setBounds(0, 0, badgeSize, badgeSize);

            ImageSpan imgSpan = new ImageSpan(badgeDrawable, ImageSpan.ALIGN_BASELINE);
            sb.setSpan(imgSpan, startAt, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            sb.append(" ");
        }

        // The reply segment needs both a non-empty replyTo and a parent, since its click handler
        // reads the parent's profile.
        if (!TextUtils.isEmpty(replyTo) && comment.getParent() != null) {
            // +In reply to @username
            int startAt = sb.length();
            sb.append(replyTo);
            sb.setSpan(new StyleSpan(Typeface.BOLD), startAt, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(displayNameColor), startAt, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new NoUnderlineClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (UserProfileManager.isSupported()) {
                        if (replyCommenterHasProfile) {
                            // This opens the parent commenter's profile, not the author's, using
                            // the same Comment-based intent builder.
                            Intent intent = generateUserProfileIntent(context, comment.getParent());
                            context.startActivity(intent);
                        } else {
                            noProfileDialog.show();
                        }
                    }
                }
            }, startAt, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(" ");
            // @In reply to @username
        }

        {
            // +time
            int startAt = sb.length();
            // The time segment is coloured but has no click span, so taps on it do nothing.
            sb.append(time);
            sb.setSpan(new ForegroundColorSpan(timeColor), startAt, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // @time
        }

        return sb;
    }

    /**
     * True when topicName equals one of four localized topic names. topicName must be non-null,
     * because equals is called on it.
     */
    public static boolean isValidFlurryTopic(String topicName, Context context) {
        return topicName.equals(context.getString(R.string.notifications))
                || topicName.equals(context.getString(R.string.topicAllNews))
                || topicName.equals(context.getString(R.string.topicMyNews))
                || topicName.equals(context.getString(R.string.topicReadLater));
    }

    /**
     * Reverses the sp conversion by dividing by scaledDensity without rounding, so 48 px at a
     * scaled density of 3.0 gives 16.0.
     */
    public static float pixelsToSp(Context context, float px) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return px / scaledDensity;
    }

    /**
     * Reverses in place by swapping from both ends toward the middle. An odd-length array keeps
     * its middle element, and an empty array skips the loop because right starts at -1.
     */
    public static void reverse(int[] data) {
        for (int left = 0, right = data.length - 1; left < right; left++, right--) {
            // swap the values at the left and right indices
            int temp = data[left];
            data[left] = data[right];
            data[right] = temp;
        }
    }

    /**
     * Same in-place two-pointer swap for long arrays.
     */
    public static void reverse(long[] data) {
        for (int left = 0, right = data.length - 1; left < right; left++, right--) {
            // swap the values at the left and right indices
            long temp = data[left];
            data[left] = data[right];
            data[right] = temp;
        }
    }

    /**
     * Same in-place reversal for object arrays; only references are swapped, so the elements
     * themselves are not copied.
     */
    public static <T> void reverse(T[] data) {
        for (int left = 0, right = data.length - 1; left < right; left++, right--) {
            // swap the values at the left and right indices
            T temp = data[left];
            data[left] = data[right];
            data[right] = temp;
        }
    }

    /**
     * Opens the item's page only when a network is available; otherwise it shows a toast and logs
     * a network error instead.
     */
    public static void redirectToSite(RelatedItems relatedItems, Context mContext) {
        if (NetworkUtil.isNetworkAvailable(mContext)) {

            Intent intent;

            // The "externalBrowserEnabled" preference selects an ACTION_VIEW intent for the system
            // browser. The default, false, selects WebViewActivity with title, uri and source
            // extras.
            if (SharedPreference.readBoolean("externalBrowserEnabled", false)) {
                Uri newsUri = Uri.parse(relatedItems.getUri());
                intent = new Intent(Intent.ACTION_VIEW, newsUri);
            } else {
                // Here, we will show the web view in custom web view activity
                intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra("title", relatedItems.getTitle());
                intent.putExtra("uri", relatedItems.getUri());
                intent.putExtra("associatedSource", relatedItems.getAssociatedSource());
            }

            AnalyticsManager.log("Item opened from summary view directly redirect to site",
                    EventParameter.from("Source", relatedItems.associatedSource));

            mContext.startActivity(intent);
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.check_internet_connection_), Toast.LENGTH_LONG).show();
            AnalyticsManager.log("Network error reported");
        }
    }

    /**
     * Intent for the signed-in user's own profile, or for profile creation.
     */
    public static Intent generateUserProfileIntent(Activity mContext) {
        boolean loggedIn = CommentsManager.isLoggedIn();
        // The return value of isLoggedInAnonymously is discarded; only isLoggedIn decides the
        // branch.
        CommentsManager.getInstance(mContext).isLoggedInAnonymously();
        boolean seenTutorial = SharedPreference.readBoolean("seen_up_tut", false);

        final Intent intent;

        // The profile screen opens only when the user is logged in and "seen_up_tut" is already
        // set; otherwise profile creation opens.
        if (seenTutorial && loggedIn) {
            intent = new Intent(mContext, UserProfileActivity.class);
            intent.putExtra("bundle_display_name", CommentsManager.getCurrentDisplayName());
            intent.putExtra("bundle_username", CommentsManager.getUserName());
            intent.putExtra("bundle_network_name", CommentsManager.getNetworkName());
            intent.putExtra("bundle_server_key", CommentsManager.getServerKey());

            boolean isMyself = CommentsManager.isCurrentUser(CommentsManager.getUserName());
            AnalyticsManager.log("User profile opened",
                    EventParameter.from("From", "Summary"),
                    EventParameter.from("Self", isMyself));
        } else {
            // The flag is set before the creation screen opens, so a later call by a logged-in
            // user goes straight to UserProfileActivity.
            SharedPreference.writeBoolean("seen_up_tut", true);
            intent = new Intent(mContext, CreateUserProfileActivity.class);
        }

        return intent;
    }

    /**
     * Builds a profile intent for the comment's author from the comment fields alone, without
     * checking login state, and logs whether the author is the current user.
     */
    public static Intent generateUserProfileIntent(Context mContext, Comment comment) {
        Intent intent = new Intent(mContext, UserProfileActivity.class);
        intent.putExtra("bundle_username", comment.getAuthorNetworkID());
        intent.putExtra("bundle_network_name", comment.getAuthorNetwork());
        intent.putExtra("bundle_display_name", comment.getDisplayName());

        boolean isMyself = CommentsManager.isCurrentUser(comment.getAuthorNetworkID());
        AnalyticsManager.log("User profile opened",
                EventParameter.from("From", "Comments"),
                EventParameter.from("Self", isMyself));

        return intent;
    }

    /**
     * With the external browser preference on, the item's URI opens via ACTION_VIEW. Otherwise
     * CustomTabActivityHelper handles it, which needs mContext to be an Activity because of the
     * cast.
     */
    public static void readArticle(Context mContext, RelatedItems relatedItems) {

        if (SharedPreference.readBoolean("externalBrowserEnabled", false)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(relatedItems.getUri()));
            mContext.startActivity(intent);
        } else {
            CustomTabActivityHelper.readArticle((Activity) mContext, relatedItems);
            AnalyticsManager.log("Item opened in web view");
        }
    }

    /**
     * String-URI twin of the method above, with the same preference check and the same Activity
     * requirement on mContext.
     */
    public static void readArticle(Context mContext, String uri) {

        if (SharedPreference.readBoolean("externalBrowserEnabled", false)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            mContext.startActivity(intent);
        } else {
            CustomTabActivityHelper.readArticle((Activity) mContext, uri);
            AnalyticsManager.log("Item opened in web view");
        }
    }


    /**
     * Logs the share tap, tags the event as Video or Article from the photo type, and hands the
     * URI, title and item id to ShareLogic. The array holds the title at index 0 and the URI at
     * index 1.
     */
    public static void shareArticle(Context mContext, RelatedItems relatedItems, String sharedFrom) {
        final String shareParams[] = {relatedItems.getTitle(), relatedItems.getUri(), relatedItems.getAssociatedSource()};

        AnalyticsManager.log("User tapped the 'share' button in the summary view");

        EventParameter p1 = EventParameter.from("Item type", relatedItems.getPhoto().getType() == ImageViewAspectRatioUtil.VIDEO ? "Video" : "Article");
        EventParameter p2 = EventParameter.from("Shared from", sharedFrom);

        ShareLogic mShareLogic = new ShareLogic(mContext, shareParams[1], shareParams[0], relatedItems.itemID);
        mShareLogic.share(p1, p2);
    }

    /**
     * The analytics event is logged even when videoUrl is null; the player starts only when a URL
     * is given.
     */
    public static void playVideo(Context mContext, String videoUrl) {
        Intent intentVideoPlay = new Intent(mContext, VideoPlayerActivity.class);

        AnalyticsManager.log("Video item opened");

        if (videoUrl != null) {
            intentVideoPlay.putExtra("VIDEO_URL", videoUrl);
            mContext.startActivity(intentVideoPlay);
        }
    }

    /**
     * Mark read to the cluster and related item
     */
    public static void markArticleAsRead(Context mContext, RelatedItems relatedItem) {
        // Null item or cluster is logged to Crashlytics, and the method returns without changing
        // any state.
        if (relatedItem == null) {
            Crashlytics.log("relatedItem is null while marking article as read");
            return;
        }
        if (relatedItem.clusters == null) {
            Crashlytics.log("cluster is null while marking article as read");
            return;
        }

        Clusters cluster = relatedItem.clusters;
        // The cluster row is written only on its first read, so repeat reads cause no extra
        // cluster update.
        if (!cluster.isClusterRead()) {
            cluster.setClusterRead(true);
            ClusterDBAdapter.getInstance(mContext).updateCluster(cluster.getClusterID());
        }
        // Runs even when the cluster was already read, since a read cluster may still hold unread
        // items.
        updateRelatedItem(mContext, cluster.getClusterID(), relatedItem);
    }

    /**
     * update the related item
     */
    private static void updateRelatedItem(Context mContext, long clusterID, RelatedItems relatedItem) {
        // mark this item as read
        if (relatedItem == null) {
            Crashlytics.log("relatedItem is null with cluster id " + clusterID);
            return;
        }
        // All side effects happen only the first time an item is read: the in-memory flag, the
        // related-item row, the server report and a metadata row marked read in the current
        // locale.
        if (!relatedItem.isSourceRead()) {
            relatedItem.setSourceRead(true);
            RelatedItemDBAdapter.getInstance(mContext).updateRelatedItem(relatedItem);
            notifyItemWasReadToServer(mContext, relatedItem.getUri(), relatedItem.itemID);
            ItemMetadata itemMetadata = new ItemMetadata();
            itemMetadata.setClusterID(clusterID);
            itemMetadata.setItemId(relatedItem.getItemID());
            itemMetadata.setRead(true);
            itemMetadata.setReadLater(relatedItem.isReadLater());
            itemMetadata.setLocale(LocaleManager.getInstance().getCurrentLocale().getLang());

            // The read path passes false as addReadItem's second argument, while both read-later
            // paths pass true.
            ItemMetaDataDbAdapter.getInstance(mContext).addReadItem(itemMetadata, false);
        }
    }

    /**
     * One-way save: it marks the item read-later, persists it, and sets no cluster id on the
     * metadata, unlike the toggle overload below.
     */
    public static void saveReadLater(Context context, RelatedItems relatedItem) {
        ItemMetadata itemMetadata = new ItemMetadata();
        itemMetadata.setItemId(relatedItem.getItemID());
        itemMetadata.setLocale(LocaleManager.getInstance().getCurrentLocale().getLang());
        itemMetadata.setReadLater(true);

        relatedItem.setReadLater(true);
        RelatedItemDBAdapter.getInstance(context).updateRelatedItem(relatedItem);
        ItemMetaDataDbAdapter.getInstance(context).addReadItem(itemMetadata, true);
        // Broadcast the read-later change
        Intent message = new Intent("EVENT_READ_ITEM_CHANGED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(message);
    }

    /**
     * Toggles read-later: previouslySaved true unsaves, false saves. relatedItem.clusters must be
     * non-null, since its fields are read directly.
     */
    public static void saveReadLater(Context context, boolean previouslySaved, RelatedItems relatedItem) {
        ItemMetadata itemMetadata = new ItemMetadata();

        Clusters cluster = relatedItem.clusters;
        itemMetadata.setClusterID(cluster.clusterID);
        itemMetadata.setItemId(relatedItem.getItemID());
        itemMetadata.setRead(false);
        itemMetadata.setLocale(LocaleManager.getInstance().getCurrentLocale().getLang());

        if (previouslySaved) {
            itemMetadata.setReadLater(false);
            relatedItem.setReadLater(false);

            // The count is read after this item's flag is cleared, and the cluster flag drops only
            // when the count reports zero.
            LogUtils.LOGI(TAG, "Number of read later items " + cluster.readLaterCount());
            if (cluster.readLaterCount() == 0) {
                cluster.setReadLater(false);
            }
        } else {
            relatedItem.setReadLater(true);
            itemMetadata.setReadLater(true);

            // Saving any single item marks the whole cluster as read-later.
            cluster.setReadLater(true);

            AnalyticsManager.log("Used saved an item",
                    EventParameter.from("Source", relatedItem.associatedSource),
                    EventParameter.from("Primary topic of item", cluster.getTopicName()));
        }

        // Item, cluster and metadata are persisted after the in-memory changes, so the database
        // gets the toggled values.
        RelatedItemDBAdapter.getInstance(context).updateRelatedItem(relatedItem);
        ClusterDBAdapter.getInstance(context).updateCluster(relatedItem.clusters);
        ItemMetaDataDbAdapter.getInstance(context).addReadItem(itemMetadata, true);

        // Broadcast the read-later change
        Intent message = new Intent("EVENT_READ_ITEM_CHANGED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(message);
    }


    /**
     * Returns an intent for the caller to start; it does not launch the screen itself. The cluster
     * id and shown item id are passed so the coverage screen can load the cluster's items.
     */
    public static Intent goToMoreCoverage(Context mContext, boolean videoCluster, Clusters cluster) {

        final Intent intent = new Intent(mContext, CoverageVideoFeedActivity.class);

        // add cluster-id in intent to fetch all items related to the cluster
        intent.putExtra("bundle_cluster_id", cluster.getId());
        intent.putExtra("bundle_rel_item_id", cluster.getShowedItem().getItemID());

        if (videoCluster) {
            AnalyticsManager.log("User tapped on the videos button");
        } else {
            AnalyticsManager.log("User tapped on more coverage");
        }

        intent.putExtra("bundle_key_is_video", videoCluster);

        return intent;
    }

    /**
     * Reads versionCode for this package. NameNotFoundException is rethrown unchecked, so callers
     * never get a fallback value.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Same lookup as getAppVersion but returns versionName, which may differ from the numeric
     * code.
     */
    public static String getAppVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Returns the index of the last matching id, because the loop keeps overwriting pos. If no id
     * matches the result is 0, the same as a match at index 0; for [5, 7, 5] and 5 the answer is
     * 2.
     */
    public static int getIndex(int itemID, int[] itemIds) {
        int pos = 0;
        int itemsCount = itemIds.length;
        for (int i = 0; i < itemsCount; i++) {
            if (itemID == itemIds[i]) {
                pos = i;
            }
        }
        return pos;
    }

    /**
     * Gets the current registration Id for application on GCM service.
     * <p>
     * If result is empty, the registration Id is invalid and it should be registered again.
     */
    public static String getRegistrationId(Context context) {
        // An empty string means no usable registration: either none is stored, or it was stored
        // under another app version.
        String registrationId = SharedPreference.readString("gcm_reg_id", "");
        if (registrationId.isEmpty()) {
            LogUtils.LOGI("GCM", "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear registration Id since the existing regID
        // is not guaranteed to work with the new app version.
        int registeredVersion = SharedPreference.readInteger("registered_app_ver", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            LogUtils.LOGI("GCM", "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Long variant of getIndex, with the same last-match result and the same 0 when nothing
     * matches.
     */
    public static int getIndex(long itemID, long[] itemIds) {
        int pos = 0;
        int itemsCount = itemIds.length;
        for (int i = 0; i < itemsCount; i++) {
            if (itemID == itemIds[i]) {
                pos = i;
            }
        }
        return pos;
    }


    /**
     * Builds a "/"-separated path of the encoded topic names, sorted case-insensitively.
     */
    public static String getMyTopicUrl(List<Topic> mTopicList) {

        // Empty list input yields an empty string, since neither loop runs.
        String strUrl = "";
        List<String> mStringList = new ArrayList<>();

        for (Topic mTopic : mTopicList) {
            mStringList.add(mTopic.getTopicName());
        }
        // Sorting ignores case, so "Art" and "sports" become "Art/sports" before encoding,
        // whatever order they were listed in.
        Collections.sort(mStringList, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {

                return s1.compareToIgnoreCase(s2);
            }
        });

        int iSize = mStringList.size();
        for (int i = 0; i < iSize; i++) {
            strUrl += UrlEncoder.encode(mStringList.get(i));
            // A separator is added after every name but the last, so the path has no trailing
            // slash.
            if (i < iSize - 1) {
                strUrl += "/";
            }
        }

        return strUrl;
    }

    /**
     * Unconditional form of safeMark: it always wraps, whatever the app language.
     */
    public static String toRTL(String s) {
        return Constants.RLM_STRING + s + Constants.PDF_STRING;
    }

    /**
     * Right-to-left handling across these helpers is tied to the Hebrew app flag, not to the
     * device locale.
     */
    public static boolean isRTL() {
        return ElnoVikApplication.isHebrewApp();
    }

    /**
     * Activity.isDestroyed is unavailable before API 17 (Jelly Bean MR1), so older devices always
     * report not destroyed.
     */
    public static boolean isActivityDestroyed(Activity mActivity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            return false;
        else
            return mActivity.isDestroyed();
    }

    public static List<Long> generateItemsIds(Clusters cluster) {
        final List<Long> ans;
        // A null cluster or null item list yields Collections.emptyList, which is immutable, so
        // callers must not add to the result.
        if (cluster == null || cluster.getRelatedItems() == null) {
            ans = Collections.emptyList();
        } else {
            List<RelatedItems> items = cluster.getRelatedItems();
            // Ids keep the order of the cluster's related-items list.
            ans = new ArrayList<>(items.size());
            for (int i = 0; i < items.size(); i++) {
                ans.add(items.get(i).itemID);
            }
        }
        return ans;
    }

    /**
     * The result holds arr1's elements first, then arr2's; neither input may be null.
     */
    public static long[] concatArrays(long[] arr1, long[] arr2) {
        int totalSize = arr1.length + arr2.length;
        long[] concat = new long[totalSize];
        System.arraycopy(arr1, 0, concat, 0, arr1.length);
        System.arraycopy(arr2, 0, concat, arr1.length, arr2.length);
        return concat;
    }


    /**
     * Returns the device's Android ID.
     *
     * @param mContext application context
     */

    public static String getAndroidUniqueID(Context mContext) {
        return Settings.Secure
                .getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Removes every occurrence of " News" from the localized app name.
     */
    public static String getShortAppName(Context mContext) {
        String appName = mContext.getResources().getString(R.string.app_name);
        return appName.replace(" News", "");
    }


    /**
     * Only left and right padding change; top and bottom keep the view's current values.
     */
    public static void setSidePadding(View convertView, int padding) {
        int paddingTop = convertView.getPaddingTop();
        int paddingBottom = convertView.getPaddingBottom();
        convertView.setPadding(padding, paddingTop, padding, paddingBottom);
    }

    /**
     * Builds the store listing URL for this package using the %1$s positional argument.
     */
    public static String getAppURL(Context context) {
        return String.format("https://market.android.com/details?id=%1$s", context.getPackageName());
    }

    /**
     * Prefers the URL from the app config and falls back to the stored "IOS_CONFIG_LADNING_PAGE"
     * preference; it returns an empty string when neither is set.
     */
    public static CharSequence getLandingPage(Context context) {
        ElnoVikApplication app = (ElnoVikApplication) context.getApplicationContext();
        String url = app.getAppConfig().getAppURL();
        if (TextUtils.isEmpty(url)) {
            url = SharedPreference.readString("IOS_CONFIG_LADNING_PAGE", "");
        }
        return url;
    }

    /**
     * Reads the asset in a single read sized by available(), decodes it as UTF-8, and returns null
     * on any IOException.
     */
    public static String loadFromAsset(Context context, String fileName) {
        String json = null;

        try {
            InputStream is = context.getAssets().open(fileName);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }

        return json;
    }

    /**
     * Writes into the "images" folder of the app cache under one fixed file name, so each call
     * replaces the previous image. Errors are printed and swallowed.
     */
    public static void saveBitmapToInternalCache(Context context, Bitmap bitmap) {
        try {
            File cachePath = new File(context.getCacheDir(), "images");
            cachePath.mkdirs(); // don't forget to make the directory
            FileOutputStream stream = new FileOutputStream(cachePath + "/shared_image.png"); // overwrites this image every time
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lowercases the app name and replaces spaces with underscores, so "My App" becomes "#my_app".
     */
    public static String getAppNameHashTag(Context context) {
        String appName = context.getString(R.string.app_name);
        appName = appName.toLowerCase().replace(" ", "_");
        return "#" + appName;
    }

    /**
     * Builds an android.resource URI of the form package/type/entry from the resource id, which
     * can be passed where a Uri is expected.
     */
    public static Uri ResourceToUri(Context context, int resID) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                context.getResources().getResourcePackageName(resID) + '/' +
                context.getResources().getResourceTypeName(resID) + '/' +
                context.getResources().getResourceEntryName(resID));
    }

    /**
     * Returns true only when Play Services is available, the user is logged in normally or
     * silently, and either the app version changed or the stored device hash is -1.
     */
    public static boolean shouldRegisterForGCM(Context context) {
        // Check device for Play Services APK. If check succeeds, proceed with GCM registration.

        boolean toReturn = false;

        GoogleApiAvailability mGoogleApiAvailability = GoogleApiAvailability.getInstance();
        int playServicesStatus = mGoogleApiAvailability.isGooglePlayServicesAvailable(context);
        if (playServicesStatus == ConnectionResult.SUCCESS) {
            if (CommentsManager.isLoggedIn() || CommentsManager.isLoggedInSilently()) {
                int appVersion = CommonUtilities.getAppVersion(context);
                // Here a missing stored version defaults to the current version, so it counts as
                // unchanged, the opposite of getRegistrationId's default.
                int lastRegisteredVersion = SharedPreference.readInteger("registered_app_ver", appVersion);
                if (appVersion != lastRegisteredVersion) {
                    LogUtils.LOGI("GCM", "New app version detected, re-registering for gcm");
                    toReturn = true;
                } else {
                    // The default of -2 means a missing device hash does not trigger
                    // re-registration; only a stored -1 does.
                    long deviceHash = SharedPreference.readLong("dev_hash", -2);
                    if (deviceHash == -1) {
                        LogUtils.LOGI("GCM", "Invalid deviceHash, re-registering for gcm");
                        toReturn = true;
                    } else {
                        LogUtils.LOGI("GCM", "Already registered with register id (regid) = "
                                + SharedPreference.readString("gcm_reg_id", ""));
                    }
                }
            }

        } else {
            LogUtils.LOGI("GCM", "Should not register for GCM ");
        }
        return toReturn;
    }

    /**
     * Videos are marked read and then played. Articles either skip straight to the site, without
     * marking read, when "skipToSiteEnabled" is on, or are marked read and opened in the item
     * viewer with no comment id.
     */
    public static void onRelatedItemClicked(Context mContext, RelatedItems relatedItem, Clusters clusters, long[] ids,
                                            boolean isViewingNonAssociated) {
        if (relatedItem.getPhoto().getType() == ImageViewAspectRatioUtil.VIDEO) {
            String videoUrl = relatedItem.getUri();

            // Mark article as read
            markArticleAsRead(mContext, relatedItem);

            // Play the video
            CommonUtilities.playVideo(mContext, videoUrl);
        } else {
            if (SharedPreference.readBoolean("skipToSiteEnabled", false)) {
                CommonUtilities.readArticle(mContext, relatedItem);
            } else {
                // Mark the article as read
                CommonUtilities.markArticleAsRead(mContext, relatedItem);
                CommonUtilities.startItemViewActivity(mContext, relatedItem, -1, ids, isViewingNonAssociated);
            }
        }
    }

    /**
     * A commentId of -1 means no comment to focus, so the extra is left out. The index comes from
     * getIndex, so an id missing from ids opens at index 0. mContext must be an Activity for the
     * startActivityForResult call.
     */
    public static void startItemViewActivity(Context mContext, RelatedItems relatedItems, long commentId, long[] ids,
                                             boolean isViewingNonAssociated) {
        Intent i = new Intent(mContext, ItemViewActivity.class);

        // add clicked news item to the bundle
        if (commentId != -1) {
            i.putExtra("bundle_comment_id", commentId);
        }
        i.putExtra("bundle_key_id", ids);
        i.putExtra("bundle_index", CommonUtilities.getIndex(relatedItems.getItemID(), ids));
        i.putExtra("bundle_rel_item_id", relatedItems.getItemID());
        i.putExtra("bundle_showing_cluster", isViewingNonAssociated);

        ((Activity) mContext).startActivityForResult(i, Constants.ITEMVIEW_REQ_CODE);
    }


}
