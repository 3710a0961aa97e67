/*
 * Makes a rotating image act as a tappable button drawn on a parent view. Swapping its bitmap
 * invalidates the affected area of the parent. Touches are hit-tested against a screen rectangle
 * that is rebuilt on each press, and subclasses receive the release point through onClick.
 */
package com.sonyericsson.advancedwidget.music;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.sonyericsson.advancedwidget.music.uicomponent.RotatingImage;

public abstract class AlbumArtButton extends RotatingImage {

    protected View mView;
    protected RectF mTouchRect = new RectF();

    public AlbumArtButton(View parent, Bitmap originalBitmap) {
        super(originalBitmap);
        setImage(originalBitmap);
        mView = parent;
    }

    @Override
    public void setImage(Bitmap image) {
        if (image != getImage()) {
            float oldX = getOriginX();
            float oldY = getOriginY();
            float oldWidth = getWidth();
            float oldHeight = getHeight();
            super.setImage(image);
            // The dirty area uses the larger old or new size, placed from the old origin by the
            // pivot fractions; origin 100, pivot 0.5 and widths 40 then 60 give a left edge of 70.
            float maxWidth = Math.max(oldWidth, getWidth());
            float maxHeight = Math.max(oldHeight, getHeight());
            float oldTopLeftX = oldX - mPivotX * maxWidth;
            float oldTopLeftY = oldY - mPivotY * maxHeight;
            mView.invalidate((int) oldTopLeftX,
                    (int) oldTopLeftY,
                    (int) (oldTopLeftX + maxWidth + 0.5F),
                    (int) (oldTopLeftY + maxHeight + 0.5F));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            refreshTouchRect();
            return mTouchRect.contains(event.getX(), event.getY());
        // The release is consumed even outside the rectangle, but onClick runs only when it lands
        // inside the rectangle fixed at press time.
        case MotionEvent.ACTION_UP:
            float x = event.getX();
            float y = event.getY();
            if (mTouchRect.contains(x, y)) {
                onClick(x - mTouchRect.left, y - mTouchRect.top);
            }
            return true;
        }
        return false;
    }

    private void refreshTouchRect() {
        mTouchRect.set(mScreenX, mScreenY, mScreenX + getWidth(), mScreenY + getHeight());
    }

    public abstract void onClick(float localX, float localY);

}
