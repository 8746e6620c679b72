/*
 * init builds the whole tree: the refresh layout holding the list, then a spinner and two centred
 * texts stacked over it in the frame. The four show methods switch between these children through
 * one helper, which leaves exactly one of them visible. srl and rv are public so that callers
 * attach the adapter, layout manager and refresh listener themselves. Because the error and empty
 * texts are plain children, their words come only from the string resources set in init.
 */
package fr.torrolix.uiElements.recyclerView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.torrolix.R;

/**
 * A list inside a pull-to-refresh layout, with a spinner, an error text and an empty text in its
 * place. Its children are built here, so it needs no layout; it starts on the spinner, with pull
 * to refresh off until setSRLEnabled(true).
 */
public class LoadingRecyclerView extends FrameLayout {
    public SwipeRefreshLayout srl;
    public RecyclerView rv;
    private ProgressBar pb;
    private TextView tvError;
    private TextView tvEmpty;

    public LoadingRecyclerView(Context context) {
        super(context);
        init();
    }

    public LoadingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        rv = new RecyclerView(getContext());
        srl = new SwipeRefreshLayout(getContext());
        // The list sits inside the refresh layout so the pull gesture acts on its scroll.
        srl.addView(rv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(srl, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pb = new ProgressBar(getContext());
        addView(pb, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        tvError = centeredText(R.string.loading_rv_error);
        tvEmpty = centeredText(R.string.loading_rv_empty);
        setSRLEnabled(false);
        // The spinner is shown until the caller reports a result.
        showLoading();
    }

    private TextView centeredText(int text) {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        // Full width with centred gravity, so text that wraps stays centred too.
        addView(tv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return tv;
    }

    public void setSRLEnabled(boolean enabled) {
        // Only turns the pull gesture on or off. It does not change which child is visible.
        srl.setEnabled(enabled);
    }

    public void showRV() {
        show(srl);
    }

    public void showLoading() {
        show(pb);
    }

    public void showError() {
        show(tvError);
    }

    public void showEmpty() {
        show(tvEmpty);
    }

    private void show(View shown) {
        // Every child other than the one shown is set to GONE, so the four states never overlap.
        // showRV shows the refresh layout, which carries the list with it.
        for (View v : new View[]{srl, pb, tvError, tvEmpty}) {
            v.setVisibility(v == shown ? VISIBLE : GONE);
        }
    }
}
