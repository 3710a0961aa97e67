/*
 * Provides an abstract touch-driven button that shows one bitmap while released and another while
 * pressed, and reports a click when a touch gesture starts and ends within its padded bounds.
 * onTouchEvent turns raw MotionEvents into calls to setPressed, onPress, onRelease and the
 * subclass's onClick, passing coordinates relative to mScreenX and mScreenY. Two flags are shared
 * across events: mActive marks that the current gesture began on the button, and mPressed decides
 * which bitmap updateImage selects. Every constructor ends in the bitmap-and-slop constructor,
 * which squares the slop once.
 */
package com.sonyericsson.advancedwidget.music.uicomponent;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;

@SuppressWarnings("UnusedDeclaration")
public abstract class Button extends Image {

    /**
     * True while the pressed bitmap should be shown; changed through setPressed, except on
     * ACTION_UP, which clears it directly.
     */
    protected boolean mPressed;

    protected float mPadRight;
    protected float mPadLeft;
    protected float mPadTop;
    protected float mPadBottom;
    protected float mPressedY;
    protected float mPressedX;
    /**
     * Set on ACTION_DOWN when the touch lands inside containsTouch; later events of the gesture
     * are ignored unless it is true.
     */
    protected boolean mActive;
    protected Bitmap mReleasedImage;
    protected Bitmap mPressedImage;
    /**
     * Squared touch slop, so move distances can be compared without a square root; a negative
     * value means no slop limit.
     */
    protected int mTouchSlop2;
    /**
     * When true, a click on ACTION_UP skips onRelease, so the image is not refreshed after
     * onClick.
     */
    protected boolean mSkipReleaseOnClick;

    public Button() {
        this(null, null, -1);
    }

    public Button(final float width, final float height) {
        this(null, null, -1);
        setSize(width, height);
    }

    public Button(final Bitmap bitmap) {
        this(bitmap, bitmap, -1);
    }

    public Button(final Bitmap releasedImage, final Bitmap pressedImage) {
        this(releasedImage, pressedImage, -1);
    }

    public Button(final int touchSlop) {
        this(null, null, touchSlop);
    }

    public Button(final float width, final float height, final int touchSlop) {
        this(null, null, touchSlop);
        setSize(width, height);
    }

    public Button(final Bitmap bitmap, final int touchSlop) {
        this(bitmap, bitmap, touchSlop);
    }

    public Button(final Bitmap releasedImage, final Bitmap pressedImage, final int touchSlop) {
        super(releasedImage);
        setStateImages(releasedImage, pressedImage);

        // A negative slop is kept unsquared so its sign survives; for example a slop of 10 becomes
        // 100, while -1 stays -1.
        mTouchSlop2 = (touchSlop >= 0) ? touchSlop * touchSlop : touchSlop;
    }

    public Button(final Resources res, final int resid, final BitmapFactory.Options opts) {
        this(res, resid, resid, opts, -1);
    }

    public Button(final Resources res,
            final int id,
            final BitmapFactory.Options opts,
            final int touchSlop) {
        this(res, id, id, opts, touchSlop);
    }

    public Button(final Resources res,
            final int releasedResId,
            final int pressedResId,
            final BitmapFactory.Options opts) {
        this(res, releasedResId, pressedResId, opts, -1);
    }

    public Button(final Resources res,
            final int releasedResId,
            final int pressedResId,
            final BitmapFactory.Options opts,
            final int touchSlop) {
        this(Utils.decodeResource(res, releasedResId, opts),
                Utils.decodeResource(res, pressedResId, opts),
                touchSlop);
    }

    public void setSkipReleaseOnClick(boolean skipReleaseOnClick) {
        mSkipReleaseOnClick = skipReleaseOnClick;
    }

    public void setStateImages(final Bitmap bitmap) {
        setStateImages(bitmap, bitmap);
    }

    /**
     * Refreshes the shown bitmap at once so the new images match the current pressed state.
     */
    public void setStateImages(final Bitmap releasedImage, final Bitmap pressedImage) {
        mReleasedImage = releasedImage;
        mPressedImage = pressedImage;
        updateImage();
    }

    public Bitmap getPressedImage() {
        return mPressedImage;
    }

    public Bitmap getReleasedImage() {
        return mReleasedImage;
    }

    public void setTouchPadding(final float padding) {
        setTouchPadding(padding, padding, padding, padding);
    }

    public void setTouchPadding(final float padLeft,
            final float padTop,
            final float padRight,
            final float padBottom) {
        mPadLeft = padLeft;
        mPadTop = padTop;
        mPadRight = padRight;
        mPadBottom = padBottom;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();

        switch (event.getAction()) {
            default:
                break;
            case MotionEvent.ACTION_DOWN:
                // Records the down point as the origin for the slop distance checked on
                // ACTION_MOVE.
                mActive = containsTouch(x, y);
                if (mActive) {
                    mPressedX = x;
                    mPressedY = y;
                    setPressed(x - mScreenX, y - mScreenY, true);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mActive) {
                    // mPressed is cleared directly rather than through setPressed, so onRelease is
                    // called at most once below.
                    mPressed = false;
                    if (containsTouch(x, y)) {
                        onClick(x - mScreenX, y - mScreenY);
                        if (!mSkipReleaseOnClick) {
                            onRelease(x - mScreenX, y - mScreenY);
                        }
                    } else {
                        onRelease(x - mScreenX, y - mScreenY);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mActive) {
                    // With a slop, leaving a circle around the down point ends the gesture for
                    // good; e.g. slop 10 gives 100, and a move of dx 6, dy 9 gives 117, which
                    // deactivates. Without a slop, the pressed state just follows whether the
                    // finger is over the button.
                    if (mTouchSlop2 >= 0) {
                        final float dx = x - mPressedX;
                        final float dy = y - mPressedY;
                        if (dx * dx + dy * dy > mTouchSlop2) {
                            mActive = false;
                            setPressed(x - mScreenX, y - mScreenY, false);
                        }
                    } else {
                        setPressed(x - mScreenX, y - mScreenY, containsTouch(x, y));
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mActive) {
                    setPressed(x - mScreenX, y - mScreenY, false);
                }
                break;

        }
        // Tells the caller whether this button is still handling the gesture.
        return mActive;
    }

    /**
     * Only a change of state calls onPress or onRelease, so repeated calls with the same value do
     * nothing.
     */
    public void setPressed(final float x, final float y, final boolean pressed) {
        if (pressed != mPressed) {
            mPressed = pressed;
            if (pressed) {
                onPress(x, y);
            } else {
                onRelease(x, y);
            }
        }
    }

    public boolean isPressed() {
        return mPressed;
    }

    public void onPress(final float x, final float y) {
        updateImage();
    }

    public void onRelease(final float x, final float y) {
        updateImage();
    }

    protected void updateImage() {
        setBitmap(mPressed ? mPressedImage : mReleasedImage);
    }

    /**
     * Hit test against the on-screen bounds widened by the touch padding; e.g. mScreenX 100, width
     * 40 and left and right padding 5 accept x from 95 to 145, edges included.
     */
    public boolean containsTouch(final float x, final float y) {
        final float left = mScreenX - mPadLeft;
        final float top = mScreenY - mPadTop;
        final float right = mScreenX + getWidth() + mPadRight;
        final float bottom = mScreenY + getHeight() + mPadBottom;

        return x >= left && y >= top && x <= right && y <= bottom;
    }

    /**
     * Called on ACTION_UP inside the padded bounds, with coordinates relative to the button's
     * screen position, before any onRelease.
     */
    public abstract void onClick(float x, float y);
}
