package com.sonyericsson.advancedwidget.music.uicomponent;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();
    private static final boolean DEBUG_PRINT = false;

    public static void saveBitmap(Context context, Bitmap bitmap) {
        saveBitmap(context, bitmap, "saved");
    }

    public static void saveBitmap(Context context, Bitmap bitmap, String prefix) {
        // getExternalCacheDir returns null when external storage is unavailable, and the File
        // constructor then resolves the name against the current directory.
        File path = context.getExternalCacheDir();
        // The millisecond timestamp keeps names unique only across calls made in different
        // milliseconds. The same prefix in one millisecond overwrites the earlier file.
        final String fileName = prefix + System.currentTimeMillis() + ".png";
        File file = new File(path, fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // A quality of 100 has no effect on PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (FileNotFoundException e) {
            Log.w(TAG, "Unable to create file: " + fileName);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    //Ignore close exception.
                }
            }
        }
    }

    /**
     * Given a string, target width and default font, this method
     * will return the biggest font size that will fit within the
     * given width for the given string and default font.
     * <p/>
     * This method can be used to lower the font size if not the whole
     * string fit as wanted.
     * <p/>
     * Note : if no size within the range fits, the minimum size is returned
     *
     * @param str       the string
     * @param maxSize   the maximum size authorized
     * @param minSize   the minimum size authorized
     * @param maxWidth  the target width
     */
    public static float getTextSizeToFit(String str, float maxSize, float minSize, float maxWidth) {
        // A new Paint per call keeps the default typeface, so the result may not match text drawn
        // with another font.
        Paint paint = new Paint();
        // use the maximum as default
        float size = maxSize;
        // Steps down in whole units from maxSize, so a fitting size between two steps is skipped.
        // If maxSize is not above minSize, minSize is returned without measuring.
        while (size > minSize) {
            paint.setTextSize(size);
            if (paint.measureText(str) <= maxWidth) {
                return size;
            }
            size -= 1f;
        }
        // no size within the range fits, use the minimum
        return minSize;
    }

    /**
     * Given a temperature as an int, return a string
     * with degree symbol ready to be displayed
     */
    public static String getDegreeString(int degree) {
        return degree + getDegreeSign();
    }

    /**
     * Same as {@link #getDegreeString(int)} but with empty space in front
     */
    public static String getCenteredDegreeString(int degree) {
        return "  " + degree + getDegreeSign();
    }

    public static String getDegreeSign() {
        return Character.toString('\u00B0');
    }

    /**
     * Return a new bitmap scaled using the scaling factor provided
     */
    public static Bitmap createScaledBitmap(Bitmap src, float factor) {
        int width = src.getWidth();
        int height = src.getHeight();
        return Bitmap.createScaledBitmap(src,
                Math.round(width * factor),
                Math.round(height * factor), true);
    }

    private static int sBitmapDensity;

    public static void setBitmapDensity(int density) {
        sBitmapDensity = density;
    }

    private static int sScreenDensity;

    public static void setScreenDensity(int density) {
        sScreenDensity = density;
    }

    /**
     * Get the factor used to scale the image between the
     * framework density and the screen density
     */
    public static float getWideScaleFactor() {
        // Only medium density returns 2.0; every other density, including an unset 0, returns
        // 1.33.
        return (sScreenDensity == DisplayMetrics.DENSITY_MEDIUM ? 2.0f : 1.33f);
    }

    public static int getScreenDensity() {
        return sScreenDensity;
    }

    static private BitmapFactory.Options sOptions = new BitmapFactory.Options();

    /**
     * Decode a resource using the "global" density setting,
     *
     * @param r  the resources instance to get the resource from
     * @param id the resource id
     * @return the bitmap decoded or null if the decoding fails
     */
    public static Bitmap decodeResource(Resources r, int id) {
        return decodeResource(r, id, null);
    }

    public static Bitmap decodeResource(Resources r, int id, BitmapFactory.Options opts) {
        if (opts == null) {
            // Falls back to the single shared options object, so concurrent callers without their
            // own options overwrite each other's densities.
            opts = sOptions;
        }
        // Setting both densities makes the decoder scale by screen over bitmap density, e.g. 160
        // to 240 enlarges by 1.5.
        opts.inDensity = sBitmapDensity;
        opts.inTargetDensity = sScreenDensity;
        return BitmapFactory.decodeResource(r, id, opts);
    }

    /**
     * Decode a resource using the "global" density setting, scaling it by an arbitrary factor.
     *
     * @param r     the resources instance to get the resource from
     * @param id    the resource id
     * @param scale the scaling factor to use
     * @return the bitmap decoded or null if the decoding fails
     */
    public static Bitmap decodeResource(Resources r, int id, float scale) {
        return decodeResource(r, id, scale, null);
    }

    /**
     * Decode a resource using the "global" density setting, scaling it by an arbitrary factor.
     *
     * @param r     the resources instance to get the resource from
     * @param id    the resource id
     * @param scale the scaling factor to use
     * @param opts  decoder options to use
     * @return the bitmap decoded or null if the decoding fails
     */
    public static Bitmap decodeResource(Resources r, int id, float scale,
                                        BitmapFactory.Options opts) {
        int tempDensity = sBitmapDensity;
        // A smaller source density makes the decoder enlarge the bitmap: with a density of 160 and
        // a scale of 2, the decode runs at 80 and yields a bitmap twice as large. A scale of 0
        // gives an infinite quotient that rounds to Integer.MAX_VALUE.
        sBitmapDensity = Math.round(sBitmapDensity / scale);
        Bitmap ret = decodeResource(r, id, opts);
        // Restores the shared density so later decodes are not scaled, but nothing restores it if
        // the decode throws.
        sBitmapDensity = tempDensity;
        return ret;
    }

    private static long sRnd = SystemClock.uptimeMillis();

    /**
     * Cheap xorshift pseudo-random generator returning a value in [0, 1).
     */
    public static final float rnd() {
        sRnd ^= sRnd << 21;
        // The unsigned shift keeps sign bits out of the state, and 21/35/4 is one of the shift
        // triples that cycles through every nonzero value. A zero seed would stay zero forever.
        sRnd ^= sRnd >>> 35;
        sRnd ^= sRnd << 4;
        // Masking the sign bit leaves a 63-bit value, and the constant is about 2^-63, so the
        // product stays below 1. Float rounding can still yield exactly 1.0 near the top of the
        // range.
        return (sRnd & Long.MAX_VALUE) * 1.0842022E-19f;
    }

    public static final float lerp(float a, float b, float f) {
        return a + f * (b - a);
    }

    private static final float clamp(float x, float min, float max) {
        return x < min ? min : x > max ? max : x;
    }

    private static float sCurrentScale = 1.0f;

    /* Size occupied by bitmaps */
    private static int sBitmapMemory;

    public static float getCurrentScaleFactor() {
        return sCurrentScale;
    }

    public static Bitmap loadScaledBitmap(Resources res, int resID) {
        // sCurrentScale starts at 1, so the bitmap is returned at its decoded size.
        return loadScaledBitmapIfNeeded(res, resID, sCurrentScale, sCurrentScale);
    }

    public static Bitmap rescaleBitmap(Bitmap bitmap) {
        return rescaleBitmapIfNeeded(bitmap, sCurrentScale, sCurrentScale);
    }

    public static Bitmap loadScaledBitmapIfNeeded(Resources res, int resID,
                                                  float xScaleFactor, float yScaleFactor) {
        Bitmap bitmap = BitmapFactory.decodeResource(res, resID);
        return scaleBitmapIfNeeded(bitmap, xScaleFactor, yScaleFactor);
    }


    public static Bitmap rescaleBitmapIfNeeded(Bitmap bitmap, float xScaleFactor,
                                               float yScaleFactor) {
        return scaleBitmapIfNeeded(bitmap, xScaleFactor, yScaleFactor);
    }

    private static Bitmap scaleBitmapIfNeeded(Bitmap bitmap, float xScaleFactor, float yScaleFactor) {
        // Bitmaps are only ever shrunk: if either factor is below 1, both axes are scaled, even
        // one factor above 1. Truncation to int can give a width or height of 0, which
        // createScaledBitmap rejects.
        if (xScaleFactor < 1 || yScaleFactor < 1) {
            return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * xScaleFactor),
                    (int) (bitmap.getHeight() * yScaleFactor), true);
        } else {
            return bitmap;
        }
    }

    public static void resetMemoryCounter() {
        sBitmapMemory = 0;
    }

    /* String format strings */
    private static final String TIME_24HOURFORMAT = new String(new char[]{'k', 'k', ':', 'm', 'm'});
    private static final String TIME_12HOURFORMAT = new String(new char[]{'h', ':', 'm', 'm', ' ',
            'A', 'A'});

}
