/*
 * Draws a bitmap and sizes itself to that bitmap, reporting width and height multiplied by
 * separate horizontal and vertical scale factors. The constructors decode any resource through
 * Utils and pass the result to the (id, Bitmap) constructor. Drawing uses a plain bitmap draw at
 * unit scale and otherwise a cached Matrix rebuilt on each draw.
 */
package com.sonyericsson.advancedwidget.music.uicomponent;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * 
 * A simple Component used to render a bitmap.
 * 
 */
public class Image extends Component {

    /**
     * The bitmap of the image.
     */
    protected Bitmap mBitmap;

    /**
     * Image scaling.
     */
    protected float mScalingX, mScalingY;

    /**
     * Cached Matrix object.
     */
    protected final Matrix mMatrix;

    /**
     * Constructor.
     */
    public Image() {
        this(null, null);
    }

    /**
     * Constructor.
     * 
     * @param id
     *            The id.
     */
    public Image(String id) {
        this(id, null);
    }

    public Image(Bitmap image) {
        this(null, image);
    }

    public Image(Resources res, int resId) {
        this(null, res, resId);
    }

    public Image(String id, Resources res, int resId) {
        this(id, Utils.decodeResource(res, resId));
    }

    public Image(Resources res, int resId, BitmapFactory.Options options) {
        this(null, res, resId, options);
    }

    public Image(String id, Resources res, int resId, BitmapFactory.Options options) {
        this(id, Utils.decodeResource(res, resId, options));
    }

    public Image(String id, Bitmap image) {
        super(id);
        setBitmap(image);
        setScaling(1.0f, 1.0f);
        mMatrix = new Matrix();
    }

    /**
     * Takes the component size from the bitmap, so a 100x50 bitmap gives size 100x50. Clearing
     * with null zeroes the size only when a bitmap was set before.
     */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            setSize(bitmap.getWidth(), bitmap.getHeight());
        } else if (mBitmap != null) {
            setSize(0.0f, 0.0f);
        }
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setFiltering(boolean filtering) {
        mPaint.setFilterBitmap(filtering);
    }

    public boolean isFiltering() {
        return mPaint.isFilterBitmap();
    }

    public void setScaling(float scaling) {
        setScaling(scaling, scaling);
    }

    public void setScaling(float x, float y) {
        mScalingX = x;
        mScalingY = y;
    }

    /**
     * Scaling is reset to 1 first so that getWidth and getHeight return the unscaled size for the
     * ratio. For example, unscaled width 100 and target 50 give a horizontal scaling of 0.5.
     */
    public void setScaledSize(float x, float y) {
        setScaling(1.0f, 1.0f);
        setScaling(x / getWidth(), y / getHeight());
    }

    public float getScalingX() {
        return mScalingX;
    }

    public float getScalingY() {
        return mScalingY;
    }

    @Override
    public float getWidth() {
        return super.getWidth() * mScalingX;
    }

    @Override
    public float getHeight() {
        return super.getHeight() * mScalingY;
    }

    @Override
    public void onDraw(Canvas canvas, float x, float y) {
        if (mBitmap != null) {
            // Unscaled drawing skips the matrix; both paths place the bitmap at (x, y).
            if (mScalingX == 1.0f && mScalingY == 1.0f) {
                canvas.drawBitmap(mBitmap, x, y, mPaint);
            } else {
                // The bitmap is scaled about its origin and then moved to (x, y). Applying the
                // translation first would scale the offset as well.
                mMatrix.setScale(mScalingX, mScalingY);
                mMatrix.postTranslate(x, y);
                canvas.drawBitmap(mBitmap, mMatrix, mPaint);
            }
        }
    }

}
