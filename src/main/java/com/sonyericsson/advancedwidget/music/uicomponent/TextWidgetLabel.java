package com.sonyericsson.advancedwidget.music.uicomponent;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A Component that renders text. This is very simple implementation with only
 * one line. The based is TextView.
 * 
 */
public class TextWidgetLabel extends Component {

    // Class constants

    /**
     * The default font size: 16 scaled pixels.
     */
    private static final float DEFAULT_FONT_SIZE = 16.0f;

    /**
     * The default font color: white.
     */
    private static final int DEFAULT_TEXT_COLOR = 0xFFFFFFFF;

    // Instance members

    private Image mTextImage;

    /**
     * Extra space around the text for its shadow, set by setTextShadow.
     */
    private RectF mShadowPadding;

    /**
     * Cached topline, -1 until it has been measured.
     */
    private float mTopline = -1.0f;

    /**
     * The TextView
     */
    public TextView mTextView;

    /**
     * Constructor.
     * 
     * @param context The Context.
     */
    public TextWidgetLabel(Context context) {
        this(context, null);
    }

    /**
     * Constructor.
     * 
     * @param context The Context.
     * @param text The text.
     */
    public TextWidgetLabel(Context context, String text) {
        this(context, null, text);
    }

    public TextWidgetLabel(Context context, String id, String text) {
        super(id);
        // The text is rendered into a bitmap held by this child Image, which does the actual
        // drawing; onDraw here only paints the background. The child keeps its place and pivot,
        // centred in this label, so it covers the label wherever the label's pivot is.
        mTextImage = new Image();
        addChild(mTextImage);
        mTextView = new TextView(context);
        mTextView.setTextSize(DEFAULT_FONT_SIZE);
        mTextView.setTextColor(DEFAULT_TEXT_COLOR);
        mTextView.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
        mTextView.setGravity(Gravity.START);
        mTextView.setSingleLine(true);
        mTextView.setLineSpacing(0, 1);
        mTextView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setText(text);
    }

    public TextWidgetLabel(Context context, Resources res, int resId) {
        this(context, null, res.getString(resId));
    }

    public TextWidgetLabel(Context context, String id, Resources res, int resId) {
        this(context, id, res.getString(resId));
    }

    /**
     * Set a new text.
     * 
     * @param text The text to display.
     */
    public void setText(String text) {
        // The TextView is updated only when the text changes, but the bitmap is still rebuilt
        // every call.
        if (text == null && !"".equals(mTextView.getText())) {
            mTextView.setText("");
        } else if (text != null && !text.equals(mTextView.getText())) {
            mTextView.setText(text);
        }
        updateTextImage(false);
    }

    public void setText(Resources res, int resId) {
        setText(res.getString(resId));
    }

    /** @return The text */
    public String getText() {
        return (String) mTextView.getText();
    }

    public float getTextWidth() {
        return mTextView.getMeasuredWidth();
    }

    /**
     * Set new font size.
     * 
     * @param size The font size in pixels.
     */
    public void setTextSize(float size) {
        // Compared and set in pixels, the unit of getTextSize.
        if (size != getTextSize()) {
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            updateTextImage(false);
        }
    }

    public void setTextSize(Resources res, int resId) {
        setTextSize(res.getDimension(resId));
    }

    /** @return The fontsize */
    public float getTextSize() {
        return mTextView.getTextSize();
    }

    /** Set the text color */
    public void setTextColor(int argb) {
        mTextView.setTextColor(argb);
        updateTextImage(false);
    }

    /** Set the background color */
    @Override
    public void setBackgroundColor(int color) {
        // A color of zero removes the background paint entirely, so nothing is drawn behind the
        // text.
        if (color == 0) {
            mBackgroundPaint = null;
        } else {
            if (mBackgroundPaint == null) {
                mBackgroundPaint = PaintFactory.createPaint();
            }
            mBackgroundPaint.setColor(color);
        }
    }

    /** @return The textcolor */
    public int getTextColor() {
        return mTextView.getPaint().getColor();
    }

    /**
     * Set the shadow parameters.
     * 
     * @param shadow The shadow size in pixels.
     */
    public void setTextShadow(float shadow, float x, float y, int color) {
        mTextView.setShadowLayer(shadow, x, y, color);
        if (mShadowPadding == null) {
            mShadowPadding = new RectF();
        }
        // Half the blur radius, shifted by the shadow offset, clamped at zero per side. Example:
        // shadow 4 with x 1 and y 3 gives left 1, top 0, right 3, bottom 5.
        float halfShadow = shadow * 0.5f;
        float xOff = halfShadow - x > 0.0f ? halfShadow - x : 0;
        float yOff = halfShadow - y > 0.0f ? halfShadow - y : 0;
        float xExp = halfShadow + x > 0.0f ? halfShadow + x : 0;
        float yExp = halfShadow + y > 0.0f ? halfShadow + y : 0;
        mShadowPadding.set(xOff, yOff, xExp, yExp);
        updateTextImage(false);
    }

    /**
     * Set a new styling factor to the font. Can be {@link Typeface#NORMAL},
     * {@link Typeface#BOLD}, {@link Typeface#ITALIC}, or
     * {@link Typeface#BOLD_ITALIC}.
     * 
     * @param style The styling factor.
     */
    public void setTextTypeface(int style) {
        mTextView.setTypeface(mTextView.getTypeface(), style);
        updateTextImage(false);
    }

