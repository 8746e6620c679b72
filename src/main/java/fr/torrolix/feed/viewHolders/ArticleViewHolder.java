/*
 * Wraps an ArticleFeedView as a feed row so Article items can be bound through the FeedVH
 * contract; image lookup and click and touch listeners go straight to the wrapped view.
 */
package fr.torrolix.feed.viewHolders;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import fr.torrolix.beans.articles.Article;
import fr.torrolix.beans.feed.FeedItem;
import fr.torrolix.feed.views.ArticleFeedView;

public class ArticleViewHolder extends RecyclerView.ViewHolder implements FeedVH {

    public ArticleFeedView afv;

    public ArticleViewHolder(View v) {
        super(v);
        // The cast expects the factory to pass an ArticleFeedView; any other view throws
        // ClassCastException here.
        afv = (ArticleFeedView) v;
    }

    public void onDettached(){

    }

    public ImageView getImageView(){
        return afv.getImageView();
    }

    public void init(FeedItem item){
        // Items that are not Articles are ignored, and the view keeps whatever it showed before.
        if(item instanceof Article){
            afv.setArticle((Article) item);

        }
    }

    public void setOnClickListener(View.OnClickListener ocl){
        afv.setOnClickListener(ocl);
    }

    public void setOnTouchListener(View.OnTouchListener otl){ afv.setOnTouchListener(otl); }
}
