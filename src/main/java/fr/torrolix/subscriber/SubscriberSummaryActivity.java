/*
 * Shows the subscriber edition summary screen: it slides in from the top, sets the toolbar title
 * and status bar colour, and hosts an EditionAbonnesFragment in fl_subcriber_summary, leaving with
 * the reverse slide.
 */
package fr.torrolix.subscriber;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import fr.torrolix.R;
import fr.torrolix.elements.NMActivity;
import fr.torrolix.helpers.AnalyticsReporter;
import fr.torrolix.tabsFragments.EditionAbonnesFragment;

public class SubscriberSummaryActivity extends NMActivity {
    private static final String FRAG_TAG = "summary";

    public static void startSubscriberSummary(Activity a) {
        a.startActivity(new Intent(a, SubscriberSummaryActivity.class));
        a.overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscriber_summary);
        Toolbar tb = findViewById(R.id.toolbar);
        TextView tvTitle = findViewById(R.id.tv_toolbar_title);
        // The title is upper-cased in code, so the string resource can stay in normal case.
        tvTitle.setText(getResources().getString(R.string.subscriber_summary_title).toUpperCase());
        findViewById(R.id.iv_toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        setSupportActionBar(tb);
        // Change the status bar color on API level 21 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.subscriber_color));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsReporter.reportScreen(this,"OA CHOIX EDITION",null);
        // onStart runs on every return to the screen. Looking the fragment up by tag first keeps a
        // second copy from being added, including when the fragment manager has restored one after
        // recreation.
        if(getSupportFragmentManager().findFragmentByTag(FRAG_TAG) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fl_subcriber_summary, new EditionAbonnesFragment(), FRAG_TAG).commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reverses the top-in, bottom-out slide used by startSubscriberSummary.
        overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
    }
}
