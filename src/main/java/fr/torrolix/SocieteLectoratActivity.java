/*
 * Shows a toolbar, then inflates one text row per entry of the config's misc links into a
 * container, in list order; an empty list leaves the container empty. Each row keeps its own link
 * and opens its href with its label. Entering and leaving use opposite slide animations.
 */
package fr.torrolix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import fr.torrolix.articleDetail.WebViewActivity;
import fr.torrolix.beans.App;
import fr.torrolix.beans.config.ExternalLink;
import fr.torrolix.elements.NMActivity;

/**
 * The readers' society page: one row per link of the config's "misc" links; a row opens its page
 * in WebViewActivity.
 */
public class SocieteLectoratActivity extends NMActivity {

    public static void startSocieteLectorat(Activity a) {
        a.startActivity(new Intent(a, SocieteLectoratActivity.class));
        a.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_societe_lectorat);
        Toolbar tb = findViewById(R.id.tb_societe_lectorat);
        tb.setTitle(R.string.menu_reader_society);
        tb.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        ViewGroup llLinks = findViewById(R.id.ll_societe_lectorat_links);
        // The loop variable is final so each anonymous listener keeps the link of its own row.
        for (final ExternalLink link : App.getConfig(this).links.misc) {
            // attachToRoot is false so inflate returns the row itself, which the TextView cast
            // needs; with true it would return the container, and the row is added explicitly by
            // addView below.
            TextView tv = (TextView) LayoutInflater.from(this).inflate(R.layout.item_societe_lectorat_link, llLinks, false);
            tv.setText(link.label);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The activity, not the view, is passed as the context for starting the page.
                    WebViewActivity.Companion.start(SocieteLectoratActivity.this, link.href, link.label);
                }
            });
            llLinks.addView(tv);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
}
