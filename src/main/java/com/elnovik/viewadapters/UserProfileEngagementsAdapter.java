/*
 * Renders a user's engagement feed in a RecyclerView: badge events, replies and votes on comments,
 * and tagged items. Callers hand over the engagement list and profile through setUserProfileData,
 * and setDisplayName supplies the name and the current-user flag that the strings helper is
 * initialized with. getItemViewType maps each engagement type string to one of three view types,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder sends each row to its
 * binder. A row click marks the engagement as clicked in UserProfileManager, passes it to the
 * listener and logs an analytics event.
 */
package com.elnovik.viewadapters;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.Badge;
import com.elnovik.model.Photo;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserEngagementsDetails;
import com.elnovik.model.UserProfile;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.CreateBadgeTask;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.UIUtils;
import com.elnovik.utilities.strings.DefaultStringsHelper;
import com.elnovik.utilities.strings.IStringHelper;

import java.util.ArrayList;
import java.util.List;

public class UserProfileEngagementsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    /**
     * Starts as an empty list, so the feed shows no rows until data arrives; setUserProfileData
     * later replaces it with the caller's list object itself.
     */
    private List<UserEngagement> engagements;
    private Resources mRes;
    private ImageLoader imgLoader;
    private UserProfileManager mUserProfileManager;
    private UserProfile userProfile;
    /**
     * Drives both the unseen-background highlighting and the "Self" parameter of the click
     * analytics event.
     */
    private boolean isCurrentUser;
    private String mDisplayName;
    private String referName;
    private String owner;
    private LayoutInflater inflater;
    /**
     * While null, row clicks do nothing at all: nothing is marked clicked and nothing is logged.
     */
    private OnEngagementClickListener listener;
    private IStringHelper stringsHelper;

    private static final int TYPE_ENGAGEMENT = 1;
    private static final int TYPE_BADGE = 2;
    /**
     * Rows of any engagement type not listed in getItemViewType get this type and are collapsed
     * rather than shown.
     */
    private static final int TYPE_UNKNOWN = -1;
    
    public UserProfileEngagementsAdapter(Context context) {
        super(); 
        mContext = context;
        engagements = new ArrayList<>();
        mRes = mContext.getResources();
        imgLoader = new ImageLoader(context);
        mUserProfileManager = UserProfileManager.getInstance(mContext);
        inflater = LayoutInflater.from(context);
        stringsHelper = DefaultStringsHelper.create(context);
    }    

    /**
     * Rows already on screen are not refreshed here, because nothing calls notifyDataSetChanged;
     * their text only changes when they are next bound.
     */
    public void setDisplayName(String displayName, boolean isCurrentUser){
        mDisplayName = displayName;
        this.isCurrentUser = isCurrentUser;
        // For the current user the localized "you" and "your" strings are used; for anyone else
        // both values are the plain display name.
        this.referName = this.isCurrentUser ? mRes.getString(R.string.you) :  mDisplayName;
        owner = this.isCurrentUser ? mRes.getString(R.string.your) :  mDisplayName;
        stringsHelper.init(mDisplayName, this.isCurrentUser);
    }
    
    public void setUserProfileData(ArrayList<UserEngagement> engagements, UserProfile userProfile){
        // If either argument is null the whole call is ignored, so the previous list and profile
        // stay in place and no refresh happens.
        if(engagements == null || userProfile == null) return;
        this.engagements = engagements;
        this.userProfile = userProfile;
        notifyDataSetChanged();
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        RecyclerView.ViewHolder vh;
        if(type == TYPE_ENGAGEMENT){
            View v = inflater.inflate(R.layout.list_item_engagement, viewGroup, false);
            vh = new EngagementViewHolder(v);
        }else if(type == TYPE_BADGE){
            View v = inflater.inflate(R.layout.list_item_engagement_badge, viewGroup, false);
            vh = new BadgeEngagementViewHolder(v);
        }else{
            // Unknown types reuse the badge layout and holder, which is what lets onBindViewHolder
            // cast the holder to BadgeEngagementViewHolder for TYPE_UNKNOWN.
            View v = inflater.inflate(R.layout.list_item_engagement_badge, viewGroup, false);
            vh = new BadgeEngagementViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is recomputed from the same list that was used when the holder was created, so
        // each cast below matches the holder class built for that type.
        int type = getItemViewType(position);
        switch(type){
        case TYPE_BADGE:
            bindBadgeEngagement((BadgeEngagementViewHolder)holder, position);
            break;
        case TYPE_ENGAGEMENT:
            bindEngagement((EngagementViewHolder)holder, position);
            break;
        case TYPE_UNKNOWN:
            bindUnknown((BadgeEngagementViewHolder)holder, position);
            break;
        }
    } 
    
    private void bindBadgeEngagement(BadgeEngagementViewHolder holder, int position){
        // Holders are recycled, so visibility is set again on every bind rather than relying on
        // the inflated default.
        holder.container.setVisibility(View.VISIBLE);
        UserEngagement eng = engagements.get(position);
        bindOnClickListener(holder.container, eng);
        setContainerBackground(holder.container, eng);
        // The badge is rebuilt from the engagement details and used twice: for the "obtained" text
        // and for drawing the badge image.
        Badge badge = new Badge();
        badge.ownedLevel = eng.getDetails().ownedLevel;
        badge.badgeType = eng.getDetails().badgeType;
        badge.subsystem = eng.getDetails().subsystem;
        // Only the three badge types reach this method, so exactly one of these branches sets the
        // text.
        if("BADGE-OBTAINED".equals(eng.getEngagementType())){
            holder.text.setText(stringsHelper.getBadgeObtainedString(badge));
        }else if("BADGE-GOT-DUSTY".equals(eng.getEngagementType())){
            holder.text.setText(mContext.getString(R.string.badge_got_dusty));
        }else if("BADGE-CLEAN-AGAIN".equals(eng.getEngagementType())){
            holder.text.setText(mContext.getString(R.string.badge_cleaned_title));
        }
        // A new task is started on the shared thread pool for each bind, so several badge images
        // can load at once.
        CreateBadgeTask task = new CreateBadgeTask();
        task.init(holder.image, userProfile, badge, false);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
       
        String time = DateTimeUtil.getFormatedTime(eng.getTime());
        holder.metadata.setText(time);
    }
    
    private void bindEngagement(EngagementViewHolder holder, int position){
        UserEngagement eng = engagements.get(position);
        String type = eng.getEngagementType();
        bindOnClickListener(holder.container, eng);
        setContainerBackground(holder.container, eng);
        holder.container.setVisibility(View.VISIBLE);
        // The points text is filled in but then hidden together with the divider, so reply rows
        // show only the avatar, the text and the time.
        if("GOT-REPLIES-ON-COMMENT".equals(type)){
            int points = eng.getDetails().points;
            holder.points.setText(UIUtils.getCountAndTextSpannable(mContext, points, R.string.points, true, 1.75f));
            String time = DateTimeUtil.getFormatedTime(eng.getTime());
            holder.metadata.setText(time);
            holder.points.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
            // The avatar is shown rounded and bordered, as in the votes branch, whatever a
            // tagged-item row left on this holder.
            holder.image.setVisibility(View.VISIBLE);
            holder.image.setCornerRadius(CommonUtilities.getSizeInDp(mContext, 60));
            holder.image.setBorderWidth((float)CommonUtilities.getSizeInDp(mContext, 1));
            
            // The avatar and the text are set only when a first user is present.
            UserEngagementsDetails.FirstUser firstUser = eng.getDetails().firstUser;
            if(firstUser != null) {
                imgLoader.loadUserAvatar(holder.image, firstUser.getNetworkName(), firstUser.getNetworkUserId());
                holder.text.setText(stringsHelper.getCommentRepliesText(eng));
            }
        }else if("GOT-VOTES-ON-COMMENT".equals(type)){
            holder.points.setVisibility(View.VISIBLE);
            holder.divider.setVisibility(View.VISIBLE);
            holder.image.setVisibility(View.VISIBLE);
            int points = eng.getDetails().points;
            String time = DateTimeUtil.getFormatedTime(eng.getTime());
            holder.metadata.setText(time);
            
            holder.image.setCornerRadius(CommonUtilities.getSizeInDp(mContext, 60));
            holder.image.setBorderWidth((float)CommonUtilities.getSizeInDp(mContext, 1));
            
            UserEngagementsDetails.FirstUser firstUser = eng.getDetails().firstUser;
            int count;
            String action;
            // Ties go to upvotes. With upvotes 3 and downvotes 3, the row reads as 3 "up voted"
            // and shows the points value. With upvotes 1 and downvotes 4, it reads as 4 "down
            // voted" and the points shown are 0.
            if(eng.getDetails().upvotes >= eng.getDetails().downvotes){
                count = eng.getDetails().upvotes;
                action = mContext.getString(R.string.up_voted);
                holder.points.setText(UIUtils.getCountAndTextSpannable(mContext, points, R.string.points, true, 1.75f));
            }else{
                count = eng.getDetails().downvotes;
                action = mContext.getString(R.string.down_voted);
                holder.points.setText(UIUtils.getCountAndTextSpannable(mContext, 0, R.string.points, true, 1.75f));
            }
            if(firstUser != null) {
                imgLoader.loadUserAvatar(holder.image, firstUser.getNetworkName(), firstUser.getNetworkUserId());
                holder.text.setText(stringsHelper.getCommentVotesText(eng, count, action));
            }
        }else if("TAGGED-AN-ITEM".equals(type)){
            holder.points.setVisibility(View.VISIBLE);
            holder.divider.setVisibility(View.VISIBLE);
            holder.text.setText(stringsHelper.getItemTaggedText(eng));
            int points = eng.getDetails().points;
            holder.points.setText(UIUtils.getCountAndTextSpannable(mContext, points, R.string.points, true, 1.75f));
            
            String time = DateTimeUtil.getFormatedTime(eng.getTime());
            holder.metadata.setText(time);
            
            // A tagged photo is shown square, with no border and not oval, undoing the rounded
            // avatar styling a reply or vote row may have left on this recycled holder. Without a
            // photo the image is hidden, which is why the other branches set it visible again.
            Photo photo = eng.getDetails().getPhoto();
            if(photo != null && photo.hasImage()){
                holder.image.setCornerRadius(0f);
                holder.image.setBorderWidth(0f);
                holder.image.setOval(false);
                holder.image.setVisibility(View.VISIBLE);
                imgLoader.loadImage(photo, holder.image, false, null);
            }else{
                holder.image.setVisibility(View.GONE);
            }
        }else{
            // Fallback for any other type; getItemViewType only routes the three types above to
            // this method.
            holder.container.setVisibility(View.GONE);
        }
    }

    /**
     * The unseen background appears only when the current user views their own high-priority
     * engagement that has not been clicked. Every other case gets the seen background, and it is
     * set on each bind because holders are reused.
     */
    private void setContainerBackground(View view, UserEngagement eng){
        if(isCurrentUser && UserProfileManager.isHighPriority(eng)){
            boolean isClicked = mUserProfileManager.isEngagementClicked(eng);
            if(isClicked){
                view.setBackgroundResource(R.drawable.engagement_container_seen);
            }else{
                view.setBackgroundResource(R.drawable.engagement_container_unseen);
            }
        }else{
            view.setBackgroundResource(R.drawable.engagement_container_seen);
        }
    }
    
    private void bindOnClickListener(ViewGroup viewGroup, final UserEngagement eng){
        viewGroup.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The listener is read when the click happens, not when the row is bound, so a
                // listener set after binding still receives clicks.
                if(listener != null){
                    // Marking happens before the callback, but the row is not rebound, so its
                    // background keeps the unseen look until it is bound again.
                    mUserProfileManager.markEngagementAsClicked(eng);
                    listener.onClick(eng);
                    AnalyticsManager.log("Engagement feed item opened",
                            EventParameter.from("Type", eng.getEngagementType()),
                            EventParameter.from("Self", isCurrentUser));
                }
            }});
    }

    
    
    // Collapses rows of unsupported engagement types
    private void bindUnknown(BadgeEngagementViewHolder holder, int position) {
        // Zero height is written into the container's current layout params object, cast to
        // RecyclerView's params type.
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.container.getLayoutParams();
        lp.height = 0;
    }
    
    private String quantityOfCount (int count) {
        return mRes.getQuantityString(R.plurals.others, count, count);
    }
    
    @Override
    public int getItemCount() {
        // Returns 0 when no list is held.
        return engagements == null ? 0 : engagements.size();
    }
    
    @Override
    public int getItemViewType(int position) {
        // The engagement type must be non-null, because equals is called on it directly. Types are
        // matched exactly, including case.
        UserEngagement userEngagement = engagements.get(position);
        if(userEngagement.getEngagementType().equals("BADGE-GOT-DUSTY")
                || userEngagement.getEngagementType().equals("BADGE-CLEAN-AGAIN")
                || userEngagement.getEngagementType().equals("BADGE-OBTAINED")){
            return TYPE_BADGE;
        }else if(userEngagement.getEngagementType().equals("GOT-REPLIES-ON-COMMENT")
                || userEngagement.getEngagementType().equals("TAGGED-AN-ITEM")
                || userEngagement.getEngagementType().equals("GOT-VOTES-ON-COMMENT")){
            return TYPE_ENGAGEMENT;
        }else{
            return TYPE_UNKNOWN;
        }
    }

    
    /**
     * Passing null turns click handling back off.
     */
    public void setOnEngagementClickListener(OnEngagementClickListener listener){
        this.listener = listener;
    }

    /**
     * Receives the engagement after UserProfileManager has marked it clicked.
     */
    public interface OnEngagementClickListener{
        public void onClick(UserEngagement engagement);
    }
    
    /**
     * Holds reply, vote and tagged-item rows. The RoundedImageView lets each branch style the
     * image as a round avatar or a square photo.
     */
    public static class EngagementViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup container;
        public RoundedImageView image;
        public TextView text;
        public TextView metadata;
        public TextView points;
        public View divider;
        public EngagementViewHolder(View v) {
            super(v);
            container = (ViewGroup)v.findViewById(R.id.container);
            image = (RoundedImageView)v.findViewById(R.id.image);
            text = (TextView)v.findViewById(R.id.engagement_text);
            metadata = (TextView)v.findViewById(R.id.engagement_metadata);
            points = (TextView) v.findViewById(R.id.points);
            divider = v.findViewById(R.id.divider);
        }
    }
    
    /**
     * Used for badge rows and also for collapsed rows of unknown type.
     */
    public static class BadgeEngagementViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup container;
        public ImageView image;
        public TextView text;
        public TextView metadata;
        
        public BadgeEngagementViewHolder(View v) {
            super(v);
            container = (ViewGroup)v.findViewById(R.id.container);
            image = (ImageView)v.findViewById(R.id.image);
            text = (TextView)v.findViewById(R.id.engagement_text);
            metadata = (TextView)v.findViewById(R.id.engagement_metadata);
        }
    }


    
   
}
