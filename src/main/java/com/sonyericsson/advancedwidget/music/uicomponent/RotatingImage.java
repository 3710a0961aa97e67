package com.sonyericsson.advancedwidget.music.uicomponent;

import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * 
 * A simple Component used to render a bitmap rotated around the three axes.
 * 
 */
public class RotatingImage extends Component {

    /**
     * The image
     */
    protected Bitmap image;

    /**
     * Image scaling.
     */
    protected float mScalingX, mScalingY;

    private Camera mCamera;

    private Matrix mMatrix;

    private float mZAxisRotation, mYAxisRotation, mXAxisRotation;

    /**
     * Constructor.
     * 
     * @param image
     *            The image.
     */
    public RotatingImage(Bitmap image) {
        this(image, null);
    }

    /**
     * Constructor.
     * 
     * @param image
     *            The image.
     * @param id
     *            The id.
     */
    public RotatingImage(Bitmap image, String id) {
        super(id);
        this.image = image;
        mCamera = new Camera();
        mMatrix = new Matrix();
        setScaling(1.0f, 1.0f);
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setFiltering(boolean filtering) {
        mPaint.setFilterBitmap(filtering);
    }

    public boolean isFiltering() {
        return mPaint.isFilterBitmap();
    }

    public Bitmap getImage() {
        return image;
    }

    public void setScaling(float scaling) {
        setScaling(scaling, scaling);
    }

    public void setScaling(float x, float y) {
        mScalingX = x;
        mScalingY = y;
    }

    /**
     * Scaling is reset first so getWidth reflects the unscaled size including padding; a null
     * image makes the width zero and the division gives infinity or NaN.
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
        // The padding is added before scaling; a null image reports zero size.
        return image == null ? 0 : (image.getWidth() + mPadding.left + mPadding.right) * mScalingX;
    }

    @Override
    public float getHeight() {
        return image == null ? 0 : (image.getHeight() + mPadding.top + mPadding.bottom) * mScalingY;
    }

    /**
     * Set the rotation angles.
     * 
     * 
     * @param x the degrees that the bitmap should be rotated around the x-axis.
     * @param y the degrees that the bitmap should be rotated around the y-axis.
     * @param z the degrees that the bitmap should be rotated around the z-axis.
     */
    public void setRotation(float x, float y, float z) {
        mXAxisRotation = x;
        mYAxisRotation = y;
        mZAxisRotation = z;
    }

    public float getXAxisRotation() {
        return mXAxisRotation;
    }

    public float getYAxisRotation() {
        return mYAxisRotation;
    }

    public float getZAxisRotation() {
        return mZAxisRotation;
    }

    @Override
    public void onDraw(Canvas canvas, float x, float y) {
        // The camera state is saved and restored so rotations do not accumulate across frames.
        mCamera.save();
        mCamera.rotateZ(mZAxisRotation);
        mCamera.rotateY(mYAxisRotation);
        // The rotations are applied Z, then Y, then X; changing the order changes the resulting
        // orientation.
        mCamera.rotateX(mXAxisRotation);

        // Reset first: a host without the camera's native code leaves the matrix as it is, and
        // the translations below would add up frame after frame.
        mMatrix.reset();
        mCamera.getMatrix(mMatrix);

        mCamera.restore();

        // Translating by half the size before and after rotation makes the image turn about its
        // centre, then moves it to (x, y).
        mMatrix.preTranslate(-getWidth() / 2, -getHeight() / 2);
        mMatrix.postTranslate(getWidth() / 2 + x, getHeight() / 2 + y);

        // The scale is pre-applied so it acts on bitmap coordinates before the centring
        // translation.
        if (mScalingX != 1.0f || mScalingY != 1.0f) {
            mMatrix.preScale(mScalingX, mScalingY);
        }

        // A null image reaches drawBitmap here, since onDraw has no null check.
        canvas.drawBitmap(image, mMatrix, mPaint);
    }
}
