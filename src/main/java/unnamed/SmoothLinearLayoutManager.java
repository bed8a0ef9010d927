/*
 * A LinearLayoutManager whose smoothScrollToPosition builds a one-off LinearSmoothScroller with a
 * custom time per pixel, targets the requested adapter position and hands the scroller to
 * startSmoothScroll.
 */
package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class SmoothLinearLayoutManager extends LinearLayoutManager {

    public SmoothLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            // Scroll speed scales inversely with the screen density.
            @Override
            public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Returns milliseconds per pixel: at densityDpi 160 this gives 0.625, so 1000 px
                // take about 625 ms; at 480 it gives about 0.21.
                return 100.0F / displayMetrics.densityDpi;
            }
        };

        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
