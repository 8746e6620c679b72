package fr.torrolix.uiElements.recyclerView;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The drawer's list (menu rows, later search results): a LoadingRecyclerView without pull to
 * refresh.
 */
public class SearchRecyclerView extends LoadingRecyclerView {

    public SearchRecyclerView(Context context) {
        super(context);
    }

    public SearchRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
