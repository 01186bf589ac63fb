/*
 * Loads Photo images and comment avatars into ImageViews through two Glide request builders
 * created once per instance. One builder handles Photo models with center or top cropping; the
 * other decodes Comment models as bitmaps behind an empty-avatar placeholder. Each load method
 * reconfigures and reuses the shared builder, so options set by one call stay on it for the next.
 * Avatar loads can replace the decoded bitmap with a badge-wrapped drawable colored by the
 * reader's subsystem. Static helpers parse an image name's embedded size and build its
 * locale-specific URL, and a static flag records whether large images may be shown.
 */
package com.elnovik.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.Profile;
import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Badge;
import com.elnovik.model.Comment;
import com.elnovik.model.ElnovikConfig;
import com.elnovik.model.Photo;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.views.CommentAvatarDrawable;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

public class ImageLoader {
    
    private static String TAG = ImageLoader.class.getSimpleName();
    
    private final CenterCrop mCenterCrop;
    private final TopCrop mTopCrop;
    /**
     * -1 means no placeholder override. Only the three-argument constructor sets it, and only the
     * four-argument loadImage reads it.
     */
    private int mPlaceHolderResId = -1;
    /**
     * Chooses TopCrop over CenterCrop for loads that take no explicit crop flag. It defaults to
     * the application-wide setting, and the boolean constructors override it.
     */
    private boolean mCropToTop;
    private final BitmapRequestBuilder<Comment, Bitmap> mGlideAvatarRequest;
    private final DrawableRequestBuilder<Photo> mGlideModelRequest;
    public final static int PRE_LOAD_COUNT = 3;
    /**
     * Static, so every constructor overwrites it for all instances and for the static accessor; it
     * reads false until the first ImageLoader is built.
     */
    private static boolean canDisplayLargeImages;

