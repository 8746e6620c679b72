/*
 * Receives an image list as a Serializable extra and shows it in a ViewPager, one page per image,
 * with a counter label kept in step with the selected page. onCreate must set the images field
 * before setAdapter, because the adapter and showCount both read it. Page selection goes through
 * the listener to showCount, and the starting page is labelled by a direct call.
 */
package fr.torrolix.articleDetail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import fr.torrolix.R;
import fr.torrolix.beans.articles.ImageMedia;
import fr.torrolix.elements.NMActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through an article's photos with their captions and a "n/N" counter, starting at
 * startIndex.
 */
public class ArticleGalleryActivity extends NMActivity {
    private static final String IMAGES_KEY = "images";
    private static final String INDEX_KEY = "index";
    private List<ImageMedia> images;
    private TextView tvCount;

    public static void startPhotoGallery(Context c, int startIndex, List<ImageMedia> images) {
        Intent intent = new Intent(c, ArticleGalleryActivity.class);
        // The copy is an ArrayList, which is Serializable whatever List type the caller passed, so
        // the list can travel as one extra.
        intent.putExtra(IMAGES_KEY, new ArrayList<>(images));
        intent.putExtra(INDEX_KEY, startIndex);
        c.startActivity(intent);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_gallery);
        // The unchecked cast matches what startPhotoGallery put under this key.
        images = (List<ImageMedia>) getIntent().getSerializableExtra(IMAGES_KEY);
        tvCount = findViewById(R.id.tv_article_gallery_count);
        findViewById(R.id.iv_article_gallery_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        ViewPager vp = findViewById(R.id.vp_article_gallery);
        vp.setAdapter(new PhotoAdapter());
        vp.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showCount(position);
            }
        });
        // A missing index starts at the first photo.
        int index = getIntent().getIntExtra(INDEX_KEY, 0);
        vp.setCurrentItem(index, false);
        // Called directly so the starting page is labelled without relying on a page-change event.
        showCount(index);
    }

    /**
     * position is zero-based, so index 2 of five photos reads "3/5".
     */
    private void showCount(int position) {
        tvCount.setText((position + 1) + "/" + images.size());
    }

    private class PhotoAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page is inflated detached and added by hand below; returning it makes the page
            // view its own key object.
            View page = LayoutInflater.from(ArticleGalleryActivity.this).inflate(R.layout.item_gallery_photo, container, false);
            ImageMedia image = images.get(position);
            ImageView iv = page.findViewById(R.id.iv_gallery_photo);
            Glide.with(iv).load(image.getImageURL(ArticleGalleryActivity.this)).into(iv);
            TextView tvCaption = page.findViewById(R.id.tv_gallery_caption);
            String caption = image.getFormatedCaption();
            tvCaption.setText(caption);
            // A null caption, or one that is empty after markup is stripped and trimmed, hides the
            // caption view.
            tvCaption.setVisibility(caption == null || caption.isEmpty() ? View.GONE : View.VISIBLE);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem returned as the key.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity check works because the key object is the page view itself.
            return view == object;
        }
    }
}
