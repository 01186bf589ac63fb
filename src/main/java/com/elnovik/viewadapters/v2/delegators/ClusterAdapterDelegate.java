/*
 * Renders Clusters items as RecyclerView rows and picks one of four layouts from two things:
 * whether the shown item's photo has an image, and the list mode (0 versus any other value).
 * getViewType chooses the type, and onCreateViewHolder inflates that layout and caches its views
 * in a BaseClusterViewHolder. onBindViewHolder then fills the row's text, option icons, counts,
 * tags, read markers and latest comment; in search mode it hands off to bindForSearch for a
 * reduced row. fontIncrement is read at construction and changes only through updateFontSize, and
 * every bind reads it. The list mode is read from UIUtils again on each call.
 */
package com.elnovik.viewadapters.v2.delegators;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.elnovik.R;
import com.elnovik.extras.DataManager;
import com.elnovik.extras.TagsManager;
import com.elnovik.font.TextViewPlus;
import com.elnovik.model.Clusters;
import com.elnovik.model.LatestComment;
import com.elnovik.model.Photo;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Tag;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.ImageViewAspectRatioUtil;
import com.elnovik.utilities.NumberOfVideosInCluster;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.ArticleOptionsListener;
import com.elnovik.viewadapters.v2.AdapterDelegate;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;
import com.elnovik.views.TagView;

import java.util.Arrays;
import java.util.List;

/**
 * Adapter delegate that claims every Clusters item and serves the four cluster view types, binding
 * each row from the cluster's currently shown RelatedItems and from the font, list-mode and tag
 * settings.
 */
public class ClusterAdapterDelegate implements AdapterDelegate<Object> {
    /**
     * View type ids returned by getViewType and matched in onCreateViewHolder and bindTags; the
     * NO_IMG variants serve items whose photo has no image, and the COLLAPSED variants serve list
     * modes other than 0.
     */
    public static final int VIEW_TYPE_CLUSTER = 1;
    public static final int VIEW_TYPE_CLUSTER_NO_IMG = 2;
    public static final int VIEW_TYPE_CLUSTER_COLLAPSED = 3;
    public static final int VIEW_TYPE_CLUSTER_COLLAPSED_NO_IMG = 4;
    private final Context context;
    private final LayoutInflater infalter;
    private final ImageLoader imgLoader;
    private final ViewPreloadSizeProvider preLoadSizeProvider;
    /**
     * Fixed list of all four view type ids, returned as-is by getSupportedViewTypes.
     */
    private final List<Integer> viewTypes;
    private final Resources res;
    private SummaryViewAdapter.SummaryClickListener summaryClickListener;
    private final TagsManager tagsManager;
    private final CommentsManager commentsMgr;
    private ArticleOptionsListener.OnReadLaterChangedListener readLaterListener;
    /**
     * Extra sp added to the default text sizes; cached from preferences and refreshed only by
     * updateFontSize.
     */
    private int fontIncrement;
    /**
     * One of the SummaryViewAdapter modes; MODE_MORE_SOURCES and MODE_SEARCH change how rows bind,
     * and any other value binds as a regular row.
     */
    private int mode;
    /**
     * Share tag handed to every ArticleOptionsListener built in onBindViewHolder.
     */
    private String SHARED_FROM = "Summary";

    /**
     * Full constructor; it fetches the TagsManager and CommentsManager singletons and reads the
     * font increment once, so later preference changes need updateFontSize.
     */
    public ClusterAdapterDelegate(Context context,
                                  SummaryViewAdapter.SummaryClickListener summaryClickListener,
                                  ArticleOptionsListener.OnReadLaterChangedListener onReadLaterChangedListener,
                                  ViewPreloadSizeProvider preloadSizeProvider, int mode) {
        this.context = context;
        this.infalter = LayoutInflater.from(context);
        this.imgLoader = new ImageLoader(context);
        this.preLoadSizeProvider = preloadSizeProvider;
        this.viewTypes = Arrays.asList(VIEW_TYPE_CLUSTER, VIEW_TYPE_CLUSTER_COLLAPSED,
                VIEW_TYPE_CLUSTER_COLLAPSED_NO_IMG, VIEW_TYPE_CLUSTER_NO_IMG);
        tagsManager = TagsManager.getInstance(context);
        commentsMgr = CommentsManager.getInstance(context);
        this.summaryClickListener = summaryClickListener;
        this.readLaterListener = onReadLaterChangedListener;
        res = context.getResources();
        fontIncrement = getFontIncrement();
        this.mode = mode;
    }

