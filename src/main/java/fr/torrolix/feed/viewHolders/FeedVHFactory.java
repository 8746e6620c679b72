/*
 * Picks a row holder from the runtime type of a feed item. Article items reuse the view the
 * Article builds, while ad and video-block items inflate their own layouts against the parent
 * without attaching them. On phones, Article views get 12 dp of padding above and below. A pinned
 * article in the first slot of App.feed.items gets only the bottom padding.
 */
package fr.torrolix.feed.viewHolders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import fr.torrolix.R;
import fr.torrolix.beans.App;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.beans.feed.DFPItem;
import fr.torrolix.beans.feed.FeedItem;
import fr.torrolix.beans.feed.VideoBlockItem;
import fr.torrolix.feed.views.ArticleFeedView;
import fr.torrolix.feed.views.ArticlePinnedFeedView;
import fr.torrolix.helpers.Helper;

import java.util.List;

public class FeedVHFactory {
    public FeedVHFactory(){

    }

    /**
     * values is passed only to the ad holder; the other holders do not receive it.
     */
    public RecyclerView.ViewHolder getViewHolder(Context c, FeedItem item, ViewGroup parent, List<String> values){
        if(item instanceof Article){
            ArticleFeedView afv = ((Article) item).getView(c);

            if (!Helper.isTablet(c)){
                // indexOf scans the shared feed list with equals on every call; an item that is
                // not in the list gives -1 and takes the else branch.
                if (App.feed.items.indexOf(item)==0 && afv instanceof ArticlePinnedFeedView){
                    // 12 dp is converted to pixels for the current screen density before being
                    // applied.
                    afv.setPadding(0,0,0, (int) Helper.getValueInPX(12, c));
                }else{
                    afv.setPadding(0, (int) Helper.getValueInPX(12, c),0, (int) Helper.getValueInPX(12, c));
                }
            }
            return new ArticleViewHolder(afv);
        }else if(item instanceof  DFPItem){
            View itemView = LayoutInflater.from(c).inflate(R.layout.feed_vh_dfp, parent, false);
            return new DFPViewHolder(c, itemView, values);
        }else if(item instanceof  VideoBlockItem){
            View itemView = LayoutInflater.from(c).inflate(R.layout.feed_vh_video_block, parent, false);
            return new VideosBlockViewHolder(c, itemView);
        }
        // Any item type not matched above yields null, which the caller must handle.
        return null;
    }
}
