/*
 * Shows the active subscriber edition as a swipeable pager of article pages followed by one extra
 * panel page, with an "n/total" counter, a grid overview of all articles and a row of share and
 * font actions. Page changes from the pager, scroll reports from article pages through
 * SubscriberArticleListener, and touch gestures all update the same state: the counter text, the
 * actionsShowed flag and the toolbar alpha. Both adapters and every click and page handler read
 * App.activeEdition directly. That is why setEdition replaces it, refreshes both adapters and then
 * returns to page 0. Facebook sharing relies on callbackManager, created in onCreate and given
 * activity results in onActivityResult.
 */
package fr.torrolix.subscriber;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;

import fr.torrolix.R;
import fr.torrolix.beans.App;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.beans.subscribers.SubscriberEdition;
import fr.torrolix.elements.NMActivity;
import fr.torrolix.helpers.AnalyticsReporter;
import fr.torrolix.helpers.Helper;
import fr.torrolix.helpers.StorageHelper;
import fr.torrolix.uiElements.recyclerView.ItemOffsetDecoration;

import java.util.LinkedList;
import java.util.List;

import jp.wasabeef.blurry.Blurry;

public class SubscriberOfferActivity extends NMActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, SubscriberArticleListener, GestureDetector.OnGestureListener {
    private ViewPager vp;
    private View llCount;
    private TextView tvCount;
    private View llActions;
    private ViewGroup vSupport;
    private View vToolbar;
    private View vGrid;
    private TextView tvCountGrid;
    private TextView tvTitleGrid;
    private RecyclerView rvGrid;

    /**
     * The order of views here sets the stagger order in showActions and hideActions, and the last
     * entry's hide animation is the one that clears actionsShowed.
     */
    private List<View> actions = new LinkedList<>();
    /**
     * Becomes true as soon as showActions starts and returns to false only when the last hide
     * animation ends, so it stays true for the whole hide.
     */
    private boolean actionsShowed = false;
    /**
     * Index of the previously selected page, compared in onPageSelected to tell a forward swipe
     * from a backward one; it starts at 0.
     */
    private int lastPos;
    private CallbackManager callbackManager;
    public GestureDetectorCompat gestureDetector;
    /**
     * Set on the first qualifying swipe in onScroll and never cleared in this class, so each
     * instance closes by swipe at most once.
     */
    private boolean closingBySwipe = false;
    /**
     * Keeps the screen report to the first onStart, so coming back from another activity does not
     * report the screen again.
     */
    private boolean firstReported = false;


