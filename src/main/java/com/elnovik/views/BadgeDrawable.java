/*
 * Builds layered badge images as a LayerDrawable. layersFromBadge decides whether a circular
 * progress ring applies and shrinks the main badge to leave room for it. When no ring is shown, a
 * dusty badge is instead placed between back and front decay images. getMainBadgeDrawable picks
 * the picture by badge type: reader badges use a dedicated scholar drawable or a level frame with
 * a circular-cropped subsystem logo, superfans ask UserProfileManager, and other types map type
 * and level to a resource. Bitmaps come from Glide's blocking get(), so each call waits for its
 * load to finish.
 */
package com.elnovik.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;
import com.elnovik.R;
import com.elnovik.model.Badge;
import com.elnovik.model.UserProfile;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class BadgeDrawable extends LayerDrawable {

	public BadgeDrawable(Drawable[] layers) {
		super(layers);
	}

	public static Drawable[] layersFromBadge(@NonNull  Context context, @NonNull  Badge badge, @Nullable UserProfile userProfile, int sizeLimit, boolean canShowProgress) {
		// A ring is planned only for non-superfan, non-dusty badges below gold, and only when a
		// profile is given to measure progress against.
		boolean hasProgressBar = false;
		if (!Badge.TYPE_SUPERFAN.equals(badge.badgeType)) {
			if (userProfile != null && badge.ownedLevel < Badge.LEVEL_GOLD) {
				if (!badge.dusty) {
					hasProgressBar = true;
				}
			}
		}
		boolean didReceiveSizeLimit = sizeLimit > 0;
		ArrayList<Drawable> drawables = new ArrayList<>(4);


		// With no positive sizeLimit, the size comes from the badge_radius dimension.
		int size = didReceiveSizeLimit ? sizeLimit: (int) context.getResources().getDimension(R.dimen.badge_radius);
		// With a ring planned, the badge shrinks by getSizeInDp(8) plus getSizeInDp(16). If those
		// return 16 and 32, a size of 200 becomes 152.
		int badgeDrawableSize = hasProgressBar ? size - (  CommonUtilities.getSizeInDp(context, 8) + CommonUtilities.getSizeInDp(context, 16)) : size;
		Drawable badgeBitmap = BadgeDrawable.getMainBadgeDrawable(context, badge, badgeDrawableSize);
		drawables.add(badgeBitmap);



		// The badge is shrunk whenever a ring is planned, even when canShowProgress is false and
		// no ring is added. In that case the else branch runs, but a ring-planned badge is never
		// dusty, so no decay layers are added either.
		if (hasProgressBar  && canShowProgress) {
			float progress = badge.getProgress(userProfile);
			CircularProgressDrawable progressDrawable = new CircularProgressDrawable(context, progress);
			// The ring is sized from the shrunk badge bitmap so that it wraps around it.
			progressDrawable.setWrappedImageDimensions(badgeBitmap.getIntrinsicWidth(), badgeBitmap.getIntrinsicHeight());
			drawables.add(progressDrawable);
		} else {

			if(badge.dusty)
			{
				try {
					BitmapDrawable backDecay = new BitmapDrawable(context.getResources(), Glide.with(context)
					  .load(getDecayBackResource(badge)).asBitmap().into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get());
					BitmapDrawable frontDecay = new BitmapDrawable(context.getResources(), Glide.with(context)
					  .load(getDecayFrontResource(badge)).asBitmap().into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get());


					// Inserting at index 0 puts the back decay under the badge, and the front
					// decay goes on top, giving back, badge, front. Both loads finish before
					// either add, so one failed load leaves out both layers.
					drawables.add(0, backDecay);
					drawables.add(frontDecay);
				} catch (InterruptedException | ExecutionException e) {
					e.printStackTrace();
				}
			}
		}

		// The result holds one layer (badge only), two (badge and ring) or three (decay back,
		// badge, decay front).
		Drawable[] drawablesArray = new Drawable[drawables.size()];
		return drawables.toArray(drawablesArray);
	}

	public static Drawable getMainBadgeDrawable(Context context, Badge badge, int size) {

		Drawable readerBadgeDrawable;
		int resId = R.drawable.ic_empty_badge;
		// If getReaderBadgeDrawable returns null, resId is still ic_empty_badge, so the empty
		// badge is loaded instead.
		if (badge.badgeType.equals(Badge.TYPE_READER)) {
			readerBadgeDrawable = getReaderBadgeDrawable(context, badge, size);
			if(readerBadgeDrawable != null)
			{
				return readerBadgeDrawable;
			}
		}
		else
			if(badge.badgeType.equals(Badge.TYPE_SUPERFAN))
			{
				resId = UserProfileManager.getInstance(context).getSuperfanDrawableResourceId(badge);
				// An id of 0 is treated as having no superfan drawable, so the empty badge is
				// used.
				if(resId == 0)
				{
					resId = R.drawable.ic_empty_badge;
				}
			}
			else
		{
			resId = getBadgeResId(badge);
		}

		// If the load fails the bitmap stays null and an empty BitmapDrawable is returned. A size
		// of 0 loads the picture at its original size.
		int loadSize = size > 0 ? size : Target.SIZE_ORIGINAL;
		Bitmap bitmap = null;
		try {
			bitmap = Glide.with(context)
			  .load(resId)
			  .asBitmap().into(loadSize, loadSize).get();
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
		}
		readerBadgeDrawable = new BitmapDrawable(context.getResources(), bitmap);
		((BitmapDrawable)readerBadgeDrawable).setGravity(Gravity.CENTER);
		return readerBadgeDrawable;
	}

	public static Drawable getMainBadgeDrawable(Context context, Badge badge) {
		return getMainBadgeDrawable(context, badge, 0);
	}

	/**
	 * Superfan badges always get the gold decay. Other badges get sand for bronze, ice for silver
	 * and gold for any other level; getDecayBackResource makes the same choice.
	 */
	public static int getDecayFrontResource(Badge badge){
		return badge.isSuperFan() ? R.drawable.decay_gold_front: badge.ownedLevel == Badge.LEVEL_BRONZE ? R.drawable.decay_sand_front:
		  badge.ownedLevel == Badge.LEVEL_SILVER ? R.drawable.decay_ice_front: R.drawable.decay_gold_front;
	}


	public static int getDecayBackResource(Badge badge){
		return badge.isSuperFan() ? R.drawable.decay_gold_back: badge.ownedLevel == Badge.LEVEL_BRONZE ? R.drawable.decay_sand_back:
		  badge.ownedLevel == Badge.LEVEL_SILVER ? R.drawable.decay_ice_back: R.drawable.decay_gold_back;

	}

	public static int getBadgeResId(Badge badge) {
		// Levels other than bronze, silver and gold, and types other than commenter, editor and
		// reader, keep ic_empty_badge.
		int resId = R.drawable.ic_empty_badge;
		if (badge.badgeType.equals(Badge.TYPE_COMMENTER)) {
			if (badge.ownedLevel == Badge.LEVEL_BRONZE) {
				resId = R.drawable.ic_badge_debater_bronze;
			}
			if (badge.ownedLevel == Badge.LEVEL_SILVER) {
				resId = R.drawable.ic_badge_debater_silver;
			}
			if (badge.ownedLevel == Badge.LEVEL_GOLD) {
				resId = R.drawable.ic_badge_debater_gold;
			}
		} else if (badge.badgeType.equals(Badge.TYPE_EDITOR)) {
			if (badge.ownedLevel == Badge.LEVEL_BRONZE) {
				resId = R.drawable.ic_badge_tagger_bronze;
			}
			if (badge.ownedLevel == Badge.LEVEL_SILVER) {
				resId = R.drawable.ic_badge_tagger_silver;
			}
			if (badge.ownedLevel == Badge.LEVEL_GOLD) {
				resId = R.drawable.ic_badge_tagger_gold;
			}
		} else if (badge.badgeType.equals(Badge.TYPE_READER)) {
			if (badge.ownedLevel == Badge.LEVEL_BRONZE) {
				resId = R.drawable.ic_badge_scholar_bronze;
			}
			if (badge.ownedLevel == Badge.LEVEL_SILVER) {
				resId = R.drawable.ic_badge_scholar_silver;
			}
			if (badge.ownedLevel == Badge.LEVEL_GOLD) {
				resId = R.drawable.ic_badge_scholar_gold;
			}
		}
		return resId;
	}


	public static Drawable getReaderBadgeDrawable(Context context, Badge badge, int size) {
		try {
			String assetName = badge.subsystem;
			// A missing subsystem falls back to the root logo. Names are lowercased and spaces
			// become underscores, so a subsystem "Data Science" opens logos/data_science.png.
			if(TextUtils.isEmpty(assetName)) {
				assetName = "root";
			}
			assetName = assetName.toLowerCase().replaceAll(" ", "_");
			int resId = R.drawable.ic_empty_badge;
			int loadSize = size > 0 ? size : Target.SIZE_ORIGINAL;

			// A drawable named after the subsystem and level, if one exists, replaces the whole
			// composite and is returned alone.
			int dedicatedBadgeAssetId = BadgeDrawable.getDedicatedScholarResourceId(context, badge);
			if (dedicatedBadgeAssetId != 0) {
				resId = dedicatedBadgeAssetId;
				Bitmap scholarBitmap = Glide.with(context)
				  .load(resId)
				  .asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE).into(loadSize, loadSize).get();
				Drawable dedicatedDrawable = new BitmapDrawable(context.getResources(), scholarBitmap);
				((BitmapDrawable) dedicatedDrawable).setGravity(Gravity.CENTER);
				return  dedicatedDrawable;
			}

			// The frame defaults to ic_empty_badge for levels other than bronze, silver and gold.
			if (badge.ownedLevel == Badge.LEVEL_BRONZE) {
				resId = R.drawable.ic_badge_scholar_bronze;
			} else if (badge.ownedLevel == Badge.LEVEL_SILVER) {
				resId = R.drawable.ic_badge_scholar_silver;
			} else if (badge.ownedLevel == Badge.LEVEL_GOLD) {
				resId = R.drawable.ic_badge_scholar_gold;
			}

			Bitmap scholarBitmap = Glide.with(context)
			  .load(resId)
			  .asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE).into(loadSize, loadSize).get();
			Drawable firstLayer = new BitmapDrawable(context.getResources(), scholarBitmap);
			((BitmapDrawable) firstLayer).setGravity(Gravity.CENTER);
			Bitmap bitmap;
			// Levels at or above bronze show the subsystem logo, and lower levels show the empty
			// badge picture in its place.
			if (badge.ownedLevel >= Badge.LEVEL_BRONZE) {
				InputStream is = context.getResources().getAssets()
				  .open(String.format("logos/%s.png", assetName));
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
			} else {
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_empty_badge);
			}


			// The logo is cropped to the frame's bitmap height so both centred layers share one
			// size.
			bitmap = BadgeDrawable.getCircularCroppedBitmap(context, bitmap, scholarBitmap.getHeight());
			Drawable secondLayer = new BitmapDrawable(context.getResources(), bitmap);
			((BitmapDrawable) secondLayer).setGravity(Gravity.CENTER);
			return new LayerDrawable(new Drawable[]{firstLayer, secondLayer});
		} catch (IOException e) {
			LogUtils.LOGE("BadgeDrawable", e.getMessage());
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Looks up a drawable named prefix_subsystem_scholar_level in the app's package. For example,
	 * prefix ic_badge, subsystem "Data Science" and silver give
	 * ic_badge_data_science_scholar_silver. Any level other than none, silver or gold is named
	 * bronze. Returns 0 when the subsystem is empty, the level is none, or getIdentifier finds no
	 * such resource.
	 */
	private static int getDedicatedResourceId(String prefix, Context context, Badge badge) {
		int resourceId = 0;
		String subsystem = badge.getSubsystem();
		if (!TextUtils.isEmpty(subsystem) && badge.ownedLevel != Badge.LEVEL_NONE) {
			subsystem =  subsystem.toLowerCase().replaceAll(" ", "_");
			String assetName  = null;
			String level = "bronze";
			if (badge.ownedLevel == Badge.LEVEL_SILVER) level = "silver";
			else if (badge.ownedLevel == Badge.LEVEL_GOLD) level = "gold";
			assetName = String.format("%1$s_%2$s_scholar_%3$s", prefix, subsystem, level);
			resourceId = context.getResources().getIdentifier(assetName, "drawable", context.getPackageName());

		}
		return resourceId;
	}

	public static int getDedicatedScholarResourceId(Context context, Badge badge) {
		return getDedicatedResourceId("ic_badge", context, badge);
	}

	public static int getDedicatedCommentScholarResourceId(Context context, Badge badge) {
		return getDedicatedResourceId("ic_comment", context, badge);
	}




	public static Bitmap getCircularCroppedBitmap(Context context, Bitmap bitmap, int size) {
		// Masks the scaled image to a circle whose diameter is 70% of size. A filled circle is
		// drawn first, SRC_IN then keeps only image pixels inside it, and a white outline
		// getSizeInDp(2) wide is drawn on the same circle. Size 100 gives radius 35 centred at 50.
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, size, size, false);
		int pieSize = (int)(size * 0.7d);
		int strokeSize = CommonUtilities.getSizeInDp(context, 2);
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas();
		canvas.setBitmap(output);
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xFF424242);
		canvas.drawCircle(size / 2, size / 2, pieSize / 2, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(scaledBitmap,0, 0, paint);
		paint.setXfermode(null);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFFFFFFFF);
		paint.setStrokeWidth(strokeSize);
		canvas.drawCircle(size / 2, size / 2, pieSize / 2, paint);
		return output;
	}

	public Bitmap getAsBitmap() {
		// Flattens the layers onto an opaque white background at the drawable's intrinsic size.
		Bitmap b = Bitmap.createBitmap( getIntrinsicWidth(), getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		canvas.drawColor(Color.WHITE);
		draw(canvas);
		return b;
	}

}