    public void setTextTypeface(Typeface typeface) {
        mTextView.setTypeface(typeface);
        updateTextImage(false);
    }

    public Typeface getTextTypeface() {
        return mTextView.getTypeface();
    }

    public void setTextWidthScaling(float scaling) {
        mTextView.setTextScaleX(scaling);
        updateTextImage(false);
    }

    public float getTextWidthScaling() {
        return mTextView.getTextScaleX();
    }

    public void setMaskFilter(MaskFilter maskFilter) {
        mTextView.getPaint().setMaskFilter(maskFilter);
        updateTextImage(false);
    }

    public MaskFilter getMaskFilter() {
        return mTextView.getPaint().getMaskFilter();
    }

    /**
     * Return the ascent of the font in pixels. The value is negative.
     * 
     * @return float The baseline in pixels.
     */
    public float getBaselinePixels() {
        return mTextView.getPaint().ascent();
    }

    /**
     * Return the pivot point for baseline.
     * 
     * @return float The baseline pivot point.
     */
    public float getBaselinePivot() {
        // The ascent is negative, so this pivot is negative; the height includes margins.
        return getBaselinePixels() / getHeight();
    }

    /**
     * Get the centerline in pixels, halfway between the topline and the
     * baseline values.
     * 
     * @return The centerline in pixels.
     */
    public float getCenterlinePixels() {
        return (getToplinePixels() + getBaselinePixels()) * 0.5f;
    }

    /**
     * Get the pivot point at the centerline.
     * 
     * @return The centerline pivot point.
     */
    public float getCenterlinePivot() {
        return getCenterlinePixels() / getHeight();
    }

    /**
     * Get the topline in pixels. This is the difference between the top of
     * the tight bounding box of the letters "AYJ" and that of the accented
     * letters "ÅÄỲÝỸĴ". The value is measured once and cached.
     * 
     * @return The topline in pixels.
     */
    public float getToplinePixels() {
        // The -1 sentinel means the topline is measured once; later font or size changes do not
        // refresh it.
        if (mTopline == -1.0f) {
            Rect rect = new Rect();
            mTextView.getPaint().getTextBounds("ÅÄỲÝỸĴ", 0, 6, rect);
            Rect bb = new Rect();
            mTextView.getPaint().getTextBounds("AYJ", 0, 3, bb);
            // Positive when the accented glyphs reach higher than plain capitals, as top values
            // are negative above the baseline.
            mTopline = bb.top - rect.top;
        }

        return mTopline;

    }

    /**
     * Get the pivot point at the topline.
     * 
     * @return The topline pivot point.
     */
    public float getToplinePivot() {
        return getToplinePixels() / getHeight();
    }

    /**
     * Update the textImage.
     */
    private void updateTextImage(boolean fixedWidth) {
        if (mTextView.getText() != null && mTextView.getText().length() > 0) {
            // Width is bounded by the inner width only when fixedWidth is true, as from setSize;
            // otherwise both specs are unspecified so the text takes its natural width.
            int widthSpec = MeasureSpec.makeMeasureSpec((int) getInnerWidth(),
                    MeasureSpec.AT_MOST);
            int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            if (fixedWidth) {
                mTextView.measure(widthSpec, heightSpec);
            } else {
                mTextView.measure(heightSpec, heightSpec);
            }

            int width = mTextView.getMeasuredWidth();
            int height = mTextView.getMeasuredHeight();

            // super.setSize is used to avoid the override, which would call back into this method
            // and recurse.
            super.setSize(width + mMargin.left + mMargin.right, height + mMargin.top + mMargin.bottom);

            Bitmap textBM = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(textBM);

            mTextView.layout(0, 0, c.getWidth(), c.getHeight());
            // Gravity follows the paragraph direction of the first line, so right-to-left text
            // aligns right.
            mTextView.setGravity(
                    mTextView.getLayout().getParagraphDirection(0) > 0 ? Gravity.LEFT : Gravity.RIGHT);
            // Scrolls so the start of the text is visible, and the canvas is translated by the
            // scroll so the drawn text matches.
            mTextView.bringPointIntoView(0);
            c.scale(mTextView.getScaleX(), mTextView.getScaleY());
            c.translate(-mTextView.getScrollX(), -mTextView.getScrollY());
            mTextView.draw(c);
            //  When new image is set mark the old for recycling (allocated natively)
            if (mTextImage.mBitmap != null) {
                mTextImage.mBitmap.recycle();
            }
            mTextImage.setBitmap(textBM);
            mTextImage.setVisible(true);
        } else {
            // With empty text the label keeps one line of height from the font size, so layout
            // does not collapse.
            float textHeight = mTextView.getPaint().getTextSize();
            super.setSize(mMargin.left + mMargin.right, mMargin.top + textHeight + mMargin.bottom);
            mTextImage.setVisible(false);
        }
    }

    @Override
    public void setSize(float width, float height) {
        // An explicit size forces a remeasure bounded by the new inner width.
        super.setSize(width, height);
        updateTextImage(true);
    }

    @Override
    public Paint getPaint() {
        return mTextView.getPaint();
    }

    @Override
    public void onDraw(Canvas canvas, float x, float y) {
        if (mBackgroundPaint != null) {
            RectF rect = measureBounds();
            rect.offsetTo(x, y);
            canvas.drawRect(rect, mBackgroundPaint);
        }
    }
}
