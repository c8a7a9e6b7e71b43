/*
 * Decodes image files scaled down by powers of two to fit within half the screen width, reading
 * the size first without loading any pixels.
 */
package com.dorrevik.ng.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes pictures small enough to show inside text.
 */
public final class BitmapUtils {

    /**
     * Decodes the picture at path, halved until neither side exceeds half the screen width. Null
     * if the file is not a picture.
     */
    public static Bitmap decodeFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Only outWidth and outHeight are filled by this call; no pixels are loaded.
        BitmapFactory.decodeFile(path, options);
        int maxSize = DeviceInfo.getScreenWidth() / 2;
        int sampleSize = 1;
        while (options.outWidth / sampleSize > maxSize || options.outHeight / sampleSize > maxSize) {
            // Example: a 2000x1500 picture on a 1080 px screen (max 540): 2000/2 = 1000 is too
            // wide, 2000/4 = 500 and 1500/4 = 375 fit, so sampleSize ends at 4.
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
