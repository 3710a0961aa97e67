package com.sonyericsson.advancedwidget.music.uicomponent;

import android.graphics.Paint;

/**
 * A simple Class for easy create of Paint with default attributes.
 * 
 */
public class PaintFactory {

    /**
     * Create a new Paint.
     * 
     * @return A new Paint.
     */
    public static final Paint createPaint() {
        // Bitmap filtering is on by default, so scaled images are smoothed.
        return new Paint(Paint.FILTER_BITMAP_FLAG);
    }

}
