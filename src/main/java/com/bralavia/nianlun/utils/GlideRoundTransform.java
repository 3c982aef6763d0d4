package com.bralavia.nianlun.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * A Glide transformation that crops the image to fill the target (centre crop) and rounds its
 * corners. Being a transform() of its own, it replaces an earlier centerCrop(), so it crops too.
 */
public class GlideRoundTransform extends BitmapTransformation {

    private static final String ID = "com.bralavia.nianlun.utils.GlideRoundTransform";

    private final int radius;

    /**
     * Rounds the corners by 10 dp.
     */
    public GlideRoundTransform() {
        this(10);
    }

    public GlideRoundTransform(int radiusDp) {
        // This converts dp to pixels, rounded to the nearest pixel. 10 dp at density 3 gives 30
        // px, and at density 1.5 gives 15 px. It uses the system display metrics.
        this.radius = (int) (radiusDp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap cropped = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
        return TransformationUtils.roundedCorners(pool, cropped, radius);
    }

    @Override
    public boolean equals(Object o) {
        // equals and hashCode depend only on the radius, so transforms with the same radius share
        // Glide's memory cache entries.
        return o instanceof GlideRoundTransform && ((GlideRoundTransform) o).radius == radius;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() * 31 + radius;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The disk cache key is ID plus the radius. If transform changes, ID must change too, or
        // older cached results are reused.
        messageDigest.update((ID + radius).getBytes(Charset.forName("UTF-8")));
    }
}
