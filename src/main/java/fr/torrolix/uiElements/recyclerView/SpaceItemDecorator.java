package fr.torrolix.uiElements.recyclerView;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A gap of space px after each item (below it in a vertical list, on its right in a horizontal
 * one). With edges, the first item also gets the gap before it; with firstOnly, only that leading
 * gap is added (the home feed's room for the app bar).
 */
public class SpaceItemDecorator extends RecyclerView.ItemDecoration {
    private final int space;
    private final boolean vertical;
    private final boolean edges;
    private final boolean firstOnly;

    public SpaceItemDecorator(int space, boolean vertical, boolean edges) {
        this(space, vertical, edges, false);
    }

    public SpaceItemDecorator(int space, boolean vertical, boolean edges, boolean firstOnly) {
        this.space = space;
        this.vertical = vertical;
        this.edges = edges;
        this.firstOnly = firstOnly;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int before = edges && position == 0 ? space : 0;
        int after = firstOnly ? 0 : space;
        if (vertical) {
            outRect.top = before;
            outRect.bottom = after;
        } else {
            outRect.left = before;
            outRect.right = after;
        }
    }
}
