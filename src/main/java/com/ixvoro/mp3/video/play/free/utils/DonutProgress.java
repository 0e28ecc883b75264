/*
 * Draws a round progress indicator. The constructor fixes the stroke width, text size and accent
 * color, and onMeasure asks for a 40 dp square. onDraw paints a light gray full ring, then an
 * accent-colored arc clockwise from the top, then the percentage text in the middle. setProgress
 * stores the value and invalidates, so the next onDraw shows it. Progress is not clamped, so a
 * value above 100 draws the full circle with the larger number.
 */
package com.ixvoro.mp3.video.play.free.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.ixvoro.mp3.video.play.free.R;

/**
 * A ring filled clockwise from the top to its progress (0 to 100), with the percentage in its
 * middle.
 */
public class DonutProgress extends View {

    /**
     * Both ring passes share one Paint, so onDraw sets its color before each pass.
     */
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    /**
     * Resolved once from colorPrimary and used for both the arc and the text.
     */
    private final int color;
    private int progress;

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources resources = getResources();
        color = ContextCompat.getColor(context, R.color.colorPrimary);
        ringPaint.setStyle(Paint.Style.STROKE);
        // This width also sets the inset in onDraw, which keeps the stroke inside the view bounds.
        ringPaint.setStrokeWidth(FormatUtils.dpToPx(resources, 4));
        textPaint.setColor(color);
        textPaint.setTextSize(FormatUtils.spToPx(resources, 11));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps the 40 dp request unless the parent's spec is exact or gives a smaller
        // upper bound.
        int size = (int) FormatUtils.dpToPx(getResources(), 40);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Strokes are centered on their path, so the oval is pulled in by half the width; with 8
        // px of stroke it runs from 4 px to width minus 4 px.
        float inset = ringPaint.getStrokeWidth() / 2;
        ring.set(inset, inset, getWidth() - inset, getHeight() - inset);
        ringPaint.setColor(Color.LTGRAY);
        canvas.drawOval(ring, ringPaint);
        ringPaint.setColor(color);
        // Angle -90 is the top, and each percent is 3.6 degrees, so 25 sweeps 90 degrees and ends
        // at three o'clock.
        canvas.drawArc(ring, -90, progress * 3.6f, false, ringPaint);
        // ascent is negative, so (height - ascent - descent) / 2 centers the glyphs vertically;
        // height 80, ascent -20 and descent 5 give a baseline of 47.5.
        canvas.drawText(progress + "%", getWidth() / 2f,
                (getHeight() - textPaint.ascent() - textPaint.descent()) / 2, textPaint);
    }
}
