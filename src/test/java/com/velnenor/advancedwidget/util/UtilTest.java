/*
 * Checks Util's fit-rectangle and scaling maths, its theme colour, colourised bitmaps and
 * orientation, and BidiUtil's layout-direction and padding helpers. The land and ar qualifiers
 * switch the Robolectric configuration for single tests.
 */
package com.velnenor.advancedwidget.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.widget.TextView;

import com.sonyericsson.advancedwidget.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void fitRectKeepsTheShapeCentredOnEitherAxis() {
        // 200x100 into 100x100 scales by 0.5 to 100x50, centred vertically from 25 to 75. 50x100
        // into 100x80 scales by 0.8 to 40x80, centred horizontally from 30 to 70.
        assertEquals(new Rect(0, 25, 100, 75), Util.calculateFitRect(200, 100, 100, 100));
        assertEquals(new Rect(30, 0, 70, 80), Util.calculateFitRect(50, 100, 100, 80));
    }

    @Test
    public void scalingFitsInsideOrFillsTheDestination() {
        // The scale is 0.5 to fit inside (the smaller of 100/200 and 100/100), and 1.0 to fill
        // (the larger).
        assertEquals(0.5f, Util.calculateScalingToFit(200, 100, 100, 100, true), 0f);
        assertEquals(1.0f, Util.calculateScalingToFit(200, 100, 100, 100, false), 0f);
    }

    @Test
    public void themeColourAndColourisedBitmap() {
        // -1 as an ARGB int is opaque white.
        assertEquals(-1, Util.getThemeColor(mContext.getResources()));
        Bitmap glow = Util.createColorizedBitmap(mContext.getResources(),
                R.drawable.progressbar_glow, Color.rgb(0, 255, 0));
        int middle = glow.getPixel(glow.getWidth() / 2, glow.getHeight() / 2);
        assertEquals(0, Color.red(middle));
        assertTrue(Color.green(middle) > 0);
        assertEquals(0, Color.blue(middle));
        assertFalse(Util.isOrientationLandscape(mContext));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeIsTold() {
        assertTrue(Util.isOrientationLandscape(mContext));
    }

    @Test
    public void leftToRightUsesLeftAndRightPaddings() {
        TextView view = new TextView(mContext);
        // In a left-to-right locale, start maps to the left padding of 3 and end to the right
        // padding of 7.
        view.setPadding(3, 0, 7, 0);
        assertFalse(BidiUtil.isRtlAlphabet(mContext));
        assertEquals(3, BidiUtil.viewGetPaddingStart(view));
        assertEquals(7, BidiUtil.viewGetPaddingEnd(view));
    }

    @Test
    @Config(qualifiers = "ar")
    public void rightToLeftIsTold() {
        assertTrue(BidiUtil.isRtlAlphabet(mContext));
    }
}
