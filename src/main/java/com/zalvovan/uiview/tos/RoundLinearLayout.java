/*
 * Builds a rounded-rectangle path the size of the view each time the size changes and clips only
 * the children's drawing to it in dispatchDraw. The layout's own background is drawn before
 * dispatchDraw, so it is left unclipped.
 */
package com.zalvovan.uiview.tos;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout whose children are clipped to rounded corners (the terms pages and the children's privacy page).
 */
public class RoundLinearLayout extends LinearLayout {
    private static final float RADIUS_DP = 8;
    private final Path clipPath = new Path();

    public RoundLinearLayout(Context context) {
        super(context);
    }

    public RoundLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // 8 dp in pixels, so the corners look the same on every density: at density 2.0 the radius
        // is 16 px.
        float radius = RADIUS_DP * getResources().getDisplayMetrics().density;
        clipPath.reset();
        clipPath.addRoundRect(new RectF(0, 0, width, height), radius, radius, Path.Direction.CW);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Restoring to this saved count afterwards keeps the clip from reaching anything drawn
        // after the children. Before the first size change the path is empty, and the children
        // draw unclipped.
        int saved = canvas.save();
        if (!clipPath.isEmpty()) {
            canvas.clipPath(clipPath);
        }
        super.dispatchDraw(canvas);
        canvas.restoreToCount(saved);
    }
}
