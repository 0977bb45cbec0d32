/*
 * Draws a thin grey bar beneath each visible RecyclerView row except the last, spanning the list's
 * width inside its horizontal padding.
 */
package com.cytavex.cdmwizard.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.ColorInt;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    @ColorInt
    private static final int COLOR = 0xffaaaaaa;

    /**
     * Converted from dp to pixels once, when the class loads.
     */
    private static final int DIVIDER_HEIGHT_PX = ViewUtils.dpToPx(0.75);

    private final Paint paint;

    public DividerItemDecoration() {
        this.paint = new Paint();
        this.paint.setColor(COLOR);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        // Stops one short of childCount so no bar follows the last visible child; with zero or one
        // child nothing is drawn.
        for (int i = 0; i < childCount - 1; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The bar starts below the bottom margin, e.g. bottom 200 with margin 4 draws from 204
            // to 204 plus the divider height.
            final int from = child.getBottom() + params.bottomMargin;
            final int to = from + DIVIDER_HEIGHT_PX;
            c.drawRect(left, from, right, to, paint);
        }
    }
}
