/*
 * Shows a VideoBlockItem as a horizontally paged carousel of videos. Left and right arrows report
 * an analytics action and move one page. Each bind installs a new VideoBlockAdapter over the
 * item's videos. Each page shows a cover image and title, and tapping the cover loads that video
 * into an embedded player and starts reporting play and pause events. Pages are tagged with their
 * position so onDettached can find the visible page's player and pause it.
 */
package fr.torrolix.feed.viewHolders;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import fr.torrolix.R;
import fr.torrolix.beans.feed.FeedItem;
import fr.torrolix.beans.feed.VideoBlockItem;
import fr.torrolix.beans.feed.VideoMediaItem;
import fr.torrolix.helpers.AnalyticsReporter;
import fr.torrolix.helpers.Helper;
import fr.torrolix.uiElements.DMWebVideoView;

public class VideosBlockViewHolder extends RecyclerView.ViewHolder implements FeedVH, View.OnClickListener {

    /**
     * Used for inflating pages and, when it is an Activity, as the target of analytics reports.
     */
    private Context c;
    private ViewPager vp;
    private ImageView ivLeft;
    private ImageView ivRight;
    /**
     * Assigned in init before the adapter is built; the adapter reads its videos list for both
     * count and items.
     */
    private VideoBlockItem videoBlock;

    public VideosBlockViewHolder(Context c, View v) {
        super(v);
        this.c = c;
        vp = v.findViewById(R.id.vp_feed_video_block);
        ivLeft = v.findViewById(R.id.iv_feed_video_block_left);
        ivRight = v.findViewById(R.id.iv_feed_video_block_right);

        Helper.setColorFilter(c, ivLeft, R.color.colorAccent);
        Helper.setColorFilter(c, ivRight, R.color.colorAccent);

        ivLeft.setOnClickListener(this);
        ivRight.setOnClickListener(this);
    }

    public void onDettached(){

        try {
            // Finds the visible page through the position tag set in instantiateItem. If no page
            // carries that tag, findViewWithTag returns null and the resulting exception is caught
            // and logged.
            DMWebVideoView wv = vp.findViewWithTag(vp.getCurrentItem()).findViewById(R.id.dmwv_item_feed_video_block);
            wv.pause();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void init(FeedItem item){

        if(item instanceof VideoBlockItem){
            videoBlock = (VideoBlockItem) item;
            // A fresh adapter on each bind points the pager at the new item's videos.
            vp.setAdapter(new VideoBlockAdapter());
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){
            case R.id.iv_feed_video_block_left:

                if (c instanceof Activity){
                    AnalyticsReporter.reportAction((Activity) c, "click_fleche", "liste", "gauche");
                }

                // On page 0 this asks for -1, which ViewPager clamps to the first page; the right
                // arrow on the last page likewise stays put.
                vp.setCurrentItem(vp.getCurrentItem() - 1, true);
                break;

            case R.id.iv_feed_video_block_right:

                if (c instanceof Activity){
                    AnalyticsReporter.reportAction((Activity) c, "click_fleche", "liste", "droit");
                }

                vp.setCurrentItem(vp.getCurrentItem() + 1, true);
                break;

            default: break;
        }
    }

    public ImageView getImageView() {return null;}
    public void setOnClickListener(View.OnClickListener ocl){}
    public void setOnTouchListener(View.OnTouchListener otl){ }

    /**
     * Inner class, so it reads the holder's current videoBlock and context directly.
     */
    public class VideoBlockAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(c);
            View layout = inflater.inflate(R.layout.item_feed_video_block, container, false);

            // getItem returns null for an out-of-range position instead of throwing, and such a
            // page is left blank.
            final VideoMediaItem item = getItem(position);
            final DMWebVideoView mVideoView = layout.findViewById(R.id.dmwv_item_feed_video_block);

            if (item != null) {

                    ImageView iv = layout.findViewById(R.id.iv_item_feed_video_block);
                    Glide.with(iv).load(item.cover).into(iv);
                    // The player is loaded only when the cover is tapped. Each tap sets the video
                    // id, reloads the player and replaces its event listener.
                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mVideoView.setVideoId(item.id);
                            mVideoView.load();
                            mVideoView.setVisibility(View.VISIBLE);
                            mVideoView.setEventListener(new DMWebVideoView.Listener() {
                                @Override
                                public void onEvent(String event) {

                                    if (c instanceof Activity){
                                        // Events are matched case-insensitively, and only play and
                                        // pause are reported, with the video title as the label.
                                        if (event.equalsIgnoreCase("play")){
                                            AnalyticsReporter.reportAction((Activity) c, "lecture_video", "liste", item.title);
                                        }else if (event.equalsIgnoreCase("pause")){
                                            AnalyticsReporter.reportAction((Activity) c, "pause_video", "liste", item.title);
                                        }
                                    }

                                }
                            });
                        }
                    });

                TextView tvTitle = layout.findViewById(R.id.tv_item_feed_video_block);
                tvTitle.setText(item.title);
            }
            // This Integer tag equals the autoboxed getCurrentItem() value, which is how
            // onDettached locates this page.
            layout.setTag(position);
            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int i, Object object) {
            // object is the page view returned by instantiateItem.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Depends on init assigning videoBlock before this adapter exists; a null videos list
            // would throw here.
            return videoBlock.videos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as the key, so a page matches only its
            // own view.
            return view.equals(o);
        }

        public VideoMediaItem getItem(int pos){
            try {
                return videoBlock.videos.get(pos);
            } catch (IndexOutOfBoundsException e){
                return null;
            }
        }
    }
}
