/*
 * Builds a feed screen from the extras that startFeed writes: a filter, its values, a title and an
 * optional header image URL. onCreate reads them back, sets up the toolbar and header, then adds
 * the phone or tablet feed fragment under a fixed tag and reports a screen view. The toolbar arrow
 * and the system back both go through onBackPressed, which plays the reverse slide.
 */
package fr.torrolix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;

import fr.torrolix.elements.NMActivity;
import fr.torrolix.feed.FeedFragment;
import fr.torrolix.feed.FeedTabletFragment;
import fr.torrolix.helpers.AnalyticsReporter;
import fr.torrolix.helpers.Helper;

import java.util.ArrayList;
import java.util.List;

/**
 * A feed of one filter ("thematic", "city", "search") and its values under a titled bar, with the
 * entry's image when it has one. Slides in from the right and back out to it.
 */
public class FeedActivity extends NMActivity {
    /**
     * Extra keys written by startFeed and read in onCreate; both sides must use the same constant.
     */
    private static final String FILTER_KEY = "filter";
    private static final String VALUES_KEY = "values";
    private static final String TITLE_KEY = "title";
    private static final String IMAGE_KEY = "imageUrl";
    private static final String FRAG_TAG = "feed";

    /**
     * The values are copied into an ArrayList because putStringArrayListExtra accepts only that
     * type. The animation is set right after startActivity so it applies to this transition.
     */
    public static void startFeed(Activity a, String filter, List<String> values, String title, boolean onlyWeb, String imageUrl) {
        Intent intent = new Intent(a, FeedActivity.class);
        intent.putExtra(FILTER_KEY, filter);
        intent.putStringArrayListExtra(VALUES_KEY, new ArrayList<>(values));
        intent.putExtra(TITLE_KEY, title);
        intent.putExtra(IMAGE_KEY, imageUrl);
        a.startActivity(intent);
        a.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed);
        String filter = getIntent().getStringExtra(FILTER_KEY);
        ArrayList<String> values = getIntent().getStringArrayListExtra(VALUES_KEY);

        Toolbar tb = findViewById(R.id.tb_feed);
        tb.setTitle(getIntent().getStringExtra(TITLE_KEY));
        tb.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        ImageView ivHeader = findViewById(R.id.iv_feed_header);
        String imageUrl = getIntent().getStringExtra(IMAGE_KEY);
        // A null or empty URL sets the header to GONE, so it takes no room in the layout instead
        // of showing an empty image.
        if (imageUrl == null || imageUrl.isEmpty()) {
            ivHeader.setVisibility(View.GONE);
        } else {
            Glide.with(this).load(imageUrl).into(ivHeader);
        }

        // After a recreation the fragment manager brings the feed back by itself.
        if (getSupportFragmentManager().findFragmentByTag(FRAG_TAG) == null) {
            // The tag lets the check above find this fragment after a recreation; tablets get
            // FeedTabletFragment and other devices get FeedFragment, both built from the same
            // filter and values.
            getSupportFragmentManager().beginTransaction().add(R.id.fl_feed_content,
                    Helper.isTablet(this) ? FeedTabletFragment.getInstance(filter, values) : FeedFragment.getInstance(filter, values),
                    FRAG_TAG).commit();
        }
        // The comparison is null-safe. Any filter other than "city", such as "search" or a null
        // filter, is reported as THEMATIC.
        AnalyticsReporter.reportScreen(this, "city".equals(filter) ? AnalyticsReporter.CITY : AnalyticsReporter.THEMATIC, null);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed finishes the screen, and the animation set after it slides this one
        // out to the right, mirroring the entry.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
}
