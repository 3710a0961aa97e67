package com.sonyericsson.advancedwidget.music.uicomponent;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.util.TypedValue;

import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * A nine-patch Image. A nine-patch image is based on Image, with the
 * difference that it uses a bitmap styled as a nine-patch bitmap and that the
 * Component can be scaled to any size without showing artifacts.
 * 
 */
public class NinePatchImage extends Image {

    /**
     * The NinePatch.
     */
    protected NinePatch mNinePatch;

    /**
     * The padding extracted from the nine-patch background, in addition to
     * the Component margin.
     */
    protected Rect mNinePatchPadding;

    /**
     * Constructor.
     */
    public NinePatchImage() {
        this(null, null);
    }

    /**
     * Constructor.
     * 
     * @param id
     *            The id.
     */
    public NinePatchImage(String id) {
        this(id, null);
    }

    /**
     * Constructor.
     * 
     * @param image
     *            The image.
     */
    public NinePatchImage(Bitmap image) {
        this(null, image);
    }

    /**
     * Constructor.
     * 
     * @param id
     *            The id.
     * @param image
     *            The image.
     */
    public NinePatchImage(String id, Bitmap image) {
        this(id, image, null);
    }

    public NinePatchImage(Resources res, int resId) {
        this(null, res, resId);
    }

    /**
     * The superclass is built with no bitmap, and the real one is applied in init, after mRect and
     * the padding exist.
     */
    public NinePatchImage(String id, Resources res, int resId) {
        super(id, null);
        Rect ninePatchPadding = new Rect();
        Bitmap bitmap = decodeNinePatch(res, resId, ninePatchPadding);
        init(id, bitmap, ninePatchPadding);
    }

    public NinePatchImage(String id, Bitmap image, Rect ninePatchPadding) {
        super(id, null);
        init(id, image, ninePatchPadding);
    }

    /**
     * mRect is created here rather than at its declaration, so every constructor must reach init
     * before onDraw runs.
     */
    protected void init(String id, Bitmap image, Rect ninePatchPadding) {
        mRect = new Rect();
        // The nine-patch padding becomes the Component margin, so content laid out inside sits
        // within the stretchable area.
        if (ninePatchPadding != null) {
            setMargin(ninePatchPadding.left, ninePatchPadding.top,
                    ninePatchPadding.right, ninePatchPadding.bottom);
            mNinePatchPadding = ninePatchPadding;
        } else {
            mNinePatchPadding = new Rect();
        }
        if (image != null) {
            // setBitmap throws IllegalArgumentException if the bitmap carries no nine-patch chunk.
            setBitmap(image);
            setSize(image.getWidth(), image.getHeight());
        }
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        super.setBitmap(bitmap);
        if (bitmap != null) {
            // A chunk is only present on bitmaps decoded from nine-patch resources, as
            // decodeNinePatch does; a plain decoded bitmap is rejected.
            byte[] chunk = bitmap.getNinePatchChunk();
            if (NinePatch.isNinePatchChunk(chunk)) {
                mNinePatch = new NinePatch(mBitmap, chunk, null);
            } else {
                throw new IllegalArgumentException("Bitmap is not a nine-patch");
            }
        }
    }

    public Rect getNinePatchPadding() {
        return getNinePatchPadding(null);
    }

    /**
     * Fills the caller's Rect when given, avoiding an allocation; otherwise returns a new copy, so
     * the stored padding is never handed out.
     */
    public Rect getNinePatchPadding(Rect outPadding) {
        if (outPadding != null) {
            outPadding.set(mNinePatchPadding);
        } else {
            outPadding = new Rect(mNinePatchPadding);
        }
        
        return outPadding;
    }

    @Override
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Set the child component size. This will set the size of the nine-patch
     * Component adding the nine-patch padding.
     */
    public void setContentSize(float width, float height) {
        setSize(mNinePatchPadding.left + width + mNinePatchPadding.right, mNinePatchPadding.top
                + height + mNinePatchPadding.bottom);
    }

    @Override
    public float getWidth() {
        return super.getWidth() * mScalingX;
    }

    @Override
    public float getHeight() {
        return super.getHeight() * mScalingY;
    }

    /**
     * Nine patch rect cached here.
     */
    protected Rect mRect;

    @Override
    public void onDraw(Canvas canvas, float x, float y) {
        if (mBitmap != null) {
            // The nine-patch stretches to the scaled size, rounded to whole pixels, instead of
            // being matrix-scaled.
            mRect.set(Math.round(x), Math.round(y), Math.round(x + getWidth()),
                    Math.round(y + getHeight()));
            mNinePatch.draw(canvas, mRect, mPaint);
        }
    }

    /**
     * Decode a bitmap styled as a nine-patch.
     * 
     * @param res
     *            The resources object.
     * @param resId
     *            The image resource identifier
     * @param outPadding
     *            A Rect object where padding will be stored. May be null.
     * @return The decoded bitmap or null if there is an error.
     */
    public static Bitmap decodeNinePatch(Resources res, int resId, Rect outPadding) {
        return decodeNinePatch(res, resId, outPadding, null);
    }

    /**
     * Decode a bitmap styled as a nine-patch.
     * 
     * @param res
     *            The resources object.
     * @param resId
     *            The image resource identifier
     * @param outPadding
     *            A Rect object where padding will be stored. May be null.
     * @param options
     *            Decoding options. May be null.
     * @return The decoded bitmap or null if there is an error.
     */
    public static Bitmap decodeNinePatch(Resources res, int resId, Rect outPadding,
            BitmapFactory.Options options) {
        // The TypedValue carries the resource density so the decoder can scale the bitmap for the
        // screen.
        TypedValue value = new TypedValue();
        InputStream stream = res.openRawResource(resId, value);
        // A padding Rect is always passed so the decoder reads the nine-patch chunk and padding.
        if (outPadding == null) {
            outPadding = new Rect();
        }
        BitmapFactory.Options opts = options;
        if (opts == null) {
            opts = new BitmapFactory.Options();
        }
        Bitmap bitmap = null;
        try {
            // On an IOException the result stays null, or holds the bitmap if only closing the
            // stream failed.
            bitmap = BitmapFactory.decodeResourceStream(res, value, stream, outPadding, opts);
            stream.close();
        } catch (IOException e) {
        }
        
        return bitmap;
    }
}
