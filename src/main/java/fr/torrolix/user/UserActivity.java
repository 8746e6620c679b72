/*
 * Shows the signed-in user's account screen, and closes it at once when no user is held in
 * App.user. After the first layout pass, the background container is blurred a single time. Taps
 * on profile or preferences report an analytics action and open a URL by slug. Logout disconnects
 * the user and then leaves through onBackPressed, which plays the exit animation that mirrors the
 * entry one in startUser.
 */
package fr.torrolix.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import fr.torrolix.R;
import fr.torrolix.beans.App;
import fr.torrolix.elements.NMActivity;
import fr.torrolix.helpers.AnalyticsReporter;
import fr.torrolix.helpers.Helper;

import jp.wasabeef.blurry.Blurry;

public class UserActivity extends NMActivity implements View.OnClickListener {


    /**
     * The bottom_in/top_out pair here is reversed by the top_in/bottom_out pair in onBackPressed,
     * so both transitions must be changed together.
     */
    public static void startUser(Activity activity) {
        activity.startActivity(new Intent(activity, UserActivity.class));
        activity.overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        Toolbar toolbar = findViewById(R.id.toolbar);
        ((TextView) findViewById(R.id.tv_toolbar_title)).setText(getResources().getString(R.string.user_login_title).toUpperCase());
        findViewById(R.id.iv_toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        setSupportActionBar(toolbar);

        final ViewGroup flBGContainer = findViewById(R.id.fl_bg_container);
        flBGContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first, so the blur is applied only once,
                        // after the container first has its size; later layout passes do not blur
                        // it again.
                        flBGContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        try {
                            // Any exception is only printed, so a failed blur leaves the screen
                            // usable with an unblurred background.
                            Blurry.with(UserActivity.this).sampling(8).radius(15).onto(flBGContainer);
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                    }
                });

        // The name and the click listeners are set only for a held user; otherwise the screen
        // finishes straight away.
        if (App.user != null) {
            ((TextView) findViewById(R.id.tv_user_name)).setText(App.user.profile.fullName());
            findViewById(R.id.ll_user_profile).setOnClickListener(this);
            findViewById(R.id.ll_user_prefs).setOnClickListener(this);
            findViewById(R.id.tv_user_logout).setOnClickListener(this);
        } else {
            onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsReporter.reportScreen(this, "MON COMTPE",null);
    }

    @Override
    public void onBackPressed() {
        // Every exit passes through here, including the missing-user case and logout, so each exit
        // reports a click_retour action.
        super.onBackPressed();
        AnalyticsReporter.reportAction(this,"click_retour","mon compte");
        overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_user_profile:
                AnalyticsReporter.reportAction(this,"click_bouton","mon compte","profil");
                Helper.openUrlForSlug(UserActivity.this, "my_profile");
                break;
            case R.id.ll_user_prefs:
                AnalyticsReporter.reportAction(this,"click_bouton","mon compte","preferences");
                Helper.openUrlForSlug(UserActivity.this, "my_preferences");
                break;
            case R.id.tv_user_logout:
                // The user is disconnected before the back step, so the screen left behind already
                // sees the logged-out state; a logout therefore reports both deconnexion and
                // click_retour.
                App.user.disconnect(this);
                AnalyticsReporter.reportAction(this,"deconnexion","mon compte","se deconnecter");
                onBackPressed();
                break;


        }


    }
}
