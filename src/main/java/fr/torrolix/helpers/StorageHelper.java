/*
 * Persists app state in three SharedPreferences files (app, user and in-app purchase) and stores
 * larger objects as Java-serialized private files. The object loaders write straight into static
 * fields on App. Object stores run on an AsyncTask, but loads read on the caller's thread, so a
 * load right after a store can still see the old file. Preference writes use apply(), which
 * updates memory at once and writes to disk later.
 */
package fr.torrolix.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import fr.torrolix.beans.App;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.beans.config.City;
import fr.torrolix.beans.config.Config;
import fr.torrolix.beans.feed.Feed;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class StorageHelper {

    /**
     * Names of the three SharedPreferences files; each key constant below belongs to exactly one
     * of them.
     */
    private static final String APP_PREFS = "AppPrefs";
    private static final String USER_PREFS = "UserPrefs";
    private static final String INAPP_PREFS = "InappPrefs";

    private static final String DEFAULT_PREFS_DIALOG = "defaultPrefs";

    private static final String LAST_LAUNCH_KEY = "last_launch";
    private static final String RGPD_SHOWED = "rgpd_showed";
    private static final String ECLIPSE_SHOWED = "eclipse_showed";
    private static final String FONT_PADDING_KEY = "font_padding";
    private static final String SINGLESPOT_KEY = "singlespot";
    private static final String SINGLESPOT_ASK_KEY = "singlespot_ask";
    private static final String LAST_INTER_SHOWED = "lastIntersticialShowed";
    private static final String LAST_SUB_BAR_SHOWED = "lastSubBarShowed";

    private static final String USER_EMAIL_KEY = "email";
    private static final String USER_PASSWORD_KEY = "password";
    private static final String USER_UUID = "uuid";

    private static final String TRANSACTION_ID_KEY = "transactionId";
    private static final String PRODUCT_ID_KEY = "productId";
    private static final String SYNC_KEY = "sync";

    /**
     * File names in the app's private internal storage, one serialized object per file.
     */
    private static final String FILE_CONFIG = "config";
    private static final String FILE_FEED = "feed";
    private static final String FILE_CITIES = "cities";
    private static final String FILE_SAVED_ARTICLES = "savedArticles";

    /**
     * Shared instance handed out by with(). It keeps the Context from the first call.
     */
    private static StorageHelper storageHelper;

    private Context context;

    /**
     * Builds a separate instance that is not the shared one. Its synchronized methods lock on that
     * instance, not on the shared one.
     */
    public StorageHelper(Context context) {
        this.context = context;
    }

    /**
     * Later calls ignore their Context argument once the instance exists.
     */
    public static StorageHelper with(Context context){
        if(storageHelper == null)
            storageHelper = new StorageHelper(context);

        return storageHelper;
    }
    /**
     * Both values go into USER_PREFS, which deleteUser clears as a whole.
     */
    public void storeUser(String email, String password){
        storeString(USER_PREFS, USER_EMAIL_KEY, email);
        storeString(USER_PREFS, USER_PASSWORD_KEY, password);
    }

    public synchronized String getEmail(){
        return context.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE).getString(USER_EMAIL_KEY, "");
    }

    public synchronized String getPassword(){
        return context.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE).getString(USER_PASSWORD_KEY, "");
    }

    /**
     * Every call replaces the stored UUID with a new random one.
     */
    public void createUUID(){
        storeString(USER_PREFS, USER_UUID, UUID.randomUUID().toString());
    }

    public synchronized String getUUID(){
        return context.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE).getString(USER_UUID, "");
    }
    /**
     * Clears the whole USER_PREFS file, which removes the email, password and UUID together.
     */
    public synchronized void deleteUser(){
        context.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    public boolean canShowSinglespot(){
        return context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE).getBoolean(SINGLESPOT_KEY, false);
    }

    /**
     * Returns true until storeSinglespotAsk has written false.
     */
    public boolean shouldAskSinglespot(){
        return context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE).getBoolean(SINGLESPOT_ASK_KEY, true);
    }

    public synchronized boolean RGPDShowed(){
        return context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE).getBoolean(RGPD_SHOWED, false);
    }

    public synchronized void storeRGPD(){
        storeBoolean(APP_PREFS, RGPD_SHOWED, true);
    }

    public boolean eclipseShowed(){
        return context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE).getBoolean(ECLIPSE_SHOWED, false);
    }

    public void storeEclipse(){
        storeBoolean(APP_PREFS, ECLIPSE_SHOWED, true);
    }

    public void storeSinglespot(){
        storeBoolean(APP_PREFS, SINGLESPOT_KEY, true);
    }

    public void storeSinglespotAsk(){
        storeBoolean(APP_PREFS, SINGLESPOT_ASK_KEY, false);
    }

    /**
     * Saves the current value of the static App.fontPadding.
     */
    public synchronized void storeFontPadding(){
        storeInt(APP_PREFS, FONT_PADDING_KEY, App.fontPadding);
    }

    public synchronized int getFontPadding(){
        return context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE).getInt(FONT_PADDING_KEY, 0);
    }

    public synchronized void storeLastLongLaunch(long timeStamp){
        storeLong(APP_PREFS, LAST_LAUNCH_KEY, timeStamp);
    }

    public synchronized long getLastLongLaunch(){
        return context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE).getLong(LAST_LAUNCH_KEY, 0);
    }

    /**
     * Each article gets its own key, such as read_42 for id 42, so one key is added per article
     * marked. %d needs an integral id.
     */
    public synchronized void setArticleRead(Article article){
        storeBoolean(APP_PREFS, String.format("read_%d", article.id), true);
    }

    public synchronized boolean isArticleRead(Article article){
        return context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE).getBoolean(String.format("read_%d", article.id), false);
    }

    public synchronized void setDialogPrefsShowed(){
        storeBoolean(APP_PREFS, DEFAULT_PREFS_DIALOG, true);
    }

    public synchronized boolean dialogPrefsShowed(){
        return context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE).getBoolean(DEFAULT_PREFS_DIALOG, false);
    }

    public synchronized void storeFeed(Feed feed){
        storeObject(FILE_FEED, feed);
    }

    public synchronized void storeConfig(){
        storeObject(FILE_CONFIG, App.config);
    }

    public synchronized void storeCities(){
        storeObject(FILE_CITIES, App.cities);
    }

    public synchronized void storeSavedArticles(){
        storeObject(FILE_SAVED_ARTICLES, App.savedArticles);

    }
    /**
     * A missing or unreadable file sets App.feed to null.
     */
    @SuppressWarnings("unchecked")
    public synchronized void getFeed(){
        App.feed = (Feed) getObject(FILE_FEED);
    }

    @SuppressWarnings("unchecked")
    public synchronized void getConfig(){
        App.config = (Config) getObject(FILE_CONFIG);
    }

    /**
     * Always assigns a new mutable LinkedList, which is empty when the file is missing or
     * unreadable, so App.cities is never null after this runs.
     */
    @SuppressWarnings("unchecked")
    public synchronized void getCities(){
        List<City> cities = (List<City>)getObject(FILE_CITIES);
        App.cities = (cities == null) ? new LinkedList<City>() : new LinkedList<>(cities);
    }

    @SuppressWarnings("unchecked")
    public synchronized void getSavedArticles(){
        List<Article> articles = (List<Article>)getObject(FILE_SAVED_ARTICLES);
        App.savedArticles = (articles == null) ? new LinkedList<Article>() : new LinkedList<>(articles);
    }

    /**
     * Stores a time in seconds that lies in the future: the current time in seconds plus
     * secondsBeforeLastInter. For example, 1,000,000 s plus 600 stores 1,000,600.
     */
    public synchronized void storeLastInterShowed(){
        storeInt(APP_PREFS, LAST_INTER_SHOWED, (int)((System.currentTimeMillis()/1000)+App.getConfig(context).secondsBeforeLastInter));
    }

    public synchronized int getLastInterShowed(){
        return context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE).getInt(LAST_INTER_SHOWED, 0);
    }

    /**
     * Stored in milliseconds, unlike the interstitial value, which is in seconds.
     */
    public synchronized void storeLastSubBarShowed(){
        storeLong(APP_PREFS, LAST_SUB_BAR_SHOWED, System.currentTimeMillis());
    }

    public synchronized long getLastSubBarShowed(){
        return context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE).getLong(LAST_SUB_BAR_SHOWED, 0);
    }

    /**
     * Keeps the token and the product id separately in INAPP_PREFS.
     */
    public synchronized void storePurchase(Purchase purchase){
        storePurchaseToken(purchase.getPurchaseToken());
        storeProductId(purchase.getSku());
    }

    /**
     * Blanking both values makes purchaseSync and shouldCreateAccount return false. The sync flag
     * is left as it is.
     */
    public synchronized void clearPurchase(){
        storePurchaseToken("");
        storeProductId("");
    }

    public synchronized void storePurchaseToken(String value){
        storeString(INAPP_PREFS, TRANSACTION_ID_KEY, value);
    }

    public synchronized void storeProductId(String value){
        storeString(INAPP_PREFS, PRODUCT_ID_KEY, value);
    }

    public synchronized void storeSync(Boolean value){
        storeBoolean(INAPP_PREFS, SYNC_KEY, value);
    }

    public synchronized String getPurchaseToken(){
        return context.getSharedPreferences(INAPP_PREFS, Context.MODE_PRIVATE).getString(TRANSACTION_ID_KEY, "");
    }

    public synchronized String getProductId(){
        return context.getSharedPreferences(INAPP_PREFS, Context.MODE_PRIVATE).getString(PRODUCT_ID_KEY, "");
    }

    public synchronized Boolean isInappSync(){
        return context.getSharedPreferences(INAPP_PREFS, Context.MODE_PRIVATE).getBoolean(SYNC_KEY, false);
    }

    /**
     * True only when both token and product id are stored and the sync flag is false. For example,
     * token "t", product "p" and sync false gives true; setting sync to true turns it false.
     */
    public synchronized Boolean shouldCreateAccount(){
        return !(getPurchaseToken().isEmpty() || getProductId().isEmpty() || isInappSync());
    }

    /**
     * True when both values are stored, whatever the sync flag says.
     */
    public synchronized Boolean purchaseSync(){
        return !(getPurchaseToken().isEmpty() || getProductId().isEmpty());
    }

    /**
     * Returns null when the file is missing, cannot be deserialized or cannot be read.
     */
    private synchronized Object getObject(String key){
        Object obj = null;
        Log.d("GetObject", key);
        // The streams are closed on every path, a failed read included.
        try (FileInputStream fis = context.openFileInput(key);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            obj = ois.readObject();
        }catch (Exception e){
            e.printStackTrace();

        }
        return obj;
    }

    /**
     * The synchronized lock covers only the scheduling. The write runs later on the AsyncTask
     * executor, and the object is serialized when the task runs, so changes made to it before then
     * are written too.
     */
    private synchronized void storeObject(final String fileName, final Object value){
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                // MODE_PRIVATE overwrites the whole file on each store. The streams are closed on
                // every path, a failed write included.
                try (FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                     ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                    oos.writeObject(value);
                }catch (Exception e){
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    /**
     * apply() changes the in-memory value at once and commits to disk in the background.
     */
    private synchronized void storeString(String prefs, String key, String value){
        context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    private synchronized void storeInt(String prefs, String key, int value){
        context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    private synchronized void storeLong(String prefs, String key, long value){
        context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }

    private synchronized void storeBoolean(String prefs, String key, boolean value){
        context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }
}