    /**
     * The right_in/left_out pair slides this screen in from the right; onBackPressed plays the
     * reverse pair on exit.
     */
    public static void startSubscriberOffer(Activity a) {
        a.startActivity(new Intent(a, SubscriberOfferActivity.class));

        a.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscriber_offer);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.subscriber_color));
        }


        // The application id is set before sdkInitialize so the SDK starts with the configured
        // Facebook app.
        FacebookSdk.setApplicationId(App.config.fbConfiguration.id);
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        gestureDetector = new GestureDetectorCompat(this, this);
        vSupport = findViewById(R.id.activity_subscriber_articles);
        vToolbar = findViewById(R.id.v_toolbar_bg_subscriber);
        vp = findViewById(R.id.vp_subscriber_articles);

        // The adapter exposes one page per article plus a trailing panel page, so the panel's
        // index equals the article count.
        vp.setAdapter(new ArticlesAdapter(getSupportFragmentManager()));
        vp.addOnPageChangeListener(this);

        findViewById(R.id.iv_subscriber_offer_back).setOnClickListener(this);
        findViewById(R.id.iv_subscriber_offer_more).setOnClickListener(this);
        findViewById(R.id.ll_subscriber_offer_count).setOnClickListener(this);
        llCount = findViewById(R.id.ll_subscriber_offer_count);
        tvCount = findViewById(R.id.tv_subscriber_offer_count);


        llActions = findViewById(R.id.ll_subcriber_actions);
        actions.add(findViewById(R.id.iv_article_fb));
        actions.add(findViewById(R.id.iv_article_twitter));
        actions.add(findViewById(R.id.iv_article_whatsapp));
        actions.add(findViewById(R.id.iv_article_mail));
        actions.add(findViewById(R.id.iv_article_font_size));
        // Every action starts invisible; showActions makes each one visible only when its slide-in
        // animation begins.
        for (View v : actions) {
            v.setOnClickListener(this);
            v.setVisibility(View.INVISIBLE);
        }

        vGrid = findViewById(R.id.ll_subscriber_offer_grid);
        tvCountGrid = findViewById(R.id.tv_subscriber_offer_grid_count);
        tvTitleGrid = findViewById(R.id.tv_subscriber_offer_grid_title);
        rvGrid = findViewById(R.id.rv_subscriber_offer_grid);
        rvGrid.setAdapter(new GridAdapter());
        // Converts 16dp to pixels for the spacing, with 3 columns to match the span count of the
        // GridLayoutManager below.
        rvGrid.addItemDecoration(new ItemOffsetDecoration(3, (int) Helper.getValueInPX(16, this), false));
        rvGrid.setLayoutManager(new GridLayoutManager(this, 3, LinearLayoutManager.VERTICAL, false));

        findViewById(R.id.iv_subscriber_grid_close).setOnClickListener(this);

        final ViewGroup flBGContainer = findViewById(R.id.fl_bg_container);
        // The blur needs flBGContainer to be measured, so it waits for the first layout pass and
        // removes the listener first to make it run only once.
        flBGContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                flBGContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                try {
                    Blurry.with(SubscriberOfferActivity.this)
                            .sampling(8)
                            .radius(15) //higher the values, the more blurred
                            .onto(flBGContainer);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        // The detector only watches the touches: returning false lets the pager keep handling its
        // own swipes.
        vp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                SubscriberOfferActivity.this.gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        // Fills the counter for the starting page, for example "1/10" for a ten-article edition.
        updateCounts();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!firstReported) {
            AnalyticsReporter.reportScreen(this, "OA", null);
            firstReported = true;
        }
    }

    @Override
    public void onClick(View v) {
        // The panel page has no article: its share and font actions do nothing there, also while
        // they are still sliding away.
        if (actions.contains(v) && vp.getCurrentItem() >= App.activeEdition.articles.size()) return;
        switch (v.getId()) {
            case R.id.iv_subscriber_offer_back:
                // The label depends on whether the current index equals the article count, which
                // means the panel page is showing.
                AnalyticsReporter.reportAction(this, "click_retour", App.activeEdition.articles.size() == vp.getCurrentItem() ?  "OA liste articles canard" :  "OA HP");
                onBackPressed();
                break;
            case R.id.iv_subscriber_offer_more:
                AnalyticsReporter.reportAction(this, "click_bouton", App.activeEdition.articles.size() == vp.getCurrentItem() ?  "OA liste articles canard" :  "OA HP", "menu");
                SubscriberSummaryActivity.startSubscriberSummary(this);
                break;
            case R.id.iv_article_fb:
                Helper.shareFB(this, getCurrentArticle(), callbackManager, true);
                break;
            case R.id.iv_article_mail:
                Helper.share(this, getCurrentArticle(), true);
                break;
            case R.id.iv_article_twitter:
                Helper.shareTwitter(this, getSupportFragmentManager(), getCurrentArticle(), true);
                break;
            case R.id.iv_article_whatsapp:
                Helper.shareWhatsapp(this, getSupportFragmentManager(), getCurrentArticle(), true);
                break;
            case R.id.iv_article_font_size:
                AnalyticsReporter.reportAction(this, "click_bouton", "OA article", "police");
                changeFont();
                break;
            case R.id.ll_subscriber_offer_count:
                AnalyticsReporter.reportAction(this,"click chevron", "OA HP");
                showGrid();
                break;
            case R.id.iv_subscriber_grid_close:
                AnalyticsReporter.reportAction(this, "click_retour", "OA liste articles");
                hideGrid();
                break;
        }
    }

    private void changeFont() {
        // Starting from 0, the padding steps through 0, 2, 4 and then back to 0, and each new
        // value is saved to storage.
        if (App.fontPadding == 4) App.setFontPadding(0);
        else App.setFontPadding(App.fontPadding + 2);

        StorageHelper.with(this).storeFontPadding();
    }

    private Article getCurrentArticle() {
        // Only called from article pages: onClick ignores the share buttons on the panel page.
        return App.activeEdition.articles.get(vp.getCurrentItem());
    }

    private void updateCounts() {
        if (llCount.getVisibility() == View.INVISIBLE)
            llCount.setVisibility(View.VISIBLE);

        // For page index 2 in a ten-article edition this gives "3/10", which is shown on both the
        // main counter and the grid header.
        String cpt = String.format("%d/%d", vp.getCurrentItem() + 1, App.activeEdition.articles.size());
        tvCount.setText(cpt);
        tvCountGrid.setText(cpt);
        tvTitleGrid.setText(getResources().getQuantityString(R.plurals.subscriber_grid_title, App.activeEdition.articles.size(), App.activeEdition.articles.size()));
    }

    private void showGrid() {
        // The start action sets alpha to 0 and makes the grid visible before the fade to 1, so it
        // always fades in from transparent; at the same moment an async blur is drawn over
        // vSupport behind it.
        vGrid.animate().alpha(1).withStartAction(new Runnable() {
            @Override
            public void run() {
                vGrid.setAlpha(0);
                vGrid.setVisibility(View.VISIBLE);
                AnalyticsReporter.reportScreen(SubscriberOfferActivity.this, "OA LISTE ARTICLES", null);
                try {
                    Blurry.with(SubscriberOfferActivity.this)
                            .radius(10)
                            .sampling(6)
                            .animate(300)
                            .async()
                            .onto(vSupport);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).setDuration(300).start();
    }

    private void hideGrid() {
        // Once the fade-out ends, the grid is removed from layout and the blur overlays are taken
        // off vSupport, both the children tagged with Blurry's simple class name and whatever
        // Blurry.delete clears.
        vGrid.animate().alpha(0).withEndAction(new Runnable() {
            @Override
            public void run() {
                vGrid.setVisibility(View.GONE);
                for (int i = 0; i < vSupport.getChildCount(); i++) {
                    View v = vSupport.getChildAt(i);
                    if (v.getTag() != null)
                        if (v.getTag().equals(Blurry.class.getSimpleName()))
                            vSupport.removeView(v);
                }

                Blurry.delete(vSupport);
            }
        }).setDuration(300).start();
    }

    @Override
    public void onBackPressed() {
        // Plays the reverse of the entry transition, so the screen slides back out to the right.
        super.onBackPressed();

        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Moving from page 3 to page 4 reports "article suivant"; moving back from 4 to 3 reports
        // "article precedent".
        AnalyticsReporter.reportAction(this, "swipe", "OA HP", position > lastPos ? "article suivant" : "article precedent");
        lastPos = position;

        // The panel page has no "n/total" count and no article to share, so the counter and the
        // share actions are hidden there.
        if (position < App.activeEdition.articles.size()) {
            updateCounts();
        } else {
            // On the panel page a second, separate swipe action is reported, alongside the
            // direction report above.
            AnalyticsReporter.reportAction(this, "swipe", "OA HP", "tableau de bord");
            llCount.setVisibility(View.INVISIBLE);
            if (actionsShowed) hideActions();
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onScrollChange(int scrollY, int oldScrollY) {
        // Share actions show once the content scrolls past the height of their bar and hide once
        // it scrolls back above it. The actionsShowed flag stops each animation from restarting on
        // every scroll event. They never show on the panel page, where the article page beside it
        // still reports its scroll when the screen starts again.
        if (scrollY > llActions.getHeight() && !actionsShowed && vp.getCurrentItem() < App.activeEdition.articles.size()) showActions();
        else if (scrollY < llActions.getHeight() && actionsShowed) hideActions();

        // The toolbar fades in as the page scrolls down: with scrollY 300, vSupport 1600px tall
        // and the toolbar 100px tall, alpha is 300/1500 = 0.2. Any upward scroll sets it to 0 at
        // once, and the height check skips this until the toolbar has been laid out.
        if (vToolbar.getHeight() > 0) {
            if (scrollY >= oldScrollY) {
                vToolbar.animate().alpha((float) scrollY / (vSupport.getHeight() - vToolbar.getHeight())).setDuration(0).start();
            } else {
                vToolbar.animate().alpha(0).setDuration(0).start();
            }
        }
    }

    @Override
    public void onArticleRead(Article a) {
        // Rebinds only the grid cell for this article so its read/unread badge background
        // refreshes.
        rvGrid.getAdapter().notifyItemChanged(App.activeEdition.articles.indexOf(a));
    }

    @Override
    public void setEdition(SubscriberEdition edition) {
        // The change is posted so the page jump runs after the pager has handled
        // notifyDataSetChanged; together with POSITION_NONE, every page is rebuilt for the new
        // edition.
        App.activeEdition = edition;
        vp.getAdapter().notifyDataSetChanged();
        rvGrid.getAdapter().notifyDataSetChanged();
        vp.post(new Runnable() {
            @Override
            public void run() {
                vp.setCurrentItem(0, false);
            }
        });
    }

    @Override
    public void onArticleSelected(int pos) {
        // Jumps the pager to the given page with a smooth scroll.
        vp.setCurrentItem(pos, true);
    }

    /**
     * Reads App.activeEdition on every call instead of keeping a copy, which is why setEdition and
     * onArticleRead only need to notify it.
     */
    private class GridAdapter extends RecyclerView.Adapter<GridAdapter.ArticleHolder> {

        @Override
        public ArticleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ArticleHolder(LayoutInflater.from(SubscriberOfferActivity.this).inflate(R.layout.item_subscriber_offer_grid, parent, false));
        }

        @Override
        public void onBindViewHolder(ArticleHolder holder, final int position) {

            Article a = getItem(position);
            a.setMainImage(SubscriberOfferActivity.this, holder.iv);

            holder.tvIndex.setText(String.valueOf(position + 1));
            // The index badge shows whether the article was read, using a different background for
            // each state.
            holder.tvIndex.setBackgroundResource(a.isRead(SubscriberOfferActivity.this) ? R.drawable.subscriber_grid_bg_read : R.drawable.subscriber_grid_bg_unread);

            holder.tvTitle.setText(a.title);

            // The position is captured when the cell is bound. A tap reports the article number
            // (1-based), scrolls the pager to that article and fades the grid out.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsReporter.reportAction(SubscriberOfferActivity.this, "click num article", "OA liste articles", String.valueOf(position+1));
                    vp.setCurrentItem(position, true);
                    hideGrid();
                }
            });
        }


        public Article getItem(int pos) {
            return App.activeEdition.articles.get(pos);
        }

        @Override
        public int getItemCount() {
            return App.activeEdition.articles.size();
        }

        public class ArticleHolder extends RecyclerView.ViewHolder {
            View itemView;
            ImageView iv;
            TextView tvIndex;
            TextView tvTitle;


            public ArticleHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                this.iv = itemView.findViewById(R.id.iv_item_subscriber_offer_grid);
                this.tvIndex = itemView.findViewById(R.id.tv_item_subscriber_offer_grid);
                this.tvTitle = itemView.findViewById(R.id.tv_item_subscriber_offer_grid_title);
            }
        }

    }

    /**
     * Positions below the article count get an article fragment, and the one position after them
     * gets the panel fragment.
     */
    public class ArticlesAdapter extends FragmentStatePagerAdapter {


        public ArticlesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position < App.activeEdition.articles.size()) {
                return SubscriberArticleFragment.newInstance(App.activeEdition.articles.get(position));
            } else {
                return new SubscriberPanelFragment();
            }
        }

        @Override
        public int getCount() {
            return App.activeEdition.articles.size() + 1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Each destroyed page takes its own entry off App.listeners, so the list stays in
            // step with the pages that are still alive.
            super.destroyItem(container, position, object);
            App.listeners.remove(object);

        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager drop and recreate every page on
            // notifyDataSetChanged, so fragments for an old edition are never kept.
            return POSITION_NONE;
        }
    }

    /**
     * Each action slides up from the bottom of the screen to its place, starting at an offset
     * equal to the screen height minus its bottom edge. The start delays grow by 50ms per view, so
     * the five views begin at 0, 50, 100, 150 and 200ms.
     */
    private void showActions() {
        actionsShowed = true;
        int i = 0;
        for (final View v : actions) {
            TranslateAnimation tAni = new TranslateAnimation(0f, 0f, Helper.getScreenHeight(this) - (v.getHeight() + v.getY()), 0f);
            tAni.setDuration(300);
            tAni.setStartOffset(i);
            tAni.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    v.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            v.startAnimation(tAni);
            i += 50;
        }
    }

    /**
     * This is the reverse of showActions: each view slides down off the screen with the same 50ms
     * stagger and becomes invisible when its own animation ends. actionsShowed is cleared only
     * after the last view ends, about 500ms later, so a scroll event cannot start a show in the
     * middle of a hide.
     */
    private void hideActions() {
        int i = 0;
        for (final View v : actions) {
            TranslateAnimation tAni = new TranslateAnimation(0f, 0f, 0f, Helper.getScreenHeight(this) - (v.getHeight() + v.getY()));
            tAni.setDuration(300);
            tAni.setStartOffset(i);
            tAni.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    v.setVisibility(View.INVISIBLE);
                    if (actions.indexOf(v) == actions.size() - 1)
                        actionsShowed = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            v.startAnimation(tAni);
            i += 50;
        }
    }

    /**
     * The gesture callbacks all return false, so the detector never consumes a touch; only
     * onScroll acts on one.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // On the first page, a rightward drag with distanceX between -30 and -200 closes the
        // screen. Drags outside that range are ignored. closingBySwipe makes sure repeated scroll
        // events during one gesture call onBackPressed only once.
        if (vp.getCurrentItem() == 0 && distanceX < -30 && distanceX > -200 && !closingBySwipe) {
            closingBySwipe = true;
            Log.i("swipe", "onBackPressed");
            onBackPressed();
            AnalyticsReporter.reportAction(this, "swipe", "OA HP", "retour live");
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Passes results to the Facebook callbackManager so the share dialog's outcome reaches the
     * callbacks registered in Helper.shareFB.
     */
    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