    public ImageLoader(Context context) {
        canDisplayLargeImages = UIUtils.isHighMemoryClass(context);

        mCenterCrop = new CenterCrop(Glide.get(context).getBitmapPool());
        // TopCrop gets the same flag, so high-memory devices crop into ARGB_8888 bitmaps and
        // others into RGB_565.
        mTopCrop = new TopCrop(context,canDisplayLargeImages);
        mCropToTop = ElnoVikApplication.isCropToTop();

        // DiskCacheStrategy.SOURCE keeps the original download on disk rather than the transformed
        // result, so switching between top and center crop reuses the same download.
        mGlideModelRequest = Glide
                .with(context)
                .from(Photo.class)
                .transform(mCenterCrop)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE);
        
        
        mGlideAvatarRequest = Glide.with(context).from(Comment.class).asBitmap()
                .placeholder(R.drawable.emptyavatar).transform(mCenterCrop)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE);

        // Building any ImageLoader also pushes the Google API key into the social singleton as a
        // side effect.
        String googleApiKey = context.getResources().getString(R.string.google_api_key);
        SocialManager.getInstance().getGoogleSocial().setApiKey(googleApiKey);
        LogUtils.LOGI(TAG,"canDisplayLargeImages = "+canDisplayLargeImages);
    }
    
    public ImageLoader(Context context, int mode) {
        this (context);
    }

    public ImageLoader(Context context, boolean cropToTop) {
        this (context);
        // Runs after this(context), so it replaces the application default that the delegated
        // constructor set.
        mCropToTop = cropToTop;
    }
    
    public ImageLoader(Context context, int placeHolderResId, boolean cropToTop) {
        this (context);
        mPlaceHolderResId = placeHolderResId;
        mCropToTop = cropToTop;
    }

    public void loadImage(final Photo photo, final ImageView targetView, boolean topCrop, RequestListener requestListener) {
        // Without an override, the builder keeps whatever placeholder an earlier call left on it.
        if (mPlaceHolderResId != -1){
            mGlideModelRequest.placeholder(mPlaceHolderResId);
        }
        
        mGlideModelRequest
                .load(photo)
                .transform(topCrop ? mTopCrop : mCenterCrop);
        
        // A null listener leaves any listener set by an earlier call on the shared builder in
        // place.
        if (requestListener != null) {
            mGlideModelRequest.listener(requestListener);
        }
        
        // dontAnimate swaps the placeholder for the image without a crossfade.
        mGlideModelRequest
                .dontAnimate()
                .into(targetView);
    }
    
    public void loadImage(final Photo photo, final int placeholderResId, final ImageView targetView) {
        // The crop here follows mCropToTop, fixed at construction.
        mGlideModelRequest
                .placeholder(R.drawable.gradient_placeholder)
                .load(photo)
                .transform(mCropToTop ? mTopCrop : mCenterCrop)
                .into(targetView);
    }

    /**
     * Loads photo with default configuration
     * @param photo
     * @return a {@link DrawableRequestBuilder} that might be customized
     */
    public DrawableRequestBuilder<Photo> loadImage(Photo photo) {
        // A null photo only sets the placeholder and skips the crop and load steps. Either way the
        // shared builder is returned for the caller to finish with into().
        return photo == null ? mGlideModelRequest.placeholder(R.drawable.gradient_placeholder) :
                mGlideModelRequest.placeholder(R.drawable.gradient_placeholder)
                .transform(mCropToTop ? mTopCrop : mCenterCrop).load(photo);
    }

    /**
     * Load avatar for user comments
     * @param targetView        - to this image view
     * @param comment           - load avatar for this comment
     * @param applyAppBadge     - whether the system badge should be applied
     */
    public void loadAvatar(final ImageView targetView, final Comment comment, final boolean applyAppBadge){
        mGlideAvatarRequest.load(comment).listener(new RequestListener<Comment, Bitmap>() {
            @Override
            public boolean onException(Exception e, Comment model, Target<Bitmap> target, boolean isFirstResource) {
                // Returning false lets Glide apply its normal failure handling to the target.
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Comment model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                // Returning false lets Glide put the plain bitmap into the view. True means this
                // listener already set the view's drawable and Glide must not overwrite it, which
                // happens only when a badge is applied.
                boolean isConsumed = false;
                if (applyAppBadge) {

                    Badge readerBadge = comment.getReaderBadge();
                    Context context = targetView.getContext();
                    BitmapDrawable userAvatarDrawable = new BitmapDrawable(context.getResources(), resource);
                    Drawable badgeDrawable = null;
                    // Ring color used when the comment has no reader badge.
                    int badgeColor = context.getResources().getColor(R.color.primary);

                    if (readerBadge != null) {
                        
                        String badgeSubsystem = readerBadge.subsystem;

                        // A null or empty subsystem is treated as "root".
                        if (TextUtils.isEmpty(badgeSubsystem)) {
                            badgeSubsystem = "root";
                        }

                        UserProfileManager upm = UserProfileManager.getInstance(context);
                        badgeColor = upm.getColorOfSystem(badgeSubsystem);
                        int iconId = upm.getAppIconResourceId(badgeSubsystem);
                        // Resource id 0 means the subsystem has no icon, so the avatar gets only
                        // the subsystem color and a null badge drawable.
                        if (iconId != 0) {
                            
                            badgeDrawable = context.getResources().getDrawable(iconId);
                        }
                    }
                    
                    CommentAvatarDrawable cad = new CommentAvatarDrawable(context, userAvatarDrawable, badgeDrawable, badgeColor);
                    targetView.setImageDrawable(cad);
                    isConsumed = true;
                }
                
                return isConsumed; 
            }
        }).dontAnimate().into(targetView);
    }

    /**
     * Loads avatar without system badge
     */
    public void loadAvatar(final ImageView targetView, final Comment comment){
        loadAvatar(targetView,comment,false);
    }

    /**
     * Loads avatar for the user with specified authorNetwork and authorNetworkID
     * @param targetView - to this image view
     * @param authorNetwork - Google | Twitter | Facebook
     * @param authorNetworkID - ID of this user on the specified network
     */
    public void loadUserAvatar(ImageView targetView, String authorNetwork, String authorNetworkID) {

        // A throwaway Comment carrying only network and ID lets the Comment-based Glide pipeline
        // load any user's avatar.
        Comment c = new Comment();
        c.setAuthorNetwork(authorNetwork);
        c.setAuthorNetworkID(authorNetworkID);

        loadAvatar(targetView, c,false);
    }

    /**
     * Loads avatar for the current logged in user
     * @param targetView - to this image view
     */
    public void loadUserAvatar(@Nullable ImageView targetView) {

        if (targetView != null){

            Comment c = new Comment();
            // When nobody is logged in, the empty Comment still goes to loadAvatar.
            if (CommentsManager.isLoggedIn()) {
                final String authorNetwork = CommentsManager.getNetworkName();
                c.setAuthorNetwork(authorNetwork);

                // For each known network the session is checked first; a failed check returns
                // without touching the view. Any other network name reaches loadAvatar with only
                // the network set.
                if (authorNetwork.equals("Facebook")) {
                    if (!SocialManager.getInstance().isFacebookLoggedIn() || Profile.getCurrentProfile() == null) {
                        return;
                    }
                    String authorNetworkID = Profile.getCurrentProfile().getId();
                    c.setAuthorNetworkID(authorNetworkID);

                } else if (authorNetwork.equals("Twitter")) {

                    if (!SocialManager.getInstance().isTwitterLoggedIn()) {
                        return;
                    }
                    // The Twitter user ID is a long, stored as its decimal string.
                    TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
                    long userId = session.getUserId();
                    c.setAuthorNetworkID(String.valueOf(userId));

                } else if (authorNetwork.equals("Google")) {

                    if (!SocialManager.getInstance().isGoogleLoggedIn()) {
                        return;
                    }
                    String authorNetworkID = SocialManager.getInstance().getGoogleSocial().getUserId();
                    c.setAuthorNetworkID(authorNetworkID);
                }
            }

            loadAvatar(targetView, c,false);
        }
    }

    /**
     * Reads width and height from names shaped like base_width_height.ext: "pic_640_480.jpg" is
     * cut at the first dot to "pic_640_480", split on underscores, and yields {640, 480}.
     */
    public static int[] getImageResolution(String imageName) {
        int[] resolution = new int[]{-1,-1};
        try
        {
            // Null, empty or "None" in any letter case returns {-1, -1}.
            if (TextUtils.isEmpty(imageName) || imageName.equalsIgnoreCase("None")){
                return resolution;
            }

            // A missing dot, fewer than three parts or a non-numeric part throws a
            // RuntimeException caught below. Values already parsed stay, so "pic_640_x.jpg" gives
            // {640, -1}.
            imageName = imageName.substring(0, imageName.indexOf("."));
            String[] nameParts = imageName.split("_");
            resolution[0] = Integer.parseInt(nameParts[1]);
            resolution[1] = Integer.parseInt(nameParts[2]);

        } catch (RuntimeException e)
        {
            Log.w(TAG, "Could not parse image resolution");
        }

        return resolution;
    }
    /**
     * Builds static host + image base path + the part before the first underscore + extension, so
     * "pic_640_480.jpg" ends in "pic.jpg". Null or "None" returns null.
     */
    public static String getImageUrl(String imageName) {
        if(imageName != null && !imageName.equalsIgnoreCase("None")) {
            String localeImageURL;
            ElnovikConfig config = ElnoVikApplication.getinstance().config;

            localeImageURL = LocaleManager.getInstance().getCurrentLocale().getStaticContentHost();

            String imagePrePath = localeImageURL
                    + config.getAppConfig().getImageBasePath() + imageName.split("_")[0];
            // The extension is the segment between the first and second dot. A name without a dot
            // throws here, uncaught.
            imagePrePath += "." + imageName.split("\\.")[1];
            return imagePrePath;
        }
        return null;
    }

    /**
     * Reflects the most recently constructed ImageLoader.
     */
    public static boolean canDisplayLargeImages(){
        return canDisplayLargeImages;
    }
   
}
