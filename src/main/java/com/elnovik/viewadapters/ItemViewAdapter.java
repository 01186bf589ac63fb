/*
 * Feeds a RecyclerView that shows one article: row 0 is the article header (title, cover image,
 * metadata, preview, options bar and tags), row 1 is a slot for a single item-view ad, row 2 shows
 * the comment count, and rows from 3 onward mix comments with native ads. Callers supply data
 * through setModels, setComments and setPreviewText, and the header and count rows bind only once
 * setModels has given an item with a cluster. getItemViewType picks each row's kind,
 * onCreateViewHolder inflates it or passes it to the delegates manager, and onBindViewHolder sends
 * it to a bind method. Comment positions are translated between the mixed comment-and-ad region
 * and the plain comment list through the comments ad consumer, and a data observer passes the
 * comment list to that consumer on each full refresh. Two fields shared by the ad bind methods
 * limit how often impression-opportunity events are reported.
 */
package com.elnovik.viewadapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.elnovik.ItemViewActionListener;
import com.elnovik.R;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.extras.DataManager;
import com.elnovik.extras.TagsManager;
import com.elnovik.font.TextViewPlus;
import com.elnovik.fragments.ItemViewFragment;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.model.Badge;
import com.elnovik.model.ClusterComments;
import com.elnovik.model.Clusters;
import com.elnovik.model.Comment;
import com.elnovik.model.CommentMetadata;
import com.elnovik.model.LatestComment;
import com.elnovik.model.Photo;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Tag;
import com.elnovik.nfa.CommentsAdConsumer;
import com.elnovik.nfa.ItemViewAdConsumer;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.ImageViewAspectRatioUtil;
import com.elnovik.utilities.NumberOfVideosInCluster;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.AdapterDelegatesManager;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.ads.NativeAdViewHolder;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.delegators.FallbackAdapterDelegate;
import com.elnovik.viewadapters.v2.delegators.NativeAdDelegate;
import com.elnovik.views.TagView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.elnovik.grow.EventParameter.from;
import static com.elnovik.utilities.LogUtils.LOGI;
import static com.elnovik.utilities.LogUtils.LOGW;

/**
 * Uses the base ViewHolder type because its rows mix header, comment and delegate-built ad
 * holders; each bind method casts to the concrete holder it expects, so every view type must stay
 * paired with its holder class.
 */
