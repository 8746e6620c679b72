/*
 * Lists the saved articles held in App.savedArticles, with a count and a plural subtitle, above a
 * list laid over a blurred background. The adapter reads the shared list directly by position, so
 * each removal must be followed by an adapter notification and a count refresh, which the delete
 * handler does in that order. Tapping a row opens the article detail, a touch listener reports
 * whether the photo or the title was hit, and deleting the last article leaves the screen.
 */
package fr.torrolix.subscriber;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.torrolix.R;
import fr.torrolix.articleDetail.ArticleDetailActivity;
import fr.torrolix.beans.App;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.elements.NMActivity;
import fr.torrolix.helpers.AnalyticsReporter;
import fr.torrolix.uiElements.recyclerView.SimpleDividerItemDecoration;

import java.util.ArrayList;

import jp.wasabeef.blurry.Blurry;

public class SubscriberSavedActivity extends NMActivity {
    private TextView tvCount;
    private TextView tvCountSubtitle;
    private RecyclerView rv;

    /**
     * Starts the screen with a slide in from the right; onBackPressed plays the reverse slide when
     * leaving.
     */
    public static void startSubscriberSaved(Activity a) {
        a.startActivity(new Intent(a, SubscriberSavedActivity.class));
        a.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscriber_saved);
        // Status bar colouring is only available from API 21, so older devices keep the default
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.subscriber_color));
        }
        Toolbar tb = findViewById(R.id.toolbar);
        TextView tvTitle = findViewById(R.id.tv_toolbar_title);
        tvTitle.setText(getResources().getString(R.string.subscriber_saved_title).toUpperCase());
        findViewById(R.id.iv_toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        setSupportActionBar(tb);
        final ViewGroup flBGContainer = findViewById(R.id.fl_bg_container);

        ViewTreeObserver vto = flBGContainer.getViewTreeObserver();
        // The blur needs the container's laid-out size, so it is applied from the first global
        // layout pass.
        vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener () {
            public void onGlobalLayout () {
                // The listener removes itself first, so the blur is applied only once and not on
                // each later layout.
                flBGContainer.getViewTreeObserver().removeGlobalOnLayoutListener (this);

                // A blur failure is only printed, and the screen stays usable without the blurred
                // background.
                try {
                    Blurry.with(SubscriberSavedActivity.this).sampling(8).radius(15).onto(flBGContainer);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        tvCount = findViewById(R.id.tv_subscriber_saved_count);
        tvCountSubtitle = findViewById(R.id.tv_subscriber_saved_count_subtitle);

        // Counts are set before the list is attached and set again after each deletion.
        updateCounts();

        rv = findViewById(R.id.rv_subscriber_saved);
        rv.setAdapter(new ArticlesAdapter());
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.addItemDecoration(new SimpleDividerItemDecoration(this));
        AnalyticsReporter.reportScreen(this,"OA ARTICLES SAUVEGARDES",null);
    }

    private void updateCounts() {
        tvCount.setText(String.valueOf(App.savedArticles.size()));
        // The quantity string chooses its plural form from the same list size shown in tvCount.
        tvCountSubtitle.setText(getResources().getQuantityString(R.plurals.subscriber_saved_title, App.savedArticles.size()));
    }

    @Override
    public void onBackPressed() {
        // Reports the back action before leaving, whether it came from the toolbar arrow, the
        // system back key or the empty-list exit.
        AnalyticsReporter.reportAction(this,"click_retour","OA articles sauvegardes");
        super.onBackPressed();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    private class ArticlesAdapter extends RecyclerView.Adapter<ArticlesAdapter.ArticleHolder> {
        @Override
        public ArticleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ArticleHolder(LayoutInflater.from(SubscriberSavedActivity.this).inflate(R.layout.item_subscriber_saved, parent, false));
        }

        @Override
        public void onBindViewHolder(final ArticleHolder holder, final int position) {
            final Article item = getItem(position);
            item.setMainImage(SubscriberSavedActivity.this, holder.iv);
            holder.tvTitle.setText(item.title);
            holder.v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The detail screen receives a single "default" category, both as the current
                    // category and as the category list.
                    ArrayList<String> categories = new ArrayList<>();
                    categories.add("default");
                    ArticleDetailActivity.startArticleArticity(SubscriberSavedActivity.this, item, "default", categories);
                }
            });

            holder.v.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            Rect outRect = new Rect();
                            holder.iv.getHitRect(outRect);
                            // Only ACTION_DOWN is inspected: a press inside the image's hit
                            // rectangle is reported as a photo click, and a press anywhere else as
                            // a title click.
                            if (outRect.contains((int)event.getX(), (int)event.getY())) {
                                AnalyticsReporter.reportAction(SubscriberSavedActivity.this,"click_photo","OA articles sauvegardes");
                            } else {
                                AnalyticsReporter.reportAction(SubscriberSavedActivity.this,"click_titre","OA articles sauvegardes");
                            }
                            break;
                        default:
                            break;
                    }
                    // Returning false leaves the event unconsumed, so the row's click listener
                    // still fires.
                    return false;
                }
            });

            holder.tvDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsReporter.reportAction(SubscriberSavedActivity.this,"click_bouton","OA articles sauvegardes","supprimer");
                    // La position liée peut être périmée après une suppression précédente
                    int currentPosition = holder.getAdapterPosition();
                    // The article captured at bind time is removed by reference rather than by
                    // position.
                    App.removeSavedArticle(SubscriberSavedActivity.this, item);
                    if (currentPosition != RecyclerView.NO_POSITION) {
                        // The position was read before the removal, so it names the row that has
                        // just left the list.
                        rv.getAdapter().notifyItemRemoved(currentPosition);
                    } else {
                        rv.getAdapter().notifyDataSetChanged();
                    }
                    updateCounts();
                    // Exiting when the count reaches zero means the screen is never left showing
                    // an empty list after a deletion.
                    if(App.savedArticles.size() == 0) {
                        // La liste des articles est à zéro, on quitte l'écran
                        onBackPressed();
                    }

                }
            });
        }

        public Article getItem(int pos) {
            // Positions map straight onto the shared list, whose size also gives getItemCount.
            return App.savedArticles.get(pos);
        }

        @Override
        public int getItemCount() {
            return App.savedArticles.size();
        }

        /**
         * Holds the row's clickable container, image, title and delete control, looked up once
         * when the row is created.
         */
        public class ArticleHolder extends RecyclerView.ViewHolder {
            View v;
            ImageView iv;
            TextView tvTitle;
            View tvDelete;

            public ArticleHolder(View itemView) {
                super(itemView);
                v = itemView.findViewById(R.id.ll_item_subscriber_saved);
                iv = itemView.findViewById(R.id.iv_item_subscriber_saved);
                tvTitle = itemView.findViewById(R.id.tv_item_subscriber_saved);
                tvDelete = itemView.findViewById(R.id.tv_subscriber_saved_delete);
            }
        }
    }
}
