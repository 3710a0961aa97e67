package com.sonyericsson.advancedwidget.music.uicomponent;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * The base of the drawing toolkit: a rectangle with a size, a margin and a place, drawn into a
 * view's canvas together with its children.
 * <p>
 * A component is placed by its pivot point: {@link #setPosition(float, float)} puts the point at
 * the fractions ({@link #mPivotX}, {@link #mPivotY}) of its bounds at the given place. A root
 * component is placed in the view's pixels; a child is placed relative to the centre of its parent,
 * so a child at (0, 0) with the default pivot (0.5, 0.5) is centred in its parent.
 */
public class Component {

    /**
     * The paint this component draws with.
     */
    protected Paint mPaint = PaintFactory.createPaint();

    /**
     * The paint of the background, null unless a background colour is set.
     */
    protected Paint mBackgroundPaint;

    /**
     * The margin between the bounds and the inner area.
     */
    protected final RectF mMargin = new RectF();

    /**
     * Extra space around the content of images.
     */
    protected final RectF mPadding = new RectF();

    /**
     * The pivot point as fractions of the width and the height.
     */
    protected float mPivotX = 0.5f;
    protected float mPivotY = 0.5f;

    /**
     * The top-left corner in the view's pixels, updated when the component is drawn or touched.
     */
    protected float mScreenX;
    protected float mScreenY;

    /**
     * The place of the pivot point. For a root it is in the view's pixels; for a child it is
     * relative to the parent's centre.
     */
    private float mX;
    private float mY;
    private float mWidth;
    private float mHeight;
    private boolean mVisible = true;
    /**
     * Flipped by every mirrorLayout call, so it tells whether an odd number of calls has run.
     */
    private boolean mMirrored;
    /**
     * Keeps this component's own place when its parent mirrors. Its children are still mirrored.
     */
    private boolean mPreventLayoutMirroring;
    private Component mParent;
    /**
     * Drawn in list order, so later children are painted on top and are offered touches first.
     */
    private final ArrayList<Component> mChildren = new ArrayList<Component>();

    public Component() {
    }

    /**
     * @param id An identifier of the component, for the reader of the code.
     */
    public Component(String id) {
    }

    public void setSize(float width, float height) {
        mWidth = width;
        mHeight = height;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    /**
     * @return The width less the left and right margin.
     */
    public float getInnerWidth() {
        return getWidth() - mMargin.left - mMargin.right;
    }

    /**
     * @return The height less the top and bottom margin.
     */
    public float getInnerHeight() {
        return getHeight() - mMargin.top - mMargin.bottom;
    }

    public void setMargin(float margin) {
        setMargin(margin, margin, margin, margin);
    }

    public void setMargin(float left, float top, float right, float bottom) {
        mMargin.set(left, top, right, bottom);
    }

    /**
     * Places the pivot point at (x, y), keeping the pivot.
     */
    public void setPosition(float x, float y) {
        setPosition(x, y, mPivotX, mPivotY);
    }

    /**
     * Places the point at the fractions (pivotX, pivotY) of the bounds at (x, y), and makes that
     * point the pivot.
     */
    public void setPosition(float x, float y, float pivotX, float pivotY) {
        mX = x;
        mY = y;
        mPivotX = pivotX;
        mPivotY = pivotY;
    }

    /**
     * @return The x of the pivot point, in the parent's space.
     */
    public float getX() {
        return mX;
    }

    /**
     * @return The y of the pivot point, in the parent's space.
     */
    public float getY() {
        return mY;
    }

    /**
     * @param fraction 0 for the left edge, 1 for the right edge.
     * @return The x of that point of the bounds, in the parent's space.
     */
    public float getX(float fraction) {
        // With mX 100, pivot 0.5 and width 40, fraction 0 gives 80 and fraction 1 gives 120.
        return mX + (fraction - mPivotX) * getWidth();
    }

    /**
     * @param fraction 0 for the top edge, 1 for the bottom edge.
     * @return The y of that point of the bounds, in the parent's space.
     */
    public float getY(float fraction) {
        return mY + (fraction - mPivotY) * getHeight();
    }

    /**
     * @param fraction 0 for the left edge of the inner area, 1 for its right edge.
     * @return The x of that point of the inner area, in the parent's space.
     */
    public float getInnerX(float fraction) {
        // The inner area starts at the left edge plus the left margin. With a left edge at 80,
        // margins of 5 and width 40, fraction 1 gives 115.
        return getX(0) + mMargin.left + fraction * getInnerWidth();
    }

    /**
     * @param fraction 0 for the top edge of the inner area, 1 for its bottom edge.
     * @return The y of that point of the inner area, in the parent's space.
     */
    public float getInnerY(float fraction) {
        return getY(0) + mMargin.top + fraction * getInnerHeight();
    }

    /**
     * Changes the pivot, keeping the position: the bounds move around it.
     */
    public void setPivotPoint(float pivotX, float pivotY) {
        // mX and mY are kept, so the bounds move. With width 40, changing the pivot from 0.5 to 0
        // moves the left edge from mX - 20 to mX.
        mPivotX = pivotX;
        mPivotY = pivotY;
    }

    public float getPivotPointX() {
        return mPivotX;
    }

    public float getPivotPointY() {
        return mPivotY;
    }

    /**
     * @return The x of the pivot point in the view's pixels.
     */
    public float getOriginX() {
        // The parents are worked out first, because mScreenX depends on their screen places, which
        // may be stale.
        updateScreenPosition();
        return mScreenX + mPivotX * getWidth();
    }

    /**
     * @return The y of the pivot point in the view's pixels.
     */
    public float getOriginY() {
        updateScreenPosition();
        return mScreenY + mPivotY * getHeight();
    }

    /**
     * Places this component, keeping its pivot, at the fractions (fx, fy) of the inner area of
     * its parent.
     */
    public void layout(Component parent, float fx, float fy) {
        layoutInside(parent, fx, fy, mPivotX, mPivotY);
    }

    /**
     * Places the point (pivotX, pivotY) of this component at the point (fx, fy) of the bounds of a
     * sibling.
     */
    public void layout(Component sibling, float fx, float fy, float pivotX, float pivotY) {
        // A sibling shares the parent, so its getX and getY values are already in this component's
        // space.
        setPosition(sibling.getX(fx), sibling.getY(fy), pivotX, pivotY);
    }

    /**
     * Places the point (pivotX, pivotY) of this component at the point (fx, fy) of the inner area
     * of its parent.
     */
    public void layoutInside(Component parent, float fx, float fy, float pivotX, float pivotY) {
        // A child's space has its origin at the parent's centre. With a parent width of 100 and
        // margins of 10, fx 0 gives -40 and fx 1 gives 40.
        float left = -0.5f * parent.getWidth() + parent.mMargin.left;
        float top = -0.5f * parent.getHeight() + parent.mMargin.top;
        setPosition(left + fx * parent.getInnerWidth(), top + fy * parent.getInnerHeight(),
                pivotX, pivotY);
    }

    public void addChild(Component child) {
        child.mParent = this;
        mChildren.add(child);
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    public Paint getPaint() {
        return mPaint;
    }

    public void setBackgroundColor(int color) {
        if (mBackgroundPaint == null) {
            mBackgroundPaint = PaintFactory.createPaint();
        }
        mBackgroundPaint.setColor(color);
    }

    /**
     * @return A new rectangle of the size of this component, at (0, 0).
     */
    public RectF measureBounds() {
        return new RectF(0, 0, getWidth(), getHeight());
    }

    /**
     * Draws this component and then its children, unless it is hidden.
     */
    public void draw(Canvas canvas) {
        // Works out this component's place from the root down once. drawPlaced then places each
        // child from the fresh values.
        updateScreenPosition();
        drawPlaced(canvas);
    }

    /**
     * Draws this component, whose place on the screen is worked out, and places and draws its
     * children.
     */
    private void drawPlaced(Canvas canvas) {
        // A hidden component also hides all its children, whatever their own visibility.
        if (mVisible) {
            onDraw(canvas, mScreenX, mScreenY);
            for (Component child : mChildren) {
                // Must run before the child draws, because its screen place depends on this
                // component's place, which was just worked out.
                child.placeInParent();
                child.drawPlaced(canvas);
            }
        }
    }

    /**
     * Draws the content of this component only.
     *
     * @param x The left edge in the view's pixels.
     * @param y The top edge in the view's pixels.
     */
    public void onDraw(Canvas canvas, float x, float y) {
        if (mBackgroundPaint != null) {
            canvas.drawRect(x, y, x + getWidth(), y + getHeight(), mBackgroundPaint);
        }
    }

    /**
     * @return A new bitmap of the size of this component with it and its children drawn in it.
     */
    public Bitmap createBitmap() {
        // Rounded, and at least 1 pixel, because Bitmap.createBitmap rejects a zero size: a width
        // of 0.4 rounds to 0 and becomes 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(getWidth())),
                Math.max(1, Math.round(getHeight())), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        updateScreenPosition();
        // Moves this component's top-left corner to the bitmap's (0, 0), since everything is drawn
        // in the view's pixels.
        canvas.translate(-mScreenX, -mScreenY);
        drawPlaced(canvas);
        return bitmap;
    }

    /**
     * Offers a touch to the children, top-most first, then to {@link #onTouchEvent}. A hidden
     * component takes none.
     *
     * @param event The touch, in the view's pixels.
     * @return True if the touch was taken.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        updateScreenPosition();
        return dispatchPlaced(event);
    }

    /**
     * Offers a touch as {@link #dispatchTouchEvent} does, to a component whose place on the
     * screen is worked out.
     */
    private boolean dispatchPlaced(MotionEvent event) {
        if (!mVisible) {
            return false;
        }
        // Runs in reverse to match the drawing order, so the child painted last, on top, gets the
        // touch first.
        for (int i = mChildren.size() - 1; i >= 0; i--) {
            Component child = mChildren.get(i);
            child.placeInParent();
            if (child.dispatchPlaced(event)) {
                return true;
            }
        }
        return onTouchEvent(event);
    }

    /**
     * @param event The touch, in the view's pixels.
     * @return True if the touch was taken; by default nothing is.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Mirrors the places of the children across this component, all the way down, except those
     * that prevent it. A second call undoes the first.
     */
    public void mirrorLayout() {
        for (Component child : mChildren) {
            if (!child.mPreventLayoutMirroring) {
                // Mirrors the bounds exactly about the parent's centre. With width w, x 30 and
                // pivot 0.2 give the span [30 - 0.2w, 30 + 0.8w]; after mirroring it is [-30 -
                // 0.8w, -30 + 0.2w].
                child.mX = -child.mX;
                child.mPivotX = 1.0f - child.mPivotX;
            }
            // Also runs for a child that prevents mirroring, so its own children are still
            // mirrored.
            child.mirrorLayout();
        }
        // Negation and 1 - p each undo themselves, so a second call restores every place.
        mMirrored = !mMirrored;
    }

    public boolean isMirrored() {
        return mMirrored;
    }

    public void setPreventLayoutMirroring(boolean prevent) {
        mPreventLayoutMirroring = prevent;
    }

    /**
     * Works out {@link #mScreenX} and {@link #mScreenY} from the places of this component and its
     * parents.
     */
    private void updateScreenPosition() {
        // Walks up to the root, one call for each level of nesting.
        if (mParent != null) {
            mParent.updateScreenPosition();
        }
        placeInParent();
    }

    /**
     * Works out {@link #mScreenX} and {@link #mScreenY} from the place of this component and the
     * parent's place on the screen, which must be worked out already.
     */
    private void placeInParent() {
        // A root has no parent, so its centre is 0 and mX is taken in the view's pixels.
        float centreX = 0;
        float centreY = 0;
        if (mParent != null) {
            centreX = mParent.mScreenX + 0.5f * mParent.getWidth();
            centreY = mParent.mScreenY + 0.5f * mParent.getHeight();
        }
        // A parent at (0, 0) with size 100x50 has its centre at (50, 25). A 20x10 child at (0, 0)
        // with pivot 0.5 then gets its top-left at (40, 20).
        mScreenX = centreX + mX - mPivotX * getWidth();
        mScreenY = centreY + mY - mPivotY * getHeight();
    }
}
