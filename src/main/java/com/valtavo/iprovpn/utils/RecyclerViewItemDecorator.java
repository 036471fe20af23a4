package com.valtavo.iprovpn.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves spacing pixels after every item except the last, below it in a vertical list and to its
 * right in a horizontal one.
 */
public class RecyclerViewItemDecorator extends RecyclerView.ItemDecoration {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private final int spacing;
    private final int orientation;

    public RecyclerViewItemDecorator(int spacing, int orientation) {
        this.spacing = spacing;
        this.orientation = orientation;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        if (adapter != null && position == adapter.getItemCount() - 1) {
            return;
        }
        if (orientation == VERTICAL) {
            outRect.bottom = spacing;
        } else {
            outRect.right = spacing;
        }
    }
}
