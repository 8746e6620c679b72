// Stand-in for MoPub native ads (not served here): places no ad. It shows the wrapped adapter
// unchanged, so positions are the same, and passes the wrapped adapter's changes on.
package com.mopub.nativeads;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class MoPubRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> original;

    @SuppressWarnings("unchecked")
    public MoPubRecyclerAdapter(Activity activity, RecyclerView.Adapter<? extends RecyclerView.ViewHolder> original) {
        this.original = (RecyclerView.Adapter<RecyclerView.ViewHolder>) original;
        this.original.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { notifyDataSetChanged(); }
            @Override public void onItemRangeChanged(int start, int count) { notifyItemRangeChanged(start, count); }
            @Override public void onItemRangeChanged(int start, int count, Object payload) { notifyItemRangeChanged(start, count, payload); }
            @Override public void onItemRangeInserted(int start, int count) { notifyItemRangeInserted(start, count); }
            @Override public void onItemRangeRemoved(int start, int count) { notifyItemRangeRemoved(start, count); }
            @Override public void onItemRangeMoved(int from, int to, int count) { notifyItemMoved(from, to); }
        });
    }

    /**
     * Keeps nothing here; MoPub's adapter gives the renderer to its ad placer, which draws the ads
     * it places.
     */
    public void registerAdRenderer(MoPubStaticNativeAdRenderer renderer) {}

    /** No ad is requested. */
    public void loadAds(String adUnitId, RequestParameters requestParameters) {}

    /**
     * Empty here; MoPub's adapter also unregisters from the wrapped adapter and destroys its
     * placer, while this observer stays registered.
     */
    public void destroy() {}

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return original.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        original.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() { return original.getItemCount(); }

    @Override
    public int getItemViewType(int position) { return original.getItemViewType(position); }

    @Override
    public long getItemId(int position) { return original.getItemId(position); }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) { original.onViewAttachedToWindow(holder); }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) { original.onViewDetachedFromWindow(holder); }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) { original.onViewRecycled(holder); }
}
