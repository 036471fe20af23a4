/*
 * Supplies per-item offsets to a RecyclerView so that items are separated by a gap set only on
 * their bottom edge.
 */
package com.valtavo.iprovpn.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves spacing pixels below every item of a vertical list except the last.
 */
public class RecyclerViewItemDecorator extends RecyclerView.ItemDecoration {

    public static final int VERTICAL = 1;

    private final int spacing;

    public RecyclerViewItemDecorator(int spacing, int orientation) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        // With five items, positions 0 to 3 get the gap and position 4 gets none; with no adapter
        // set, every item gets it.
        if (adapter != null && position == adapter.getItemCount() - 1) {
            return;
        }
        outRect.bottom = spacing;
    }
}
