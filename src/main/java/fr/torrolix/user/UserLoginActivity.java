/*
 * Collects an email and password and sends them to User.login behind a loading dialog. Before
 * sending, both fields are checked and an inline error is shown on each field that fails. A
 * successful login emits true on App.onUserStateChanged, sets RESULT_OK and closes the screen. A
 * failed login shows an error dialog with the returned message and keeps the form open. Extra
 * links open the lost-password web page or the in-app offer screen.
 */
package fr.torrolix.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import fr.torrolix.R;
import fr.torrolix.articleDetail.WebViewActivity;
import fr.torrolix.beans.App;
import fr.torrolix.beans.user.User;
import fr.torrolix.elements.NMActivity;
import fr.torrolix.helpers.AnalyticsReporter;
import fr.torrolix.helpers.Helper;
import fr.torrolix.iap.OfferIAPActivity;
import fr.torrolix.uiElements.NMEditText;
import fr.torrolix.uiElements.dialogs.NMDialog;
import fr.torrolix.uiElements.dialogs.NMLoadingDialog;

public class UserLoginActivity extends NMActivity implements View.OnClickListener {

    /**
     * These fields are bound in onCreate, and login and the editor listeners use them afterwards.
     */
    private NMEditText etEmail, etPassword;
    private View tvSubmit;
    private TextView tvIAPAction;


    public static void startUserLogin(Activity activity) {
        activity.startActivity(new Intent(activity, UserLoginActivity.class));
        activity.overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
    }


    /**
     * Only a successful login sets RESULT_OK, so a caller using this overload receives that code
     * only after the user signed in; leaving the screen any other way returns the Activity
     * default, RESULT_CANCELED.
     */
    public static void startUserLogin(Activity activity,int requestCode ) {
        activity.startActivityForResult(new Intent(activity, UserLoginActivity.class),requestCode);
        activity.overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);
        Toolbar toolbar = findViewById(R.id.toolbar);
        ((TextView) findViewById(R.id.tv_toolbar_title)).setText(getResources().getString(R.string.user_login_title).toUpperCase());
        findViewById(R.id.iv_toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsReporter.reportAction(UserLoginActivity.this, "click_retour","connexion");
                onBackPressed();
            }
        });
        setSupportActionBar(toolbar);

        etEmail = findViewById(R.id.et_user_login_email);
        etPassword = findViewById(R.id.et_user_login_pass);
        tvSubmit = findViewById(R.id.tv_user_login_submit);
        tvIAPAction = findViewById(R.id.tvIapAction);
        // OR-ing in the underline flag keeps the paint flags the view already had.
        tvIAPAction.setPaintFlags(tvIAPAction.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        etEmail.setColor(Color.WHITE);
        etPassword.setColor(Color.WHITE);

        // Returning false lets the field's default editor-action handling still run after the
        // focus moves to the password field.
        etEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_NEXT) etPassword.requestFocus();
                return false;
            }
        });


        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Pressing Done on the keyboard submits the form just as the submit button does.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                    login();
                }
                return false;
            }
        });


        final ViewGroup flBGContainer = findViewById(R.id.fl_bg_container);
        flBGContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        flBGContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });


        tvIAPAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OfferIAPActivity.Companion.start(UserLoginActivity.this);
            }
        });

        findViewById(R.id.tv_user_login_pass_forgot).setOnClickListener(this);
        findViewById(R.id.tv_user_login_submit).setOnClickListener(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsReporter.reportScreen(this, "CONNEXION",null);
    }

    private void canSubmit(boolean submit) {
        tvSubmit.animate().alpha(submit ? 1: 0.5f).setDuration(200).start();

    }


    private boolean emailOK() {
        return Helper.checkEmail(etEmail.getText());
    }


    private boolean passOK() {
        // The password needs at least two characters, so "a" is rejected and "ab" passes; no other
        // rule is checked here.
        return etPassword.getText().length() > 1;
    }


    /**
     * Both checks run before the early return, so an empty email and an empty password show their
     * two errors together, and a field that is now valid has its earlier error hidden.
     */
    private void login() {
        boolean canSubmit = true;

        if (!emailOK()) {
            etEmail.showError(R.string.user_login_email_error);
            canSubmit = false;
        } else {
            etEmail.hideError();
        }

        if (!passOK()) {
            etPassword.showError(R.string.user_login_pass_error);
            canSubmit = false;
        } else {
            etPassword.hideError();
        }

        if (!canSubmit) return;

        hideKeyboard();
        // The loading dialog is held in a final local so that both callbacks can dismiss it
        // whatever the result.
        final NMLoadingDialog dialog = NMLoadingDialog.getInstance();
        dialog.show(getSupportFragmentManager(), null);

        User.login(this, etEmail.getText(), etPassword.getText(), new User.UserLoginListener() {
            @Override
            public void onSuccess() {
                // The dialog is dismissed, listeners are told the user is logged in, and the
                // result is set before onBackPressed finishes the screen, so the caller sees
                // RESULT_OK.
                dialog.dismiss();
                App.onUserStateChanged.onNext(true);
                setResult(RESULT_OK);
                onBackPressed();
            }

            @Override
            public void onFailure(String msg) {
                // The message from User.login is shown as given, and the typed values remain so
                // the user can correct them and try again.
                dialog.dismiss();
                NMDialog.showDialog(getSupportFragmentManager(), R.string.user_login_error_title, msg, R.string.ok, -1, R.drawable.ic_dialog_erreur, null);
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_user_login_pass_forgot:
                AnalyticsReporter.reportAction(this,"click_bouton","connexion","mdp oublie");
                WebViewActivity.Companion.start(this, App.getConfig(this).lostPasswordUrl, getString(R.string.pass_forgot_title));
                break;
            case R.id.tv_user_login_submit:
                // The analytics action is reported on every tap, even when validation then stops
                // the login.
                AnalyticsReporter.reportAction(this,"connexion","connexion","se connecter");
                login();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This reverses the bottom_in/top_out entry animation used by both startUserLogin
        // overloads.
        overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
    }
}
