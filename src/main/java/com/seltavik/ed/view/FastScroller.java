/*
 * Draws a scroll thumb whose size and place come from the RecyclerView's own scroll range, extent
 * and offset, and redraws it on every scroll. A touch maps the finger's height linearly onto the
 * rows list given to setupWith and jumps the list to that row. The list reference is kept, so its
 * size is read fresh at each touch.
 */
package com.seltavik.ed.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.seltavik.ed.artandhistorical.R;

import java.util.List;

/**
 * A bar beside the list: dragging along it scrolls the list to the row under the finger. Its
 * thumb shows where the list stands.
 */
public class FastScroller extends View {
    private final Paint thumbPaint = new Paint();
    private RecyclerView recyclerView;
    private List<?> rows;

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbPaint.setColor(ContextCompat.getColor(context, R.color.title_bg));
    }

    public void setupWith(RecyclerView recyclerView, List<?> rows) {
        this.recyclerView = recyclerView;
        this.rows = rows;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no rows the touch is not consumed and passes to the views underneath.
        if (rows == null || rows.isEmpty()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            // Example: with height 1000, 50 rows and the finger at 500, the row is 25. The clamp
            // keeps drags above or below the bar inside 0..49.
            int row = (int) (event.getY() / getHeight() * rows.size());
            recyclerView.scrollToPosition(Math.max(0, Math.min(rows.size() - 1, row)));
            invalidate();
        }
        // Consuming the whole gesture keeps MOVE events coming after DOWN.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (recyclerView == null) {
            return;
        }
        int range = Math.max(1, recyclerView.computeVerticalScrollRange());
        // Example: with height 1000, extent 500 and range 5000, the thumb is 100 tall. It is never
        // shorter than twice the bar's width.
        float thumbHeight = Math.max(getWidth() * 2, getHeight() * (float) recyclerView.computeVerticalScrollExtent() / range);
        // The max with 1 avoids dividing by zero when everything fits and the range equals the
        // extent.
        float top = (getHeight() - thumbHeight) * recyclerView.computeVerticalScrollOffset()
                / Math.max(1, range - recyclerView.computeVerticalScrollExtent());
        canvas.drawRect(0, top, getWidth(), top + thumbHeight, thumbPaint);
    }
}
