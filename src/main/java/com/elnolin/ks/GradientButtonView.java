/*
 * Draws a text label filled with a vertical three-color gradient and, when showBorder is set, a
 * rounded border stroked with a diagonal version of the same gradient. The XML constructors read
 * colors, sizes, text and font through readAttributes. onMeasure caches the measured size that
 * onDraw lays out against, and the two setters trigger a redraw. The single-argument constructor
 * reads no attributes, so colors, corner radius, text size and stroke width keep their zero
 * values.
 */
package com.elnolin.ks;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import app.common.base.R;

public class GradientButtonView extends View {
    private Paint strokePaint;
    private int startColor;
    private int endColor;
    private int centerColor;
    private float cornerRadius;
    private float textSize, strokeWidth;
    private boolean showBorder;
    private int viewHeight, viewWidth;
    private String fontFamily = "Arial";
    private CharSequence text = "Next";
    private int fontStyle = Typeface.BOLD;

    public GradientButtonView(Context context) {
        super(context);
    }

    public GradientButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, context);
    }

    public GradientButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs, context);
    }

    private void readAttributes(AttributeSet attrs, Context context) {
        // Defaults for the dimension attributes are raw pixel values, not dp; fontStyle falls back
        // to the field's bold value.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.GradientButtonView);
        startColor = a.getColor(R.styleable.GradientButtonView_startcolor, Color.parseColor("#FFE7FCB2"));
        centerColor = a.getColor(R.styleable.GradientButtonView_centercolor, Color.parseColor("#FF42DCCA"));
        endColor = a.getColor(R.styleable.GradientButtonView_endcolor, Color.parseColor("#FF9A6FEF"));
        cornerRadius = a.getDimension(R.styleable.GradientButtonView_cornerRadius,6);
        textSize = a.getDimension(R.styleable.GradientButtonView_textSize, 40);
        strokeWidth = a.getDimension(R.styleable.GradientButtonView_strokeWidth, 6);
        fontFamily = a.getString(R.styleable.GradientButtonView_fontFamily);
        // keep the default text when the attribute is not set
        CharSequence attrText = a.getString(R.styleable.GradientButtonView_text);
        if (attrText != null) {
            text = attrText;
        }
        fontStyle = a.getInt(R.styleable.GradientButtonView_fontstyle, fontStyle);
        showBorder = a.getBoolean(R.styleable.GradientButtonView_withring, true);
        // The TypedArray must be recycled once all values are read.
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //region Draw stroke
        strokePaint = new Paint();
        int[] colors = {startColor, centerColor, endColor};
        // Gradient stops: startColor at the start, centerColor a third of the way along, endColor
        // at the end.
        float[] pos = {0, 0.33f, 1f};
        // Inset by strokeWidth on each side; the stroke is centered on this path, so with
        // strokeWidth 6 on a 200x80 view the rect runs from 6,6 to 194,74 and the stroke spans 3
        // to 9 px from each edge.
        RectF borderRect = new RectF(strokeWidth, strokeWidth, viewWidth - strokeWidth, viewHeight - strokeWidth);

        if (showBorder) {
            // Runs from the bottom-right corner to the top-left, so startColor sits at the bottom
            // right.
            Shader strokeShader = new LinearGradient(viewWidth, viewHeight, 0, 0, colors, pos, Shader.TileMode.REPEAT);
            strokePaint.setShader(strokeShader);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(strokeWidth);
            strokePaint.setAntiAlias(true);
            canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, strokePaint);

        }
        //endregion

        Paint textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);

        // Vertical only: startColor at the bottom edge, endColor at the top.
        textPaint.setShader(new LinearGradient(0, viewHeight, 0, 0, colors, pos, Shader.TileMode.REPEAT));
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(Typeface.create(fontFamily, fontStyle));

        //region Calculate center position of text
        Rect bounds = new Rect();
        textPaint.getTextBounds(text.toString(), 0, text.length(), bounds);
        int width = bounds.width();
        int height = bounds.height();

        // The bounds width is an int, so the halving truncates: viewWidth 200 and text width 75
        // give x 62.
        float x = (viewWidth - width) / 2;
        // Baseline that centers the glyphs vertically; ascent is negative, so height 80, ascent
        // -30 and descent 8 give 40 + 11 = 51.
        int y = (int) ((getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2));
        //endregion

        canvas.drawText(text.toString(), x, y, textPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Stored for onDraw, which uses them for the gradients, the border rect and the x
        // position.
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        setMeasuredDimension(viewWidth, viewHeight);
    }

    public void setBorder(boolean showBorder) {
        this.showBorder = showBorder;
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }
}
