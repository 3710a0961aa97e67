package com.sonyericsson.advancedwidget.music;

import android.graphics.Bitmap;
import android.view.View;

import com.sonyericsson.advancedwidget.music.uicomponent.Button;

/**
 * Extension of the button class that provides a direct link to the parent
 * view to enable calls to {@link View#invalidate()} when button state is
 * changed.
 *
 */
public abstract class MusicWidgetButton extends Button {

    /**
     * The owner of this button.
     */
    protected View mView;

    /**
     * Creates a button with the default bitmap for the up and down state.
     *
     * @param bitmap The bitmap to be assigned this button.
     * @param parent The owner of this button.
     */
    public MusicWidgetButton(View parent, Bitmap bitmap) {
        this(parent, bitmap, bitmap);
    }

    /**
     * Creates a button with individual bitmaps.
     *
     * @param onUp The bitmap when this button is in "up" state.
     * @param onDown The bitmap when this button is in "down" state.
     * @param parent The owner of this button.
     */
    public MusicWidgetButton(View parent, Bitmap onUp, Bitmap onDown) {
        super(onUp, onDown);
        mView = parent;
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        // Setting the same bitmap again is ignored, so no invalidation happens.
        if (bitmap != getBitmap()) {
            if (mView != null) {
                float oldX = getOriginX();
                float oldY = getOriginY();
                float oldWidth = getWidth();
                float oldHeight = getHeight();
                super.setBitmap(bitmap);
                // The old and new sizes are merged so that one invalidate clears the old bitmap
                // and draws the new one, even when they differ in size.
                float maxWidth = Math.max(oldWidth, getWidth());
                float maxHeight = Math.max(oldHeight, getHeight());
                float oldTopLeftX = oldX - mPivotX * maxWidth;
                float oldTopLeftY = oldY - mPivotY * maxHeight;
                mView.invalidate((int) oldTopLeftX,
                        (int) oldTopLeftY,
                        (int) (oldTopLeftX + maxWidth + 0.5F),
                        (int) (oldTopLeftY + maxHeight + 0.5F));
            } else {
                // Without a parent view the bitmap is swapped with no invalidation; whoever draws
                // it must refresh on its own.
                super.setBitmap(bitmap);
            }
        }
    }
}
