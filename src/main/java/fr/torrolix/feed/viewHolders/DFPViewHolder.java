/*
 * Shows an Ad Manager banner inside a LoadingItemView row of the feed. The constructor creates the
 * ad view once and sizes it for tablet or phone. init runs on each bind: it shows the loading
 * state on the first bind only, sets the ad unit from the DFPItem and starts a load. Each listener
 * callback (loaded, failed, opened or closed) hides the loading state, so the spinner lasts until
 * the request settles or the ad is used.
 */
package fr.torrolix.feed.viewHolders;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import fr.torrolix.beans.feed.DFPItem;
import fr.torrolix.beans.feed.FeedItem;
import fr.torrolix.helpers.Helper;
import fr.torrolix.uiElements.LoadingItemView;

import java.util.List;

public class DFPViewHolder extends RecyclerView.ViewHolder implements FeedVH{
    AdManagerAdView adView;
    LoadingItemView liv;
    List<String> values;
    /**
     * Set to true inside the first posted runnable, so showLoading runs once per holder rather
     * than on every rebind.
     */
    private boolean loaded = false;

    public DFPViewHolder(Context c, View v, List<String> values){
        super(v);

        this.values = values;

        liv = (LoadingItemView) v;
        adView = new AdManagerAdView(c);

        adView.setBackgroundColor(Color.WHITE);
        liv.addView(adView);


        // Tablets get the 728x90 leaderboard and phones the 300x250 medium rectangle; the size
        // stays fixed for the holder's life.
        if (Helper.isTablet(c)){
            adView.setAdSizes( AdSize.LEADERBOARD);
        }else{
            adView.setAdSizes( AdSize.MEDIUM_RECTANGLE);
        }
    }

    public void onDettached(){

    }

    public void init(FeedItem item){


        // Posted to the view's queue, so the loading state is shown after init returns rather than
        // during the bind itself.
        liv.post(new Runnable() {
            @Override
            public void run() {
                if (!loaded){
                    liv.showLoading(false);
                    loaded = true;
                }
            }
        });

        DFPItem dfpItem = (DFPItem) item;
        Log.d("DFP", dfpItem.adUnitId);
        // Only the first bound item's ad unit is applied; a recycled holder later bound to a
        // DFPItem with another unit id keeps the old one.
        if (adView.getAdUnitId()==null) {
            adView.setAdUnitId(dfpItem.adUnitId);
        }
        adView.setAdListener(new AdListener(){

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                liv.hideLoading(false);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError)
            {
                super.onAdFailedToLoad(loadAdError);
                liv.hideLoading(false);
                Log.d("Banner","onAdFailedToLoad " + loadAdError.getMessage());
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                liv.hideLoading(false);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d("banner", "onAdLoaded : " + loaded);
                liv.hideLoading(false);
            }
        });

        // Each bind sends the item's request again, even when the holder already shows an ad.
        adView.loadAd(dfpItem.request);
    }

    /**
     * Ad rows expose no image and ignore click and touch listeners.
     */
    public ImageView getImageView() {return null;}
    public void setOnClickListener(View.OnClickListener ocl){}
    public void setOnTouchListener(View.OnTouchListener otl){ }
}
