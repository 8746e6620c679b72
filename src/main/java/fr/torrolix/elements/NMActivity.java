/*
 * Base activity for the app's screens. On creation it calls ActivityStarter.fill on itself and
 * drops the window background. It reloads the stored config when App.config is null. Outside the
 * login, account-creation and splash screens, it starts account creation when storage asks for it.
 * It also registers a local broadcast receiver for the "notification" action. onDestroy
 * unregisters that receiver and disposes the subscriptions subclasses add to disposables.
 * attachBaseContext wraps the base context with TypekitContextWrapper.
 */
package fr.torrolix.elements;

import activitystarter.ActivityStarter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fr.torrolix.SplashActivity;
import fr.torrolix.beans.App;
import fr.torrolix.helpers.StorageHelper;
import fr.torrolix.uiElements.typekit.TypekitContextWrapper;
import fr.torrolix.user.CreateAccountActivity;
import fr.torrolix.user.UserLoginActivity;

import io.reactivex.disposables.CompositeDisposable;

public class NMActivity extends AppCompatActivity {
    /**
     * Subclasses add their subscriptions here; once onDestroy disposes the set, anything added
     * later is disposed at once.
     */
    public CompositeDisposable disposables = new CompositeDisposable();
    public static final String INTENT_FILTER_NOTIF = "notification";
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStarter.fill(this);
        getWindow().setBackgroundDrawable(null);
        boolean isSplash = this instanceof SplashActivity;
        if(!isSplash && App.config == null){
            StorageHelper.with(this).getConfig();
        }
        // These three screens never redirect, so CreateAccountActivity does not start itself again
        // from its own onCreate.
        if(!(this instanceof UserLoginActivity) && !(this instanceof CreateAccountActivity) && !isSplash){
            handleInappSync();
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(INTENT_FILTER_NOTIF));

    }

    public void handleInappSync(){
        if(StorageHelper.with(this).shouldCreateAccount()){
            CreateAccountActivity.Companion.startCreateAccount(this);
        }
    }

    public boolean cantShowInter(){
        return ((App)getApplication()).cantShowInter();
    }

    protected void hideKeyboard() {
        View view = getCurrentFocus();
        // With no focused view there is no window token, so nothing is hidden.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        disposables.dispose();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
    }
}
