package com.briderio.overlayvideoimage.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap decoding.
 */
public class ImageUtils {
    /**
     * Decodes a drawable resource at the given size: sampled down first, then scaled to cover the
     * width and height and cut to them around the centre. Null when it can't be decoded.
     */
    public static Bitmap decodeResourceBitmap(int resId, Context context, int height, int width) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || width <= 0 || height <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / (options.inSampleSize * 2) >= width && bounds.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded = BitmapFactory.decodeResource(context.getResources(), resId, options);
        if (decoded == null) {
            return null;
        }
        float scale = Math.max((float) width / decoded.getWidth(), (float) height / decoded.getHeight());
        int scaledWidth = Math.max(width, Math.round(decoded.getWidth() * scale));
        int scaledHeight = Math.max(height, Math.round(decoded.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, scaledWidth, scaledHeight, true);
        return Bitmap.createBitmap(scaled, (scaledWidth - width) / 2, (scaledHeight - height) / 2, width, height);
    }
}
