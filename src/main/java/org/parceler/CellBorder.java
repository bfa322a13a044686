/*
 * Gives each grid cell a 2 dp offset on all sides and paints the whole decorated bounds in the
 * theme colour before the cells are drawn, so only the offset ring stays visible as a border.
 */
package org.parceler;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The border around the cells of the browser's grid
 */
public class CellBorder extends RecyclerView.ItemDecoration {
    /** Colour of the border, from the theme */
    public static int color;

    private final Paint paint = new Paint();

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // 2 dp in pixels, truncated, e.g. density 2.75 gives 5 px.
        int width = (int) (view.getResources().getDisplayMetrics().density * 2);
        outRect.set(width, width, width, width);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        paint.setColor(color);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutManager manager = parent.getLayoutManager();
            // Decorated bounds include the offsets; the cell drawn afterwards covers the middle,
            // leaving the ring.
            canvas.drawRect(manager.getDecoratedLeft(child), manager.getDecoratedTop(child),
                    manager.getDecoratedRight(child), manager.getDecoratedBottom(child), paint);
        }
    }
}
