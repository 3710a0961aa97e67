/*
 * Tests the Component, Container and Button layer: placing by position, pivot, fraction and
 * margin, layout against a parent or sibling, touch hit-testing, visibility, mirroring, bitmap
 * capture and text labels. Logged records the top-left corner each onDraw is given, and Clicked
 * records clicks. root() makes a 200x100 container centred at (100,50), so it covers the whole
 * 200x100 test bitmap. A child left at position (0,0) with its default centre pivot sits at the
 * parent's centre: a 10x10 child is drawn at (95,45).
 */
package com.sonyericsson.advancedwidget.music.uicomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.sonyericsson.advancedwidget.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComponentTest {

    private final List<String> mLog = new ArrayList<String>();

    /** A component that logs its drawing at the place it is given. */
    private class Logged extends Component {
        private final String mName;

        Logged(String name, float width, float height) {
            mName = name;
            setSize(width, height);
        }

        @Override
        public void onDraw(Canvas canvas, float x, float y) {
            // The corner is rounded, so the expected strings can be compared exactly.
            mLog.add(mName + " " + Math.round(x) + "," + Math.round(y));
        }
    }

    /** A button that logs its clicks. */
    private class Clicked extends Button {
        private final String mName;

        Clicked(String name) {
            super(20, 10);
            mName = name;
        }

        @Override
        public void onClick(float x, float y) {
            mLog.add(mName);
        }
    }

    private static void tap(Component root, float x, float y) {
        // A down and then an up at the same point, in the root's coordinates, make one tap.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static Container root() {
        Container root = new Container(200, 100);
        root.setPosition(100, 50);
        return root;
    }

    @Test
    public void placesByFractionAndPivotWithinMargins() {
        Component c = new Component();
        c.setSize(100, 50);
        // The last two arguments set the pivot, here (0,1), so (10,20) is the bottom-left corner.
        // getX(1) is 10+100 and getY(0) is 20-50.
        c.setPosition(10, 20, 0, 1);
        assertEquals(10, c.getX(0), 0);
        assertEquals(110, c.getX(1), 0);
        assertEquals(-30, c.getY(0), 0);
        assertEquals(20, c.getY(1), 0);

        // With a centre pivot, (10,20) becomes the middle: the left edge is 10-50=-40 and the top
        // is 20-25=-5.
        c.setPivotPoint(0.5f, 0.5f);
        assertEquals(-40, c.getX(0), 0);
        assertEquals(-5, c.getY(0), 0);

        // Margins run left, top, right, bottom: the inner width is 100-5-7=88 and the inner height
        // is 50-6-8=36. The inner left edge is -40+5=-35 and the inner top is -5+6=1.
        c.setMargin(5, 6, 7, 8);
        assertEquals(88, c.getInnerWidth(), 0);
        assertEquals(36, c.getInnerHeight(), 0);
        assertEquals(-35, c.getInnerX(0), 0);
        assertEquals(53, c.getInnerX(1), 0);
        assertEquals(1, c.getInnerY(0), 0);
        assertEquals(37, c.getInnerY(1), 0);
    }

    @Test
    public void laysOutInsideAParentAndAfterASibling() {
        Container root = root();
        Container parent = new Container(100, 40);
        parent.setMargin(10);
        // The parent's (0,0.5) pivot sits 50 left of the root's centre, so it spans x 50..150 and
        // y 30..70. With its margin of 10, the inner area is 60..140 by 40..60.
        parent.setPosition(-50, 0, 0, 0.5f);
        root.addChild(parent);
        Logged fill = new Logged("fill", 30, 4);
        fill.setPivotPoint(0, 1);
        // Puts fill's own (0,1) pivot at the parent's inner bottom-left corner (60,60), so its
        // 4-high body is drawn from (60,56). getOriginX/Y report that pivot point, (60,60).
        fill.layout(parent, 0, 1);
        parent.addChild(fill);
        Logged inside = new Logged("inside", 10, 10);
        // Puts inside's top-centre at the parent's inner top-centre (100,40), so it is drawn from
        // (95,40).
        inside.layoutInside(parent, 0.5f, 0, 0.5f, 0);
        parent.addChild(inside);
        Logged after = new Logged("after", 6, 6);
        // Puts after's left-middle at inside's right-middle (105,45), so the 6x6 box is drawn from
        // (105,42).
        after.layout(inside, 1, 0.5f, 0, 0.5f);
        parent.addChild(after);

        root.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));

        assertEquals("fill 60,56", mLog.get(0));
        assertEquals("inside 95,40", mLog.get(1));
        assertEquals("after 105,42", mLog.get(2));
        assertEquals(60, fill.getOriginX(), 0);
        assertEquals(60, fill.getOriginY(), 0);
    }

    @Test
    public void hitsTheTopMostVisibleButtonWithinItsTouchPadding() {
        Container root = root();
        Clicked under = new Clicked("under");
        Clicked over = new Clicked("over");
        root.addChild(under);
        root.addChild(over);
        // Both 20x10 buttons span x 90..110 around the root's centre, and over's padding widens
        // its touch area to 85..115. The tap at 114 hits over, the tap at 116 hits neither button,
        // and with over hidden the tap at 100 falls through to under. Once both are hidden, the
        // last tap hits nothing.
        over.setTouchPadding(5);

        tap(root, 100, 50);
        tap(root, 114, 50);
        tap(root, 116, 50);
        over.setVisible(false);
        tap(root, 100, 50);
        under.setVisible(false);
        tap(root, 100, 50);

        assertEquals("[over, over, under]", mLog.toString());
    }

    @Test
    public void hiddenComponentsAndTheirChildrenAreNotDrawn() {
        Container root = root();
        Logged shown = new Logged("shown", 10, 10);
        Logged hidden = new Logged("hidden", 10, 10);
        hidden.addChild(new Logged("child", 4, 4));
        root.addChild(shown);
        root.addChild(hidden);
        hidden.setVisible(false);

        root.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));

        // The hidden component's child is not drawn even though the child itself is visible.
        assertEquals("[shown 95,45]", mLog.toString());
    }

    @Test
    public void mirrorsAllTheWayDownExceptPreventedAndUndoes() {
        Container root = root();
        Container row = new Container(100, 20);
        // Pivot (1,0.5) at x 40 puts row's left edge at 40-100=-60.
        row.setPosition(40, 0, 1, 0.5f);
        root.addChild(row);
        Component kept = new Component();
        kept.setSize(10, 10);
        kept.setPosition(-30, 0);
        kept.setPreventLayoutMirroring(true);
        row.addChild(kept);
        Component moved = new Component();
        moved.setSize(10, 10);
        moved.setPosition(-30, 0, 0, 0.5f);
        row.addChild(moved);

        // Mirroring negates x and flips the horizontal pivot, down through all children. Row's
        // edge moves to -40 (pivot 0 at x -40), and moved's to 30-10=20 (pivot 1 at x 30). kept
        // opts out and stays at -35, and a second call restores the first layout.
        root.mirrorLayout();
        assertTrue(root.isMirrored());
        assertEquals(-40, row.getX(0), 0);
        assertEquals(-35, kept.getX(0), 0);
        assertEquals(20, moved.getX(0), 0);

        root.mirrorLayout();
        assertFalse(root.isMirrored());
        assertEquals(-60, row.getX(0), 0);
        assertEquals(-30, moved.getX(0), 0);
    }

    @Test
    public void createBitmapDrawsTheComponentAndChildrenAtItsOwnOrigin() {
        Container frame = new Container(8, 6);
        frame.setPosition(100, 100);
        Component half = new Component();
        half.setSize(4, 6);
        half.setPosition(-2, 0);
        half.setBackgroundColor(Color.BLUE);
        frame.addChild(half);

        // The bitmap is frame-sized and drawn from frame's own top-left, not from its position
        // (100,100). half, centred 2 left of frame's centre, covers x 0..4, so (1,3) is blue and
        // (6,3) stays transparent.
        Bitmap bitmap = frame.createBitmap();

        assertEquals(8, bitmap.getWidth());
        assertEquals(Color.BLUE, bitmap.getPixel(1, 3));
        assertEquals(0, bitmap.getPixel(6, 3));
    }

    @Test
    public void textImageCoversItsLabelWhereverItsPivotIs() {
        Container root = root();
        TextWidgetLabel label = new TextWidgetLabel(RuntimeEnvironment.getApplication(), "Label");
        root.addChild(label);
        label.setPivotPoint(0, 1);
        // The (0,1) pivot at (-80,30) from the root's centre puts the label's bottom-left at
        // (20,80). Every pixel with alpha above zero must fall inside the label's box measured up
        // and right from there, even after setText changes its width.
        label.setPosition(-80, 30);
        label.setText("Longer label");
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));

        float left = 20;
        float top = 80 - label.getHeight();
        boolean inside = false;
        boolean outside = false;
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 100; y++) {
                if (Color.alpha(bitmap.getPixel(x, y)) > 0) {
                    boolean in = x >= left && x < left + label.getWidth() && y >= top
                            && y < 80;
                    inside |= in;
                    outside |= !in;
                }
            }
        }
        assertTrue(inside);
        assertFalse(outside);
    }

    @Test
    public void textImageIsRedrawnWhenItsColourOrTypefaceChanges() {
        Container root = root();
        TextWidgetLabel label = new TextWidgetLabel(RuntimeEnvironment.getApplication(), "Label");
        root.addChild(label);
        float plainWidth = label.getWidth();

        label.setTextColor(Color.RED);
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Set after drawing: the width check shows that a typeface change re-measures the label,
        // while the red pixel shows that the colour set before drawing was used.
        label.setTextTypeface(Typeface.BOLD);

        boolean red = false;
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 100; y++) {
                int pixel = bitmap.getPixel(x, y);
                red |= Color.red(pixel) > 200 && Color.green(pixel) < 60;
            }
        }
        assertTrue(red);
        assertTrue(label.getWidth() > plainWidth);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void textSizeFromADimensionIsTakenInPixelsOnce() {
        TextWidgetLabel label = new TextWidgetLabel(RuntimeEnvironment.getApplication(), "Label");
        Resources res = RuntimeEnvironment.getApplication().getResources();

        // Under xhdpi a dimension's pixel value differs from its dp value, so equality with
        // getDimension shows the pixel size is applied once, with no second density scaling.
        label.setTextSize(res, R.dimen.tracklabel_textSize);

        assertEquals(res.getDimension(R.dimen.tracklabel_textSize), label.getTextSize(), 0);
    }

    @Test
    public void loadScaledBitmapKeepsTheDecodedSize() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        Bitmap decoded = BitmapFactory.decodeResource(res, R.drawable.play_normal);

        // The result must match a plain decode of the same resource in both width and height.
        Bitmap loaded = Utils.loadScaledBitmap(res, R.drawable.play_normal);

        assertEquals(decoded.getWidth(), loaded.getWidth());
        assertEquals(decoded.getHeight(), loaded.getHeight());
    }
}