    /**
     * Convenience constructor that binds rows in SummaryViewAdapter.MODE_REGULAR.
     */
    public ClusterAdapterDelegate(Context context, SummaryViewAdapter.SummaryClickListener summaryClickListener,
                                  ArticleOptionsListener.OnReadLaterChangedListener onReadLaterChangedListener,
                                  ViewPreloadSizeProvider preloadSizeProvider) {
        this(context, summaryClickListener, onReadLaterChangedListener, preloadSizeProvider, SummaryViewAdapter.MODE_REGULAR);
    }

    /**
     * Matches on type alone and ignores position, so every Clusters instance is handled here.
     */
    @Override
    public boolean isForViewType(@NonNull Object item, int position) {
        return item instanceof Clusters;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Starts from the full-image layout, so a view type outside the four constants still
        // inflates list_item_image2.
        int resourceId = R.layout.list_item_image2;

        switch (viewType) {
            case VIEW_TYPE_CLUSTER:
                resourceId = R.layout.list_item_image2;
                break;

            case VIEW_TYPE_CLUSTER_COLLAPSED:
                resourceId = R.layout.list_item_collapsed;
                break;

            case VIEW_TYPE_CLUSTER_NO_IMG:
                resourceId = R.layout.list_item_no_image2;
                break;

            case VIEW_TYPE_CLUSTER_COLLAPSED_NO_IMG:
                resourceId = R.layout.list_item_no_image_collapsed;
                break;

        }
        View v = infalter.inflate(resourceId, parent, false);
        BaseClusterViewHolder holder = new BaseClusterViewHolder(v);
        // Only the full-image type is resized to the LARGE_IMAGE aspect ratio, applied to the
        // cover, its gradient and the tag chooser panel.
        if (viewType == VIEW_TYPE_CLUSTER) {
            ImageViewAspectRatioUtil.updateLayoutParams(ImageViewAspectRatioUtil.LARGE_IMAGE, holder.cover);
            ImageViewAspectRatioUtil.updateLayoutParams(ImageViewAspectRatioUtil.LARGE_IMAGE, holder.coverGradient);
            // Runs after the gradient gets the LARGE_IMAGE size and halves it with integer
            // division; a computed height of 401 px becomes 200 px.
            holder.coverGradient.getLayoutParams().height = holder.coverGradient.getLayoutParams().height / 2;
            ImageViewAspectRatioUtil.updateLayoutParams(ImageViewAspectRatioUtil.LARGE_IMAGE, holder.chooseTag);
        }
        return holder;


    }