public class ItemViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows 0 to 2 are fixed, and every position at or above this value is an offset into the
     * comment region; for example, adapter position 7 is offset 4.
     */
    public static final int HEADER_ITEMS_COUNT = 3;
    private static final String TAG = ItemViewAdapter.class.getCanonicalName();
    /**
     * These are the row kinds this class builds itself. Ad rows use types from the delegates
     * manager, and those types must differ from 0, 2 and 3, or onCreateViewHolder would inflate a
     * header or comment layout for them.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_HEADER_BOTTOM = 2;
    private static final int TYPE_COMMENT = 3;
    private final ItemViewActionListener itemViewActionListener;
    /**
     * When null, the comment region holds only comments and adds no ad rows to the item count.
     */
    @Nullable
    private final CommentsAdConsumer commentsAdConsumer;
    /**
     * When null, row 1 becomes the fallback's empty row.
     */
    @Nullable
    private final ItemViewAdConsumer itemViewAdConsumer;
    private final AdapterDelegatesManager adapterDelegatesManager;

    private ImageLoader imgLoader;
    private Context mContext;
    private RelatedItems item;
    @Nullable
    private ClusterComments comments;
    private Clusters cluster;
    private CommentsManager commentsMgr;
    private TagsManager tagsMgr;
    private int colorUpVoteChecked;
    private int colorDownVoteChecked;
    private int colorVoteDefault;
    private boolean isShowingCluster;
    /**
     * Holds the ad-list index of the last comment ad that reported an impression opportunity. It
     * is reset to -1 whenever the item-view ad binds.
     */
    private int lastCommentAdPosition = -1;
    private String previewText;
    /**
     * Holds a View visibility constant. The default 0 equals View.VISIBLE, so the preview progress
     * bar shows until GONE is passed in.
     */
    private int previewTextVisibility;
    /**
     * Extra sp added to the header's base text sizes.
     */
    private int fontIncrement;
    /**
     * True while the item-view ad may report its next impression opportunity. It is cleared after
     * that report and set again whenever a comment ad binds.
     */
    private boolean reportItemViewAdOpportunity = true;

    public ItemViewAdapter(Context context, ItemViewActionListener itemViewActionListener,
                        @Nullable CommentsAdConsumer commentsAdConsumer,
                        @Nullable ItemViewAdConsumer itemViewAdConsumer) {
        mContext = context;
        this.itemViewActionListener = itemViewActionListener;
        imgLoader = new ImageLoader(mContext);
        commentsMgr = CommentsManager.getInstance(mContext);
        tagsMgr = TagsManager.getInstance(mContext);
        // The vote colors are resolved once here and reused for tinting on every comment bind.
        colorDownVoteChecked = mContext.getResources().getColor(R.color.comment_downvoted);
        colorUpVoteChecked = mContext.getResources().getColor(R.color.comment_upvoted);
        colorVoteDefault = mContext.getResources().getColor(R.color.comment_actions_default);
        this.commentsAdConsumer = commentsAdConsumer;
        this.itemViewAdConsumer = itemViewAdConsumer;
        adapterDelegatesManager = new AdapterDelegatesManager<>(context);
        // Registers the native ad delegate. Any view type not built by this class is created and
        // bound through this manager.
        adapterDelegatesManager.addDelegate(new NativeAdDelegate(context));
        // The observer field is set by its initializer before this constructor body runs, so it is
        // non-null here. It stays registered until unregisterObserver is called.
        registerAdapterDataObserver(observer);
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        if (position == 0) {
            viewType = TYPE_HEADER;
        } else if (position == 1) {
            // Position 1 takes its view type from the delegates for the item-view ad; without an
            // item-view ad consumer it gets the fallback's empty row.
            viewType = itemViewAdConsumer == null ? FallbackAdapterDelegate.VIEW_TYPE_EMPTY
                    : adapterDelegatesManager.getItemViewType(itemViewAdConsumer.getAd(), position);
        } else if(position == 2){
            viewType = TYPE_HEADER_BOTTOM;
        } else {
            // For example, position 5 gives offset 2. If the consumer marks offset 2 as an ad,
            // getAdPosition(2) gives the ad-list index, and the delegates manager picks that ad's
            // view type.
            int commentAdPosInAdapter = position - HEADER_ITEMS_COUNT;
            // Without a comment ad consumer every position past the header is a comment.
            if (commentsAdConsumer != null && commentsAdConsumer.isAdPosition(commentAdPosInAdapter)) {
                NativeAdItem adItem = commentsAdConsumer.getAds().
                        get(commentsAdConsumer.getAdPosition(commentAdPosInAdapter));
                viewType = adapterDelegatesManager.getItemViewType(adItem, commentAdPosInAdapter);
            } else {
                viewType = TYPE_COMMENT;
            }
        }

        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        RecyclerView.ViewHolder holder;
        if (type == TYPE_HEADER) {
            View v = LayoutInflater.from(viewGroup.getContext()).
                    inflate(R.layout.header_itemview, viewGroup, false);
            holder = new HeaderViewHolder(v);
        }else if (type == TYPE_HEADER_BOTTOM) {
            View v = LayoutInflater.from(viewGroup.getContext()).
                    inflate(R.layout.header_itemview_bottom, viewGroup, false);
            holder = new BottomHeaderViewHolder(v);
        } else if (type == TYPE_COMMENT) {
            View v = LayoutInflater.from(viewGroup.getContext()).
                    inflate(R.layout.list_item_comment, viewGroup, false);
            holder = new CommentViewHolder(v);
        } else {
            holder = adapterDelegatesManager.onCreateViewHolder(viewGroup, type);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is recomputed from the position instead of read from the holder, so it follows
        // the ad consumer's current layout.
        int type = getItemViewType(position);
        // Offset into the mixed comment-and-ad region. It is negative for rows 0 to 2, where it
        // goes unused.
        final int commentPosition = position - HEADER_ITEMS_COUNT;
        switch (type) {
            case TYPE_HEADER:
                bindHeader(holder, position);
                break;
            case TYPE_HEADER_BOTTOM:
                bindBottomHeader(holder, position);
                break;
            case TYPE_COMMENT:
                // Comment rows turn the mixed offset into an index in the comment list, skipping
                // the ads before it. Without a consumer, the two values are equal.
                bindComment(holder, commentsAdConsumer == null ? commentPosition : commentsAdConsumer.getRealPosition(commentPosition));
                break;
            default:
                if (holder instanceof FallbackAdapterDelegate.FallbackViewHolder) {
                    // Fallback holders receive the ad from getAd, which may be null when no ad
                    // matches the position.
                    adapterDelegatesManager.onBindViewHolder(getAd(position), position, holder);
                } else {
                    // Position 1 is the only ad slot in the header range, so anything below 3
                    // that reaches here is the item-view ad.
                    if (position < HEADER_ITEMS_COUNT) {
                        bindItemViewAd((NativeAdViewHolder) holder, position);
                    } else {
                        bindCommentAd((NativeAdViewHolder) holder, commentPosition);
                    }
                }
                break;
        }
    }

    @Nullable
    private NativeAdItem getAd(int position) {
        NativeAdItem item = null;

        if (position < HEADER_ITEMS_COUNT && itemViewAdConsumer != null) {
            item = itemViewAdConsumer.getAd();
        } else if (commentsAdConsumer != null) {
            int adPos = commentsAdConsumer.getAdPosition(position - HEADER_ITEMS_COUNT);
            if (adPos < commentsAdConsumer.getAds().size() && adPos >= 0) {
                item = commentsAdConsumer.getAds().get(adPos);
            }
        }

        return item;
    }

    @Override
    public int getItemCount() {
        // The count is the three fixed rows, plus each comment, plus each filled ad. For example,
        // 10 comments and 2 filled ads give 15 rows.
        int commentsCount = comments == null ? 0 : comments.getAllComments().size();
        return HEADER_ITEMS_COUNT + commentsCount + (commentsAdConsumer == null ? 0 : commentsAdConsumer.getFilledAdsCount());
    }

    private void bindComment(final RecyclerView.ViewHolder genericHolder, final int pos) {
        final CommentViewHolder holder = (CommentViewHolder) genericHolder;
        // pos is already an index into the comment list, not an adapter position. An index past
        // the end only logs a warning and leaves the recycled holder's earlier contents in place.
        if (pos >= comments.getAllComments().size()) {
            LOGW(TAG, " binding comment with position " + pos);
        } else {
            final Comment comment = comments.getComment(pos);
            // The metadata carries this user's vote state for the comment, which decides the check
            // and tint of both vote buttons below.
            CommentMetadata metadata = commentsMgr.getMetadata(comment.getId());

            if (comment != null) {
                holder.metadata.setText(CommonUtilities.getCommentMetadataText(comment, mContext));
                holder.metadata.setMovementMethod(LinkMovementMethod.getInstance());
                holder.comment.setText(comment.getBody());
                holder.upVote.setText(comment.getUpVotes() > 0 ? String.valueOf(comment.getUpVotes()) : "");
                holder.upVote.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        commentsMgr.vote(comment, true);
                        // Rebinds this row so the vote buttons show the state the manager now
                        // reports. The adapter position is read at click time because the row may
                        // have moved since it was bound.
                        notifyItemChanged(holder.getAdapterPosition());
                        AnalyticsManager.log("User voted a comment", from("upvote", true));
                    }
                });
                holder.downVote.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        commentsMgr.vote(comment, false);
                        notifyItemChanged(holder.getAdapterPosition());
                        AnalyticsManager.log("User voted a comment", from("upvote", false));
                    }
                });

                // An upvote takes precedence: it checks and tints the up button and resets the
                // down button, and a downvote does the reverse. With no metadata both buttons are
                // reset, which matters because holders are recycled.
                if (metadata != null) {
                    if (metadata.isUpVoted()) {
                        holder.downVote.setChecked(false);
                        UIUtils.tintDrawables(holder.downVote, colorVoteDefault);
                        holder.upVote.setChecked(metadata.isUpVoted());
                        UIUtils.tintDrawables(holder.upVote, colorUpVoteChecked);
                    } else if (metadata.isDownVoted()) {
                        holder.upVote.setChecked(false);
                        UIUtils.tintDrawables(holder.upVote, colorVoteDefault);
                        holder.downVote.setChecked(!metadata.isUpVoted());
                        UIUtils.tintDrawables(holder.downVote, colorDownVoteChecked);
                    }
                } else {
                    holder.upVote.setChecked(false);
                    holder.downVote.setChecked(false);

                    UIUtils.tintDrawables(holder.upVote, colorVoteDefault);
                    UIUtils.tintDrawables(holder.downVote, colorVoteDefault);
                }

                holder.downVote.setText(comment.getDownVotes() > 0 ? String.valueOf(comment.getDownVotes()) : "");
                holder.reply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemViewActionListener.onCommentReplyPressed(comment);
                    }
                });
                // A comment owned in some network but not by this user hides the delete/report
                // action. Ownership in any network also disables voting and reply.
                final boolean isCommentOwner = CommentsManager.isCommentOwner(comment);
                boolean isOwnerOfAnyNetwork = CommentsManager.isCommentOwnerOfAnyNetwork(comment);
                boolean hideAction = isOwnerOfAnyNetwork && !isCommentOwner;

                holder.action.setText(isCommentOwner ? mContext.getString(R.string.delete) :
                        mContext.getString(R.string.report));
                // Owners get a delete confirmation and everyone else gets a report confirmation;
                // both dialogs change data only when the user confirms.
                holder.action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isCommentOwner) {
                            showDeleteDialog(comment, pos);
                        } else {
                            showReportDialog(comment, pos);
                        }
                    }
                });
                holder.action.setVisibility(hideAction ? View.GONE : View.VISIBLE);
                holder.upVote.setEnabled(!isOwnerOfAnyNetwork);
                holder.downVote.setEnabled(!isOwnerOfAnyNetwork);
                holder.reply.setEnabled(!isOwnerOfAnyNetwork);

                imgLoader.loadAvatar(holder.avatar, comment, true);
                holder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opening a profile needs the feature to be supported and a reader badge
                        // on the comment. Without the badge, a dialog says there is no profile;
                        // when the feature is unsupported, the tap does nothing.
                        if (UserProfileManager.isSupported()) {
                            boolean hasProfile = UserProfileManager.hasBadgeOfType(comment.badges, Badge.TYPE_READER);
                            if (hasProfile) {
                                Intent intent = CommonUtilities.generateUserProfileIntent(mContext, comment);
                                mContext.startActivity(intent);
                            } else {
                                new AlertDialog.Builder(mContext).setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setMessage(R.string.no_profile).show();
                            }
                        }
                    }
                });

                // Replies are indented by 42 at the start. Top-level comments reset the margin to
                // 0, because a recycled holder may still carry a reply's indent.
                if (comment.isReply()) {
                    UIUtils.setStartMargin(mContext, holder.container, 42);
                } else {
                    UIUtils.setStartMargin(mContext, holder.container, 0);
                }
            } else {
                holder.comment.setText("error loading comment");
            }
        }
    }

    private void showDeleteDialog(final Comment comment, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.delete_title);
        builder.setMessage(R.string.delete_body);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The list refreshes only when the manager reports success. The full refresh also
                // runs the observer, which hands the updated comment list to the ad consumer
                // before rows rebind.
                if (commentsMgr.delete(comment)) {
                    AnalyticsManager.log("User deleted own comment");
                    notifyDataSetChanged();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Converts a comment index to an adapter position: the first non-ad offset in the mixed region
     * whose real position is that index, shifted past the three header rows.
     */
    private int commentPositionToAdapterPosition(int commentPos) {
        // Starting at the comment index works because ads can only push comments later, never
        // earlier. For example, if offset 1 holds an ad and the consumer maps offset 2 to real
        // position 1 and offset 3 to real position 2, comment 2 tests offset 2, moves to 3 and
        // returns 6. Without a consumer the result is simply commentPos + 3.
        int mixedPos = commentPos;
        while (commentsAdConsumer != null && (commentsAdConsumer.isAdPosition(mixedPos)
                || commentsAdConsumer.getRealPosition(mixedPos) < commentPos)) {
            mixedPos++;
        }
        return mixedPos + HEADER_ITEMS_COUNT;
    }

    private void showReportDialog(final Comment comment, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.report_abuse_title);
        builder.setMessage(R.string.report_abuse_body);
        builder.setPositiveButton(R.string.report, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Uses the same success-gated full refresh as the delete dialog, so a failed
                // report leaves the list as it is.
                if (commentsMgr.report(comment)) {
                    AnalyticsManager.log("User reported abuse a comment");
                    notifyDataSetChanged();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void bindHeader(RecyclerView.ViewHolder genericHolder, int position) {
        final HeaderViewHolder holder = (HeaderViewHolder) genericHolder;

        if (item != null && cluster != null) {
            updateTextSize(holder);

            // Blocked source names are read again and filtered out of the cluster on every bind,
            // and only then is the item to show chosen.
            Set<String> blockedSources = new HashSet<String>(SourceDBAdapter.getInstance(mContext).getAllSourcesNames());
            cluster.filterBlockedSources(blockedSources);
            cluster.setItemToShow(item.getItemID());

            boolean isLandscape = UIUtils.isLandscape(mContext);
            int srcColor = mContext.getResources().getColor(R.color.primary);
            int timeColor = mContext.getResources().getColor(R.color.primary);

            // In landscape, the source and time parts of the metadata are drawn in white rather
            // than the primary color.
            if (isLandscape) {
                srcColor = Color.WHITE;
                timeColor = Color.WHITE;
            }
            holder.metadata.setText(CommonUtilities.getMetadataText(mContext, isShowingCluster, item, srcColor, timeColor, 0));
            int imageType = item.getPhoto().getType();
            // An empty or null preview leaves whatever text the view already holds.
            if (!TextUtils.isEmpty(previewText)) {
                holder.preview.setText(CommonUtilities.safeMark(previewText));
            }

            if (previewTextVisibility == View.GONE) {
                holder.previewTextProgress.hide();
            } else {
                holder.previewTextProgress.show();
            }
            // The cover's layout params are set from the photo type before loading. The no-image
            // and small-image types both run hideImage, yet the load below still runs for every
            // type.
            ImageViewAspectRatioUtil.updateLayoutParams(imageType, holder.cover);
            if (imageType == ImageViewAspectRatioUtil.NO_IMAGE) {
                hideImage(holder);
            } else if (imageType == ImageViewAspectRatioUtil.SMALL_IMAGE) {
                hideImage(holder);
            }
            imgLoader.loadImage(item.getPhoto(), holder.cover, true, new RequestListener<Photo, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, Photo model, Target<GlideDrawable> target, boolean isFirstResource) {
                    // Returning false leaves failure handling to Glide.
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, Photo model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    // Scales the photo's recorded size to the decoded size by the larger axis
                    // ratio, then measures how much of the photo's height the decoded image
                    // covers. For example, a 1000x1000 photo decoded as 1000x300 gives ratios 1.0
                    // and 0.3, a scale of 1.0, and 300 / 1000 = 0.3 shown, so the cover is hidden.
                    int photoWidth = model.getWidth();
                    int photoHeight = model.getHeight();

                    int resourceWidth = resource.getIntrinsicWidth();
                    int resourceHeight = resource.getIntrinsicHeight();

                    float scaledX = resourceWidth / (float) photoWidth;
                    float scaledY = resourceHeight / (float) photoHeight;

                    float scaledBy = Math.max(scaledX, scaledY);
                    float imagePercentShown = resourceHeight / (photoHeight * scaledBy);

                    // hide the cover when only a small part of the image would be visible
                    if (imagePercentShown <= 0.33) {
                        hideImage(holder);
                    } else {
                        // Returning true tells Glide the listener handled the result, so the
                        // drawable reaches the view only through this explicit call; the null
                        // argument means no animation.
                        target.onResourceReady(resource, null);
                    }
                    return true;
                }
            });

            holder.title.setText(CommonUtilities.safeMark(item.getTitle()));

            if (item.isReadLater()) {
                holder.readLaterIcon.setSelected(true);
            }

            // The read marker is shown only when the item's source has been read.
            holder.root.findViewById(R.id.imageViewReadItemWrapper).setVisibility(item.isSourceRead() ? View.VISIBLE : View.GONE);
            initOptionsBar(cluster, holder.root);

            if (TagsManager.canShowTags()) {
                List<Long> itemsIds = DataManager.getInstance().getAllItemIds(cluster);
                List<Tag> tags = tagsMgr.getItemsTags(itemsIds);

                // Five tag views are looked up by position in the container. Each receives the
                // cluster's item ids and the user's vote state, and gets a count only when its tag
                // appears among those items' tags.
                for (int i = 0; i < 5; i++) {
                    int resId = TagView.getResIdByPosition(i);

                    holder.tagsContainer.setVisibility(View.VISIBLE);
                    final TagView tagView = (TagView) holder.tagsContainer.findViewById(resId);
                    tagView.setArticleId(itemsIds, cluster.clusterID, item.itemID, true,cluster.getFirstTopic());
                    tagView.setChecked(tagsMgr.isTagVoted(tagView.getItemTag(), item.itemID));

                    if (tags != null && tags.contains(tagView.getItemTag())) {
                        int count = TagsManager.countOfTag(tags, tagView.getItemTag());
                        tagView.setCount(count);
                    }
                }
            } else {
                holder.tagsContainer.setVisibility(View.GONE);
            }


        } else {
            LOGW(TAG, "Cluster/item is null!");
        }
    }

    private void bindBottomHeader(final RecyclerView.ViewHolder genericHolder, int position) {
        final BottomHeaderViewHolder holder = (BottomHeaderViewHolder) genericHolder;

        if (item != null && cluster != null) {
            LatestComment latestComment = commentsMgr.getLatestComment(cluster.clusterID);
            if(CommentsManager.isEnabled()){
                int totalComments = 0;
                // get number of comments by latestComment object when comments object is null
                if(latestComment != null)
                    totalComments = latestComment.getMaxCommentsInCluster();
                // get accurate number of comments from comments object if it's not null
                if(comments != null){
                    totalComments = comments.getAllComments().size();
                }
                // The text is the count, a space, then the comments string, so a 12 produces "12"
                // followed by that word.
                holder.commentCount.setText(String.valueOf(totalComments).concat(" ").concat(mContext.getString(R.string.comments)));
                holder.commentCount.setVisibility(View.VISIBLE);
            } else {
                holder.commentCount.setVisibility(View.GONE);
            }
        } else {
            LOGW(TAG, "Cluster/item is null!");
        }
    }

    /**
     * The row is shown only when the consumer has loaded, the manager allows ads and an ad is
     * assigned; otherwise it collapses with GONE.
     */
    private void bindItemViewAd(NativeAdViewHolder holder, int position) {
        if (itemViewAdConsumer != null) {
            NativeAdItem ad = itemViewAdConsumer.getAd();
            // Resetting this field makes the next comment ad bound after this one report its
            // opportunity again, even if it is the same ad as before.
            lastCommentAdPosition = -1;
            // report the opportunity once until a comment ad is bound again
            if (reportItemViewAdOpportunity) {
                ad.reportImpressionOpportunityEvent();
                reportItemViewAdOpportunity = false;
            }
            final NativeAdsManager adsManager = itemViewAdConsumer.getAdsManager();
            if (itemViewAdConsumer.isLoaded() && adsManager.canShowAds() && ad.getAssignedAd() != null) {
                holder.root.setVisibility(View.VISIBLE);
                ad.bindView(holder, position);
            } else {
                holder.root.setVisibility(View.GONE);
            }
        } else {
            holder.root.setVisibility(View.GONE);
        }
    }

    /**
     * position is the offset in the mixed region. An index outside the ad list leaves the holder
     * untouched.
     */
    private void bindCommentAd(NativeAdViewHolder holder, int position) {
        final List<NativeAdItem> ads = commentsAdConsumer.getAds();
        final NativeAdsManager adsManager = commentsAdConsumer.getAdsManager();
        int adPos = commentsAdConsumer.getAdPosition(position);
        if (adPos < ads.size() && adPos >= 0) {
            final NativeAdItem nativeAdItem = ads.get(adPos);
            reportItemViewAdOpportunity = true;
            // The same ad bound twice in a row reports only once. For example, binding ad 0, ad 0
            // and ad 1 reports twice, while binding ad 0, ad 1 and ad 0 reports three times.
            if (adPos != lastCommentAdPosition) {
                nativeAdItem.reportImpressionOpportunityEvent();
                lastCommentAdPosition = adPos;
            }
            if (adsManager.canShowAds() && nativeAdItem.getAssignedAd() != null) {
                holder.root.setVisibility(View.VISIBLE);

                nativeAdItem.bindView(holder, position);
            } else {
                holder.root.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Takes the cluster from the item. No refresh is triggered here, so the new models show at the
     * next bind.
     */
    public void setModels(RelatedItems item, boolean isShowingCluster) {
        this.item = item;
        cluster = item.clusters;
        this.isShowingCluster = isShowingCluster;
    }

    /**
     * Ignored while comments are disabled, so the comment region keeps its earlier list, which is
     * empty if none was ever set. No refresh is triggered.
     */
    public void setComments(@Nullable ClusterComments comments) {
        if (CommentsManager.isEnabled()) {
            this.comments = comments;
        }
    }

    /**
     * Only stored here; the text appears at the next header bind.
     */
    public void setPreviewText(String previewText) {
        this.previewText = previewText;
    }

    private void hideImage(HeaderViewHolder holder) {

        LinearLayout options = (LinearLayout) holder.root.findViewById(R.id.options);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) options.getLayoutParams();
        lp.topMargin = 0;
        boolean isLandscape = UIUtils.isLandscape(mContext);
        // The title moves only in landscape and only once the cover has a measured height. It is
        // then moved out of the image area into the fragment container, with a transparent
        // background, wrap-content height, 16dp top padding and black text, and the cover
        // collapses.
        if (isLandscape && holder.cover.getHeight() != 0) {
            ViewGroup titleParent = (ViewGroup) holder.title.getParent();
            titleParent.setBackgroundColor(Color.TRANSPARENT);
            titleParent.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            int padding = CommonUtilities.getSizeInDp(mContext, 16);
            titleParent.setPadding(0, padding, 0, 0);
            holder.title.setTextColor(Color.BLACK);

            ((ViewGroup) titleParent.getParent()).removeView(titleParent);
            LinearLayout fragContainer = (LinearLayout) holder.root.findViewById(R.id.frag_container);
            // Inserts the title directly after the options bar.
            fragContainer.addView(titleParent, fragContainer.indexOfChild(options) + 1);
            ImageViewAspectRatioUtil.updateLayoutParams(ImageViewAspectRatioUtil.NO_IMAGE, holder.cover);
            holder.cover.invalidate();
            holder.cover.setVisibility(View.GONE);
        }
    }

    private void initOptionsBar(Clusters cluster, View parent) {
        int sourcesCount = cluster.getMaxItemsCount();
        int videosCount = NumberOfVideosInCluster.getNumbersOfVideos(cluster.getRelatedItems());

        ImageView imageViewSourcesIcon = (ImageView) parent.findViewById(R.id.imageViewSourcesIcon);
        ImageView imageViewVideosIcon = (ImageView) parent.findViewById(R.id.imageViewVideosIcon);
        ImageView imageViewShareIcon = (ImageView) parent.findViewById(R.id.imageViewShareIcon);
        ImageView imageViewWebviewIcon = (ImageView) parent.findViewById(R.id.imageViewWebviewIcon);

        TextViewPlus textViewSourcesCount = (TextViewPlus) parent.findViewById(R.id.textViewSourcesCount);
        TextViewPlus textViewVideosCount = (TextViewPlus) parent.findViewById(R.id.textViewVideosCount);

        ImageView imageViewReadLaterIcon = (ImageView) parent.findViewById(R.id.imageViewReadLaterIcon);

        ViewGroup readOnSiteContainer = (ViewGroup) parent.findViewById(R.id.containerReadOnSite);

        // One listener built for this cluster and item is attached to every option view that
        // accepts taps.
        ArticleOptionsListener.Builder optionBuilder = new ArticleOptionsListener.Builder();
        ArticleOptionsListener optionListener = optionBuilder.from(mContext).
                cluster(cluster).
                item(item).
                readOnWebListener(itemViewActionListener).
                shareTag(ItemViewFragment.TAG).
                build();

        // With one source or none, the sources icon is disabled, its count is blanked and no
        // listener is attached; for example, 3 sources enable the icon and show "3".
        if (sourcesCount <= 1) {
            imageViewSourcesIcon.setEnabled(false);
            textViewSourcesCount.setText("");
        } else {
            imageViewSourcesIcon.setEnabled(true);
            textViewSourcesCount.setText("" + sourcesCount);

            imageViewSourcesIcon.setOnClickListener(optionListener);
        }

        imageViewWebviewIcon.setOnClickListener(optionListener);
        imageViewReadLaterIcon.setOnClickListener(optionListener);
        readOnSiteContainer.setOnClickListener(optionListener);

        imageViewShareIcon.setOnClickListener(optionListener);

        TextView readOnSiteText = (TextView) readOnSiteContainer.findViewById(R.id.textViewReadOnSite);
        readOnSiteText.setText(mContext.getString(R.string.read_on_site) + " " + item.getAssociatedSource());

        // Likewise, the videos icon is enabled, counted and made tappable only when the cluster's
        // related items include at least one video.
        if (videosCount > 0) {
            imageViewVideosIcon.setEnabled(true);
            textViewVideosCount.setText("" + videosCount);// show number of videos if there are videos

            imageViewVideosIcon.setOnClickListener(optionListener);
        } else {
            imageViewVideosIcon.setEnabled(false);
            textViewVideosCount.setText("");
        }

        // Outside cluster view, both counts are hidden and both icons disabled, overriding the
        // choices above; listeners already attached stay set.
        if (!isShowingCluster) {
            textViewSourcesCount.setVisibility(View.GONE);
            textViewVideosCount.setVisibility(View.GONE);
            imageViewSourcesIcon.setEnabled(false);
            imageViewVideosIcon.setEnabled(false);
        }
    }

    /**
     * Stores the offset and rebinds every row, so the header runs updateTextSize again.
     */
    public void onTextSizeChanged(int ofs) {
        fontIncrement = ofs;
        notifyDataSetChanged();
    }

    private void updateTextSize(HeaderViewHolder holder) {
        // The increment applied comes from the stored "font_size_item" preference, default 0, read
        // on each header bind, and it replaces the field's value.
        fontIncrement = SharedPreference.readInteger("font_size_item", 0);

        // Each base size is a pixel dimension converted to sp and then raised by the increment;
        // for example, a base converting to 16sp with an increment of 2 sets 18sp.
        float defSize = mContext.getResources().getDimensionPixelSize(R.dimen.text_size_medium);
        float sp = CommonUtilities.pixelsToSp(mContext, defSize);
        sp += fontIncrement;
        if (holder.preview != null) {
            holder.preview.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        }

        defSize = mContext.getResources().getDimensionPixelSize(R.dimen.text_size_big);
        sp = CommonUtilities.pixelsToSp(mContext, defSize);
        sp += fontIncrement;
        holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    /**
     * Expects View.GONE to hide the preview progress bar; any other value shows it at the next
     * header bind.
     */
    public void setPreviewTextProgressVisibility(int visibility) {
        previewTextVisibility = visibility;
    }

    /**
     * Returns -1 when no comments are set or the id isn't found. Otherwise the comment's list
     * index becomes an adapter position that accounts for the three fixed rows and any ads before
     * it.
     */
    public int positionOfComment(long commentId) {
        int adapterPosition = -1;

        if (comments != null) {
            Comment cmt = comments.getComment(commentId);

            if (cmt != null) {
                int commentPos = comments.getAllComments().indexOf(cmt);
                adapterPosition = commentPositionToAdapterPosition(commentPos);
            }
        }

        return adapterPosition;
    }

    /**
     * Looks up the header's child views once per inflated layout, so bindHeader never has to
     * search for them on rebinds.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private ContentLoadingProgressBar progress;
        private ContentLoadingProgressBar previewTextProgress;
        private ImageView cover;
        private TextView title;
        private TextView metadata;
        private TextViewPlus preview;
        private ImageView readLaterIcon;
        private ViewGroup tagsContainer;
        private ViewGroup root;

        public HeaderViewHolder(View v) {
            super(v);
            root = (ViewGroup) v;
            progress = (ContentLoadingProgressBar) v.findViewById(R.id.progress);
            previewTextProgress = (ContentLoadingProgressBar) v.findViewById(R.id.preview_progress);
            cover = (ImageView) v.findViewById(R.id.cover);
            title = (TextViewPlus) v.findViewById(R.id.textViewArticleTitle);
            metadata = (TextView) v.findViewById(R.id.metadata);
            preview = (TextViewPlus) v.findViewById(R.id.textViewArticleDesc);
            readLaterIcon = (ImageView) v.findViewById(R.id.imageViewReadLaterIcon);
            tagsContainer = (ViewGroup) v.findViewById(R.id.tags);
        }
    }

    /**
     * Holds only the comment-count text used by bindBottomHeader.
     */
    public static class BottomHeaderViewHolder extends NativeAdViewHolder {
        TextView commentCount;

        public BottomHeaderViewHolder(View v) {
            super(v);
            commentCount = (TextView) v.findViewById(R.id.comments_count);
        }
    }

    /**
     * Fields are looked up once when the holder is created and reused each time bindComment
     * rebinds it.
     */
    public static class CommentViewHolder extends RecyclerView.ViewHolder {
        public ImageView avatar;
        public TextView metadata;
        public TextView comment;
        public CheckedTextView upVote, downVote;
        public TextView reply, action;
        public ViewGroup container;

        public CommentViewHolder(View v) {
            super(v);
            avatar = (ImageView) v.findViewById(R.id.avatar);
            metadata = (TextView) v.findViewById(R.id.metadata);
            comment = (TextView) v.findViewById(R.id.comment);
            upVote = (CheckedTextView) v.findViewById(R.id.upvote);
            downVote = (CheckedTextView) v.findViewById(R.id.down_vote);
            reply = (TextView) v.findViewById(R.id.reply);
            action = (TextView) v.findViewById(R.id.extra_action);
            container = (ViewGroup) v.findViewById(R.id.container);
        }
    }

    /**
     * Only full refreshes reach onChanged, so item-level notifications such as the vote rebinding
     * do not update the ad consumer. The consumer gets the new comment list before the default
     * handling runs.
     */
    private RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            if (comments != null && comments.getAllComments() != null && commentsAdConsumer != null) {
                LOGI(TAG, "onChanged");
                commentsAdConsumer.onDataCountChanged(comments.getAllComments());
            }
            super.onChanged();
        }
    };

    /**
     * Undoes the registration made in the constructor; nothing else in this class removes the
     * observer.
     */
    public void unregisterObserver() {
        unregisterAdapterDataObserver(observer);
    }
}
