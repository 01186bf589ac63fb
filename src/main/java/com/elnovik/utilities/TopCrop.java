/*
 * Glide transformation that scales a bitmap to fill the requested size with its top-left corner
 * fixed. Overflow is cut from the bottom or right instead of from both sides. The output bitmap
 * comes from Glide's pool when one fits. Its pixel format depends on whether the instance was
 * built for a large heap.
 */
package com.elnovik.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class TopCrop extends BitmapTransformation {
	
	/**
	 * False when built with the one-argument constructor, giving RGB_565 output.
	 */
	private boolean largeHeap;

	public TopCrop(Context context) {
		super(context);
	}
	
	public TopCrop(Context context, boolean largeHeap) {
		super(context);
		this.largeHeap = largeHeap;
	}

	@Override
	protected Bitmap transform(BitmapPool pool, Bitmap toTransform,
			int outWidth, int outHeight) {

		// Reuses a pooled bitmap of the exact size and config, and allocates a new one only when
		// the pool has none.
		Bitmap disTarget = pool.get(outWidth, outHeight,
				getBitmapConfig());
		if (disTarget == null) {
			disTarget = Bitmap.createBitmap(outWidth, outHeight,
                    getBitmapConfig());
		}

		Matrix m = new Matrix();
		final float scale;
		// Cross-multiplication compares aspect ratios without dividing, and the smaller ratio sets
		// the scale so one side fits exactly and the other overflows. A 1000x500 source into
		// 400x400 scales by 0.8 to 800x400, and the right 400 pixels fall off.
		if (toTransform.getWidth() * outHeight > toTransform.getHeight() * outWidth) {
            scale = (float) outHeight / (float) toTransform.getHeight();
		} else {
            scale = (float) outWidth / (float) toTransform.getWidth();
		}

		// No translation is applied, so the image stays anchored at the top-left.
		m.setScale(scale, scale);

		Canvas canvas = new Canvas(disTarget);
		Paint paint = new Paint();
		canvas.drawBitmap(toTransform, m, paint);

		return disTarget;
	}

	@Override
	public String getId() {
		return "com.newsfuesion.toptransform";
	}
	
	Bitmap.Config getBitmapConfig() {
		// RGB_565 uses 2 bytes per pixel with no alpha, and ARGB_8888 uses 4.
		return largeHeap ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
	}
}
