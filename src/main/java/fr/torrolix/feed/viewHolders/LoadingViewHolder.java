/*
 * Holds the row that shows the load-more progress indicator.
 */
package fr.torrolix.feed.viewHolders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.wang.avi.AVLoadingIndicatorView;

import fr.torrolix.R;

public class LoadingViewHolder extends RecyclerView.ViewHolder {
    public AVLoadingIndicatorView indicator;

    public LoadingViewHolder(View v){
        super(v);
        // The inflated layout must contain pb_load_more, otherwise indicator is null.
        indicator = v.findViewById(R.id.pb_load_more);
    }
}