    @Override
    public void onBindViewHolder(@NonNull Object item, int position, @NonNull RecyclerView.ViewHolder holder) {
        // List mode and view type are worked out again on every bind, so a settings change shows
        // up on the next bind without recreating the holder.
        int listMode = UIUtils.getListMode(context);
        int viewType = getViewType(item, position);

        boolean isMoreSourcesList = false;
        // mode 1: list of more sources
        if (mode == SummaryViewAdapter.MODE_MORE_SOURCES) {
            isMoreSourcesList = true;
        }

        final Clusters cluster = (Clusters) item;

        // All text, icons and tag state in this row come from the cluster's currently shown item
        // rather than from the cluster as a whole.
        final RelatedItems relatedItems = cluster.getShowedItem();

        final BaseClusterViewHolder vh = (BaseClusterViewHolder) holder;
        // mode 2: search results
        if (mode == SummaryViewAdapter.MODE_SEARCH) {
            bindForSearch(vh, cluster, relatedItems);
        } else {
            vh.description.setText(relatedItems.getPreviewText());
            vh.title.setText(CommonUtilities.safeMark(relatedItems.title));

            // -1 is passed through as the source and time colors unless collapse mode is on, where
            // both take the primary color.
            int srcColor = -1, timeColor = -1;
            if (UIUtils.isCollapseMode(context)) {
                srcColor = context.getResources().getColor(R.color.primary);
                timeColor = context.getResources().getColor(R.color.primary);
            }
            vh.metadata.setText(CommonUtilities.getMetadataText(context, isMoreSourcesList, relatedItems, srcColor, timeColor, listMode));
            // The description is shown only for non-empty preview text; otherwise it is hidden and
            // cleared so a recycled row does not keep old text.
            if (!TextUtils.isEmpty(relatedItems.getPreviewText())) {
                vh.description.setVisibility(View.VISIBLE);
                vh.description.setText(CommonUtilities.safeMark(relatedItems.getPreviewText()));
            } else {
                vh.description.setVisibility(View.GONE);
                vh.description.setText("");
            }

            ArticleOptionsListener.Builder optionBuilder = new ArticleOptionsListener.Builder();


            // A single listener built for this bind serves the sources, videos, web, read-later
            // and share icons and carries the cluster, the shown item and the read-later callback.
            final ArticleOptionsListener optionsListener = optionBuilder
                    .from(context)
                    .cluster(cluster)
                    .item(relatedItems)
                    .shareTag(SHARED_FROM)
                    .readLaterListener(readLaterListener)
                    .build();

            //text size by settings
            setTextsSize(vh);
            //sources count
            final int sourcesCount = cluster.getMaxItemsCount();
            // The sources badge is active only for more than one source outside the more-sources
            // list; a count of 3 shows "3", while a count of 1 disables the icon and clears the
            // text.
            if (sourcesCount > 1 && !isMoreSourcesList) {
                vh.sourcesIcon.setEnabled(true);
                vh.sourcesCount.setText(String.valueOf(sourcesCount));
                vh.sourcesIcon.setOnClickListener(optionsListener);
            } else {
                vh.sourcesIcon.setEnabled(false);
                vh.sourcesCount.setText("");
            }

            //Videos count
            int videosCount = NumberOfVideosInCluster.getNumbersOfVideos(cluster.getRelatedItemsFiltered());
            // Same rule for videos: any non-zero count enables the icon and shows the number, and
            // zero or the more-sources list disables it with empty text.
            if (videosCount != 0 && !isMoreSourcesList) {
                vh.videosIcon.setEnabled(true);
                vh.videosCount.setText(String.format("%d", videosCount));
                vh.videosIcon.setOnClickListener(optionsListener);
            } else {
                vh.videosCount.setText("");
                vh.videosIcon.setEnabled(false);
            }
            //webview
            vh.webIcon.setOnClickListener(optionsListener);

            //read later

            vh.readLaterIcon.setOnClickListener(optionsListener);
            // Selected state mirrors the shown item's read-later flag, so the icon reflects the
            // current value on each bind.
            vh.readLaterIcon.setSelected(relatedItems.isReadLater());
            //share
            vh.shareIcon.setOnClickListener(optionsListener);

            // The cover and the play icon are only touched when the photo has an image; image-less
            // items normally get a NO_IMG layout from getViewType.
            final Photo photo = relatedItems.getPhoto();
            if (photo.hasImage()) {
                imgLoader.loadImage(relatedItems.getPhoto()).into(vh.cover);
                // Passing the cover to the preload size provider lets preloading use the cover's
                // size; the provider is optional.
                if (preLoadSizeProvider != null) {
                    preLoadSizeProvider.setView(vh.cover);
                }
                // Not every layout has a play icon, so it is checked for null before its
                // visibility is set.
                if (vh.playIcon != null) {
                    // photo type 4 is a video
                    if (photo.getType() == ImageViewAspectRatioUtil.VIDEO) {
                        vh.playIcon.setVisibility(View.VISIBLE);
                    } else {
                        vh.playIcon.setVisibility(View.GONE);
                    }
                }

            }
            // A tap on the row reports the shown item and its cluster to the summary listener, if
            // one was supplied.
            vh.parent.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (summaryClickListener != null) {
                        summaryClickListener.onRelatedItemClicked(relatedItems, cluster);
                    }
                }
            });
            // A long press returns true, so it consumes the event even when no listener is set.
            vh.parent.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (summaryClickListener != null) {
                        summaryClickListener.onRelatedItemLongClickListener(relatedItems, cluster);
                    }
                    return true;
                }
            });


            // With tags disabled globally, the whole tag area is hidden instead of bound.
            if (TagsManager.canShowTags()) {
                bindTags(viewType, vh, cluster, relatedItems);
            } else {
                hideTag(vh);
            }

            // In the more-sources list the read marker follows the single source's flag; elsewhere
            // it follows the cluster's flag.
            boolean isRead = false;
            if (isMoreSourcesList) {
                isRead = relatedItems.isSourceRead;
            } else {
                isRead = cluster.isClusterRead;
            }
            if (isRead) {
                vh.readIndicatorBackLayer.setVisibility(View.VISIBLE);
                // and the colored
                vh.readIndicator.setVisibility(View.VISIBLE);
            } else {
                vh.readIndicatorBackLayer.setVisibility(View.GONE);
                // and the colored
                vh.readIndicator.setVisibility(View.GONE);
            }

            //  Hide text preview if text size is big
            if (listMode == 1) {
                // In list mode 1 any positive font increment hides the preview and lets the title
                // use 3 lines; with increment 0 the title gets 2 lines and the preview shows only
                // if it has text.
                if (fontIncrement >= 1) {
                    vh.description.setVisibility(View.GONE);
                    vh.title.setMaxLines(3);
                } else {
                    vh.description.setVisibility(TextUtils.isEmpty(relatedItems.getPreviewText()) ? View.GONE : View.VISIBLE);
                    vh.title.setMaxLines(2);
                }
            } else if (!TextUtils.isEmpty(relatedItems.getPreviewText())) {
                vh.title.setMaxLines(2);
                vh.description.setVisibility(View.VISIBLE);
            }


            //Latest comment
            if (CommentsManager.isEnabled()
                    && !isMoreSourcesList) {
                // The latest comment is looked up by cluster id, so every source of a cluster
                // shares the same comment data.
                final LatestComment latestComment = commentsMgr.getLatestComment(cluster.clusterID);
                if (shouldHideCommentCount(latestComment)) {
                    hideCommentsCount(vh);
                } else if (listMode == 0) {
                    vh.commentsDivider.setVisibility(View.VISIBLE);
                    vh.latestComment.setVisibility(View.VISIBLE);
                    vh.commentsCount.setVisibility(View.VISIBLE);
                    vh.latestComment.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (summaryClickListener != null) {
                                // Opening the latest comment passes the shown item and the id of
                                // the last comment.
                                summaryClickListener.onLatestCommentClick(relatedItems, latestComment.getLastComment().getId());
                            }

                        }
                    });
                    vh.commentsCount.setText(CommonUtilities.getCommentsCountText(context, latestComment));
                    vh.nickname.setText(latestComment.getLastComment().getDisplayName());
                    vh.commentBody.setText(latestComment.getLastComment().getBody());
                    imgLoader.loadAvatar(vh.avatar, latestComment.getLastComment());
                } else {
                    int commentsCount = latestComment.getMaxCommentsInCluster();
                    vh.commentsCount.setText(String.valueOf(commentsCount));
                    UIUtils.tintNinePatch(vh.commentsCount, res.getColor(R.color.primary));
                    vh.commentsCount.setVisibility(View.VISIBLE);
                }
            } else {
                hideCommentsCount(vh);
            }
        }
    }

    /**
     * Reduced binding for search results: title, preview and associated source as metadata, with
     * the options bar, read markers, tags and comment views hidden and only the plain row click
     * wired.
     */
    private void bindForSearch(final BaseClusterViewHolder vh,
                               final Clusters cluster,
                               final RelatedItems relatedItems) {
        vh.description.setText(relatedItems.getPreviewText());

        vh.metadata.setText(relatedItems.associatedSource);
        vh.title.setText(relatedItems.title);
        vh.articleOptions.setVisibility(View.GONE);
        vh.readIndicator.setVisibility(View.GONE);
        vh.readIndicatorBackLayer.setVisibility(View.GONE);
        hideTag(vh);
        hideCommentsCount(vh);
        vh.parent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (summaryClickListener != null) {
                    summaryClickListener.onRelatedItemClicked(relatedItems, cluster);
                }
            }
        });
    }


    /**
     * The latest-comment block and divider are hidden only in list mode 0, while the count is
     * hidden in every mode.
     */
    private void hideCommentsCount(BaseClusterViewHolder vh) {
        if (UIUtils.getListMode(context) == 0) {
            vh.latestComment.setVisibility(View.GONE);
            vh.commentsDivider.setVisibility(View.GONE);
        }
        vh.commentsCount.setVisibility(View.GONE);
    }

    /**
     * Binds the tag area: the most voted tag badge, the five-slot tag chooser panel with its open
     * and close actions, and per-type styling and sizing of that panel.
     */
    private void bindTags(int itemType, final BaseClusterViewHolder holder, final Clusters cluster, final RelatedItems item) {
        // Tags are collected across the ids of all items in the cluster, and the most voted one is
        // chosen with respect to the shown item's id.
        final List<Long> itemsIds = DataManager.getInstance().getAllItemIds(cluster);
        List<Tag> itemTags = tagsManager.getItemsTags(itemsIds);
        Tag mostVoted = tagsManager.getMostVotedTag(itemTags, item.itemID);
        if (mostVoted != null) {
            if (holder.coverGradient != null) {
                holder.coverGradient.setVisibility(View.VISIBLE);
            }
            holder.tagsMetadataParent.setVisibility(View.VISIBLE);
            holder.mostVotedTag.setVisibility(View.VISIBLE);
            holder.mostVotedTagCount.setVisibility(View.VISIBLE);
            holder.mostVotedTag.setText(mostVoted.getName());

            holder.mostVotedTagCount.setText(String.valueOf(mostVoted.getCount()));
            holder.chooseTag.setVisibility(View.GONE);
            // mutate() gives this view its own drawable state, so recoloring the badge does not
            // change other views that share the same background resource.
            GradientDrawable background = (GradientDrawable) holder.mostVotedTag.getBackground().mutate();

            int bgColor = mostVoted.getColor();
            background.setColor(bgColor);
            holder.mostVotedTag.setTextColor(Color.WHITE);
            // Resets to a filled badge with white text and a zero-width stroke so recycled rows
            // lose earlier styling; if the user voted this tag, the badge inverts to a white fill
            // with a 1 dp colored stroke and colored text.
            background.setStroke(CommonUtilities.getSizeInDp(context, 0), 0);
            if (tagsManager.isTagVoted(mostVoted, item.itemID)) {
                holder.mostVotedTag.setTextColor(bgColor);
                background.setStroke(CommonUtilities.getSizeInDp(context, 1), bgColor);
                background.setColor(Color.WHITE);
            }
        } else {
            hideTag(holder);
            // Without a most voted tag, the full-image layout still keeps its tag bar and gradient
            // visible, while other layouts keep everything hidden.
            if (itemType == VIEW_TYPE_CLUSTER) {
                holder.tagsMetadataParent.setVisibility(View.VISIBLE);
                if (holder.coverGradient != null) {
                    holder.coverGradient.setVisibility(View.VISIBLE);
                }
            }
        }

        // Each of the five TagView slots is found by position, bound to the cluster's item ids,
        // checked if the user voted its tag, and given a count from itemTags, or 0 when the tag
        // list is null.
        for (int i = 0; i < 5; i++) {
            int resId = TagView.getResIdByPosition(i);
            TagView tagView = (TagView) holder.chooseTag.findViewById(resId);
            tagView.setArticleId(itemsIds, cluster.clusterID, item.itemID, false, cluster.getFirstTopic());
            tagView.setChecked(tagsManager.isTagVoted(tagView.getItemTag(), item.itemID));
            if (itemTags != null) {
                int count = TagsManager.countOfTag(itemTags, tagView.getItemTag());
                tagView.setCount(count);
            } else {
                tagView.setCount(0);
            }
        }
        // Tapping the tag bar shows the chooser; on Lollipop and above it grows as a circular
        // reveal from the top-left corner with a radius of twice the larger side, so a 300x200 px
        // panel gets a radius of 600.
        holder.tagsMetadataParent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (UIUtils.isLollipopAndAbove()) {
                    ViewAnimationUtils.createCircularReveal(holder.chooseTag, 0, 0, 0,
                            Math.max(holder.chooseTag.getWidth() * 2, holder.chooseTag.getHeight() * 2)).start();
                }

                holder.chooseTag.setVisibility(View.VISIBLE);
                // The empty click listener makes the open panel clickable, so taps on it stop at
                // the panel.
                holder.chooseTag.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    }
                });
            }
        });
        // Closing makes the chooser invisible and removes its click listener, undoing what the
        // open action set.
        holder.closeMoreTags.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                holder.chooseTag.setVisibility(View.INVISIBLE);

                holder.chooseTag.setOnClickListener(null);
            }
        });

        // Per-type styling: the full-image type uses a white more-tags icon and no divider, and
        // the no-image type shows the divider with a gray icon.
        if (itemType == VIEW_TYPE_CLUSTER) {
            UIUtils.tintImageView(holder.moreTags, Color.WHITE);
            holder.tagsMetadataParent.findViewById(R.id.tag_divider).setVisibility(View.GONE);
        } else if (itemType == VIEW_TYPE_CLUSTER_NO_IMG) {
            // On each layout change the chooser's height is set to the row's measured height, so
            // the panel covers the whole row.
            holder.parent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    holder.chooseTag.getLayoutParams().height = holder.parent.getMeasuredHeight();
                }
            });
            holder.tagsMetadataParent.findViewById(R.id.tag_divider).setVisibility(View.VISIBLE);
            UIUtils.tintImageView(holder.moreTags, res.getColor(R.color.action_gray));
        } else if (itemType == VIEW_TYPE_CLUSTER_COLLAPSED_NO_IMG) {
            holder.parent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    holder.chooseTag.getLayoutParams().height = holder.parent.getMeasuredHeight();
                }
            });
            if (mostVoted != null) {
                // In the collapsed no-image layout the count badge takes a darker shade of the
                // tag's color, using a mutated drawable like the name badge.
                GradientDrawable background = (GradientDrawable) holder.mostVotedTagCount.getBackground().mutate();

                int bgColor = mostVoted.getColor();
                bgColor = UIUtils.getDarkerColor(bgColor);
                background.setColor(bgColor);
            }
        } else if (itemType == VIEW_TYPE_CLUSTER_COLLAPSED) {
            holder.parent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    holder.chooseTag.getLayoutParams().height = holder.parent.getMeasuredHeight();
                }
            });
        }
    }

    /**
     * Hides every tag view, including the gradient when the layout has one, and leaves listeners
     * and TagView state untouched.
     */
    private void hideTag(BaseClusterViewHolder holder) {
        holder.tagsMetadataParent.setVisibility(View.GONE);
        if (holder.coverGradient != null) {
            holder.coverGradient.setVisibility(View.GONE);
        }
        holder.chooseTag.setVisibility(View.GONE);
        holder.mostVotedTag.setVisibility(View.GONE);
        holder.mostVotedTagCount.setVisibility(View.GONE);
    }

    @Override
    public int getViewType(Object item, int position) {
        Clusters clusters = (Clusters) item;
        RelatedItems relatedItems = clusters.getShowedItem();
        int listMode = UIUtils.getListMode(context);
        final boolean hasImage = relatedItems.getPhoto().hasImage();
        return listMode == 0 ?
                (hasImage ? VIEW_TYPE_CLUSTER : VIEW_TYPE_CLUSTER_NO_IMG)
                : (hasImage ? VIEW_TYPE_CLUSTER_COLLAPSED : VIEW_TYPE_CLUSTER_COLLAPSED_NO_IMG);
    }

    @Override
    public List<Integer> getSupportedViewTypes() {
        return viewTypes;
    }

    /**
     * Hides comments when there is no data or the cluster's maximum count is 0 or less; in list
     * mode 0 a missing last comment also hides them, because that mode shows its body and avatar.
     */
    private boolean shouldHideCommentCount(LatestComment latestComment) {
        return latestComment == null
                || latestComment.getMaxCommentsInCluster() <= 0
                || (UIUtils.getListMode(context) == 0 && latestComment.getLastComment() == null);
    }

    /**
     * Each default size is read in pixels, converted to sp, and raised by fontIncrement; a small
     * size of 12 sp with increment 2 becomes 14 sp, and the title starts from medium in collapse
     * mode and big otherwise.
     */
    protected void setTextsSize(BaseClusterViewHolder holder) {
        float defSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_small);
        float sp = CommonUtilities.pixelsToSp(context, defSize);
        sp += fontIncrement;
        holder.description.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        if (UIUtils.isCollapseMode(context)) {
            defSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_medium);
        } else {
            defSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_big);
        }

        sp = CommonUtilities.pixelsToSp(context, defSize);
        sp += fontIncrement;
        holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    /**
     * Collapse mode and the regular list keep separate font-size preferences, and each defaults to
     * 0 when unset.
     */
    public int getFontIncrement() {
        return UIUtils.isCollapseMode(context) ? SharedPreference.readInteger("font_size_collapsed", 0) : SharedPreference.readInteger("font_size", 0);
    }


    /**
     * Caches every view a cluster row may use; views absent from the inflated layout end up null,
     * which is why the gradient and play icon are checked before use.
     */
    public class BaseClusterViewHolder extends RecyclerView.ViewHolder {
        ViewGroup parent;
        TextView title;
        TextView description;
        ImageView cover;
        View coverGradient;
        TextView metadata;
        View readIndicator;
        View readIndicatorBackLayer;
        ViewGroup latestComment;
        TextView nickname;
        TextView commentsCount;
        TextView commentBody;
        ImageView avatar;
        View commentsDivider;
        ImageView moreTags;
        ViewGroup chooseTag;

        ViewGroup tagsMetadataParent;
        ImageView closeMoreTags;
        TextView mostVotedTag;
        TextView mostVotedTagCount;
        ViewGroup articleOptions;
        ImageView readItemIcon;
        ImageView sourcesIcon;
        ImageView videosIcon;
        ImageView shareIcon;
        ImageView webIcon;
        TextView videosCount;
        TextView sourcesCount;
        ImageView readLaterIcon;
        ImageView playIcon;

        /**
         * Looks up all views once per holder; the video and source counts are cast to TextViewPlus
         * and then kept as plain TextView fields.
         */
        public BaseClusterViewHolder(View v) {
            super(v);
            parent = (ViewGroup) v.findViewById(R.id.parent);
            title = (TextView) v.findViewById(R.id.title);
            description = (TextView) v.findViewById(R.id.description);
            cover = (ImageView) v.findViewById(R.id.cover);
            coverGradient = v.findViewById(R.id.cover_gradient);
            metadata = (TextView) v.findViewById(R.id.metadata);
            readIndicator = v.findViewById(R.id.read_indicator);
            readIndicatorBackLayer = v.findViewById(R.id.read_indicator_back_layer);
            latestComment = (ViewGroup) v.findViewById(R.id.latest_comment_container);
            nickname = (TextView) v.findViewById(R.id.nickname);
            commentsCount = (TextView) v.findViewById(R.id.comments_count);
            commentBody = (TextView) v.findViewById(R.id.comment);
            avatar = (ImageView) v.findViewById(R.id.avatar);
            commentsDivider = v.findViewById(R.id.divider);
            moreTags = (ImageView) v.findViewById(R.id.more_tags);
            chooseTag = (ViewGroup) v.findViewById(R.id.choose_tag);
            tagsMetadataParent = (ViewGroup) v.findViewById(R.id.tags_metadata_parent);
            closeMoreTags = (ImageView) v.findViewById(R.id.tags_close);
            mostVotedTag = (TextView) v.findViewById(R.id.most_voted_tag_name);
            mostVotedTagCount = (TextView) v.findViewById(R.id.most_voted_tag_count);
            articleOptions = (ViewGroup) v.findViewById(R.id.articles_options);
            readItemIcon = (ImageView) v.findViewById(R.id.imageViewReadItem);
            sourcesIcon = (ImageView) v.findViewById(R.id.imageViewSourcesIcon);
            videosIcon = (ImageView) v.findViewById(R.id.imageViewVideosIcon);
            shareIcon = (ImageView) v.findViewById(R.id.imageViewShareIcon);
            webIcon = (ImageView) v.findViewById(R.id.imageViewWebviewIcon);
            videosCount = (TextViewPlus) v.findViewById(R.id.textViewVideosCount);
            sourcesCount = (TextViewPlus) v.findViewById(R.id.textViewSourcesCount);
            commentsCount = (TextView) v.findViewById(R.id.comments_count);
            readLaterIcon = (ImageView) v.findViewById(R.id.imageViewReadLaterIcon);
            playIcon = (ImageView) v.findViewById(R.id.ic_video_play);
        }

    }

    /**
     * Listeners are captured when each row binds, so a new read-later listener reaches only rows
     * bound after this call.
     */
    public void setOnReadLaterChangedListener(ArticleOptionsListener.OnReadLaterChangedListener onReadLaterChangedListener) {
        this.readLaterListener = onReadLaterChangedListener;
    }

    /**
     * Re-reads the preference for the current mode; rows pick up the new size the next time they
     * are bound.
     */
    public void updateFontSize() {
        fontIncrement = getFontIncrement();
    }
}
