/*
 * Loads an image from a content URI as a bitmap that fits a target box and is turned upright by
 * its stored orientation, and can save a bitmap as PNG. decodeScaledBitmap reads only the bounds
 * first and gets the orientation from getOrientation, which tries the EXIF tag and then the media
 * store. It then decodes with a coarse sample size, rotates, and scales to the largest size with
 * the source aspect ratio.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapLoader {

    /**
     * An orientationDegree of -1 means look it up; values above 0 rotate the image. Returns null
     * when the image cannot be decoded.
     */
    public static Bitmap decodeScaledBitmap(Uri bitmapUri, Context mContext, int destHeight, int destWidth, int orientationDegree) throws IOException {

        InputStream in = mContext.getContentResolver().openInputStream(bitmapUri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only pass: outWidth and outHeight are filled without allocating pixels, and since
        // the stream is used up a second one is opened for the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, options);
        if (in != null)
            in.close();

        int inWidth;
        int inHeight;

        if (orientationDegree == -1)
            orientationDegree = getOrientation(bitmapUri, mContext);
        // After a quarter turn the upright width is the stored height, so all later sizing uses
        // upright sizes, which match the bitmap after rotation.
        if (orientationDegree == 90 || orientationDegree == 270) {
            inWidth = options.outHeight;
            inHeight = options.outWidth;
        } else {
            inWidth = options.outWidth;
            inHeight = options.outHeight;
        }

        in = mContext.getContentResolver().openInputStream(bitmapUri);
        Bitmap resizedBitmap;
        // Example: 4000x3000 into 1000x1000 gives scales 4 and 3, so sampleSize 4. The cast
        // truncates, so the decode never shrinks below the target in the limiting dimension.
        if (inWidth > destWidth || inHeight > destHeight) {
            float widthScale = (float) inWidth / (float) destWidth;
            float heightScale = (float) inHeight / (float) destHeight;
            float scale = Math.max(widthScale, heightScale);
            int sampleSize = (int) scale;
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            resizedBitmap = BitmapFactory.decodeStream(in, null, options);
        } else {
            resizedBitmap = BitmapFactory.decodeStream(in);
        }
        if (in != null)
            in.close();

        if (orientationDegree > 0)
            resizedBitmap = rotateBitmap(resizedBitmap, orientationDegree);

        //let's recalculate width and height
        float srcWidthRatio = (float) inWidth / (float) inHeight;
        float dstWidthRatio = (float) destWidth / (float) destHeight;
        int scaledWidth = destWidth;
        int scaledHeight = destHeight;
        // Fits the source ratio inside the target: for 4000x3000 into 1000x1000 the ratio 1.33
        // exceeds 1.0, so the width stays 1000 and the height becomes 1000 / 4000 * 3000 = 750.
        if (srcWidthRatio < dstWidthRatio) {
            scaledWidth = (int) ((float) destHeight / (float) inHeight * (float) inWidth);
        } else if (srcWidthRatio > dstWidthRatio) {
            scaledHeight = (int) ((float) destWidth / (float) inWidth * (float) inHeight);
        }

        if (resizedBitmap == null)
            return resizedBitmap;

        // Images smaller than the target skip subsampling and are enlarged here with filtering.
        return Bitmap.createScaledBitmap(resizedBitmap, scaledWidth, scaledHeight, true);
    }

    /**
     * Returns 0, 90, 180 or 270 from the EXIF tag, or -1 when the file can't be read, the tag is
     * absent, or it holds a mirrored or other unlisted value.
     */
    private static int readExifOrientation(String filepath) {
        int degree = -1;

        ExifInterface exifInterface = null;
        try {
            exifInterface = new ExifInterface(filepath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (exifInterface != null) {
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            if (orientation != 0) {
                // We only recognize a subset of orientation tag values.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        degree = 0;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;
                    default:
                        break;
                }
            }
        }


        return degree;
    }

    /**
     * The media store is asked only when the EXIF lookup gives -1; any exception from either
     * lookup yields 0.
     */
    public static int getOrientation(Uri bitmapUri, Context context) {
        int degree = 0;
        try {
            degree = readExifOrientation(bitmapUri.getPath());
            if (degree == -1)
                degree = queryOrientation(context, bitmapUri);
        } catch (Exception e) {
            degree = 0;
        }

        return degree;
    }

    /**
     * Returns 0 when the query gives no cursor or no rows; the cursor is closed on every path.
     */
    private static int queryOrientation(Context context, Uri uri) {
        String[] orientationColumn = {MediaStore.MediaColumns.ORIENTATION};
        Cursor cur = context.getContentResolver().query(uri, orientationColumn, null, null, null);
        if (cur == null) {
            return 0;
        }
        try {
            if (cur.moveToFirst()) {
                return cur.getInt(cur.getColumnIndex(orientationColumn[0]));
            } else {
                return 0;
            }
        } finally {
            cur.close();
        }
    }

    /**
     * Rotates about the centre into a new bitmap and recycles the source when a new one was made,
     * so callers must use only the returned bitmap.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int rotationAngleDegree) throws OutOfMemoryError {
        if (rotationAngleDegree == 0 || bitmap == null) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        matrix.setRotate(rotationAngleDegree, (float) w / 2, (float) h / 2);
        Bitmap bmpRotated = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
        if (bitmap != bmpRotated) {
            bitmap.recycle();
            bitmap = bmpRotated;
        }
        return bitmap;
    }

    /**
     * Returns false, after logging, only when opening the file or compressing throws; a failure
     * closing the stream is only printed.
     */
    public static boolean saveBitmap(Bitmap bitmap, File saveImageLocation) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(saveImageLocation);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("saveBitmap error:" + e.toString() + (saveImageLocation != null ? " saveImageLocation=" + saveImageLocation.getPath() : ""));
            return false;
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }
}
