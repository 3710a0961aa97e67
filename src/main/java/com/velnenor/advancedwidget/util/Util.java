package com.velnenor.advancedwidget.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;

import com.sonyericsson.advancedwidget.music.R;

public class Util {

    private static final String LIGHT_COLOR_RESOURCE_NAME = "somc_theme_accent_color_light";
    private static final String NEUTRAL_COLOR_RESOURCE_NAME = "somc_accent_color_neutral";

    private static final int COLOR_RESOURCE_ID_NOT_CHECKED = -1;

    private static int sColorResourceIdNeutral = COLOR_RESOURCE_ID_NOT_CHECKED;
    private static int sColorResourceIdLight = COLOR_RESOURCE_ID_NOT_CHECKED;

    /**
     * Returns the neutral accent color if it exists, else the light accent plus a local addition,
     * else -1. Resource ids are cached statically; 0 from getIdentifier means absent.
     */
    public static int getThemeColor(final Resources res) {
        if (sColorResourceIdNeutral == COLOR_RESOURCE_ID_NOT_CHECKED) {
            sColorResourceIdNeutral = res.getIdentifier(NEUTRAL_COLOR_RESOURCE_NAME, "color",
                    "com.sonyericsson.uxp");
        }
        // The light id is looked up only when the neutral one is absent, so the neutral color
        // always takes priority.
        if (sColorResourceIdNeutral == 0 && sColorResourceIdLight == COLOR_RESOURCE_ID_NOT_CHECKED) {
            sColorResourceIdLight = res.getIdentifier(LIGHT_COLOR_RESOURCE_NAME, "color",
                    "com.sonyericsson.uxp");
        }
        int color = -1;
        // Copy to stack
        int localColorResourceIdNeutral = sColorResourceIdNeutral;
        int localColorResourceIdLight = sColorResourceIdLight;
        if (localColorResourceIdNeutral > 0) {
            try {
                color = res.getColor(localColorResourceIdNeutral);
            } catch (Resources.NotFoundException e) {
                // Resetting to not-checked forces a fresh lookup on the next call.
                sColorResourceIdNeutral = COLOR_RESOURCE_ID_NOT_CHECKED;
            }
        } else if (localColorResourceIdLight > 0) {
            try {
                color = colorAdder(res.getColor(localColorResourceIdLight),
                        res.getColor(R.color.light_theme_accent_addition));
            } catch (Resources.NotFoundException e) {
                sColorResourceIdLight = COLOR_RESOURCE_ID_NOT_CHECKED;
            }
        }
        return color;
    }

    /**
     * Adds the blue, green and red channels separately, clamping each to 255, and keeps the alpha
     * of color. Example: 0xFF80C0F0 plus 0x00604020 gives 0xFFE0FFFF, since green 0xC0+0x40 clamps
     * to 0xFF.
     */
    private static int colorAdder(final int color, final int additionColor) {
        int c = 0;
        int t;
        // blue
        t = (color & 255) + (additionColor & 255);
        if (t > 255) {
            t = 255;
        } else if (t < 0) {
            t = 0;
        }
        c += t;
        // green
        t = (color >> 8 & 255) + (additionColor >> 8 & 255);
        if (t > 255) {
            t = 255;
        } else if (t < 0) {
            t = 0;
        }
        c += t << 8;
        // red
        t = (color >> 16 & 255) + (additionColor >> 16 & 255);
        if (t > 255) {
            t = 255;
        } else if (t < 0) {
            t = 0;
        }
        c += t << 16;
        // alpha
        c += ((-1 << 24) & color);
        return c;
    }

    /**
     * Multiplies each source pixel's RGB by color with zero offset; the result is a new ARGB_8888
     * bitmap the same size as the source.
     */
    public static Bitmap createColorizedBitmap(final Resources res, final int resId, int color) {
        Bitmap src = BitmapFactory.decodeResource(res, resId);
        Bitmap bmp = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        p.setColorFilter(new LightingColorFilter(color, 0));
        Canvas c = new Canvas(bmp);
        c.drawBitmap(src, 0, 0, p);
        return bmp;
    }

    /**
     * Checking if the orientation is in landscape mode
     *
     * @param c The context to get the resources from
     * @return true if landscape orientation
     */
    public static boolean isOrientationLandscape(final Context c) {
        final int orientation = c.getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Calculates the scale factor to fit a src rect into a destination rect
     *
     * @param srcWidth The source width
     * @param srcHeight The source height
     * @param dstWidth The destination width
     * @param dstHeight The destination height
     * @param fit if true it fit the image, otherwise using fill.
     * @return the scale to gain the source will fit the destination
     */
    public static float calculateScalingToFit(final float srcWidth, final float srcHeight,
            final float dstWidth, final float dstHeight, final boolean fit) {
        // A zero source width or height gives an infinite or NaN scale.
        float scaleX = dstWidth / srcWidth;
        float scaleY = dstHeight / srcHeight;
        // With fit, the smaller scale keeps the whole source inside; otherwise the larger one
        // covers the destination and may crop.
        return fit ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY);
    }

    /**
     * Calculates the dest rect from a source size, maintaining aspect ratio
     *
     * @param srcWidth The width of the source
     * @param srcHeight The height of the source
     * @param dstWidth The width of the target
     * @param dstHeight The height of the target
     * @return The centered destination rect to draw, with its fitted side not less than 1
     *         pixel
     */
    public static Rect calculateFitRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        Rect destination;

        float srcAspect = (float)srcWidth / srcHeight;
        float dstAspect = (float)dstWidth / dstHeight;

        // A wider source fills the full width and is centered vertically; otherwise it fills the
        // full height and is centered horizontally.
        if (srcAspect > dstAspect) {
            // Example: a 200x100 source into 100x100 gives height 50, top 25 and bottom 75.
            int height = (int)(dstWidth / srcAspect);
            destination = new Rect();
            destination.left = 0;
            destination.right = dstWidth;
            destination.top = (dstHeight - height) / 2;
            destination.bottom = destination.top + height;
            // Truncation can give zero height; this keeps at least 1 pixel.
            if (height == 0) {
                destination.bottom = destination.top + 1;
            }
        } else {
            int width = (int)(dstHeight * srcAspect);
            destination = new Rect();
            destination.left = (dstWidth - width) / 2;
            destination.right = destination.left + width;
            destination.top = 0;
            destination.bottom = dstHeight;
            if (width == 0) {
                destination.right = destination.left + 1;
            }
        }
        return destination;
    }
}
