/*
 * Draws an indeterminate spinner: a faint rim circle with a 90-degree blue arc whose start angle
 * comes from the system uptime clock, so the arc's position depends on elapsed time, not on how
 * many frames were drawn. Each draw asks for the next frame while the view itself is VISIBLE,
 * which keeps the animation running with no timer or animation state of its own.
 */
package com.linecorp.bravo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * An indeterminate progress wheel: a bar arc spinning over a rim circle while the view is shown.
 */
public class ProgressWheel extends View {

    /**
     * At 230 degrees per second one full turn takes about 1.57 seconds.
     */
    private static final float SPIN_DEGREES_PER_SECOND = 230f;
    private static final float BAR_SWEEP_DEGREES = 90f;

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circleBounds = new RectF();

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Four density-independent pixels, shared by the rim and the bar.
        float width = 4 * getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(width);
        rimPaint.setColor(0x44FFFFFF);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(width);
        barPaint.setColor(Color.rgb(80, 134, 252));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float inset = barPaint.getStrokeWidth();
        float size = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        // Insetting by the stroke width keeps the whole stroke, which is centred on the oval's
        // edge, inside the square; when width and height differ the circle sits at the top-left of
        // the padded area, not in its centre.
        circleBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset, getPaddingLeft() + size - inset, getPaddingTop() + size - inset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(circleBounds, 0, 360, false, rimPaint);
        // Example: uptime 1000 ms gives 230 degrees; the -90 on the next line moves angle 0 from
        // three o'clock to twelve o'clock.
        float start = (SystemClock.uptimeMillis() * SPIN_DEGREES_PER_SECOND / 1000f) % 360f;
        canvas.drawArc(circleBounds, start - 90, BAR_SWEEP_DEGREES, false, barPaint);
        // Only this view's own visibility is checked; once it is not VISIBLE, no further frame is
        // scheduled.
        if (getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }
}
