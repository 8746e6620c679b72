/*
 * Shows a title and a DMWebVideoView given the Dailymotion id from the intent. onCreate sets the
 * id, then calls load. onPause pauses the player.
 */
package fr.torrolix.articleDetail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import fr.torrolix.R;
import fr.torrolix.elements.NMActivity;
import fr.torrolix.uiElements.DMWebVideoView;

/**
 * Plays an article's Dailymotion video full screen, under its title; leaving the screen stops it.
 */
public class ArticleVideoActivity extends NMActivity {
    private static final String VIDEO_ID_KEY = "videoId";
    private static final String TITLE_KEY = "title";
    /**
     * Kept as a field so onPause can reach the player set up in onCreate.
     */
    private DMWebVideoView videoView;

    public static void startVideoActivity(Context c, String dailymotionId, String title) {
        Intent intent = new Intent(c, ArticleVideoActivity.class);
        intent.putExtra(VIDEO_ID_KEY, dailymotionId);
        intent.putExtra(TITLE_KEY, title);
        c.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_video);
        ((TextView) findViewById(R.id.tv_article_video_title)).setText(getIntent().getStringExtra(TITLE_KEY));
        findViewById(R.id.iv_article_video_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        videoView = findViewById(R.id.dmwv_article_video);
        videoView.setVideoId(getIntent().getStringExtra(VIDEO_ID_KEY));
        videoView.load();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, including when another screen only covers this one, not just when
        // it finishes.
        videoView.pause();
    }
}
