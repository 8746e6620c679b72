package fr.torrolix.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.facebook.CallbackManager;

import fr.torrolix.R;
import fr.torrolix.articleDetail.WebViewActivity;
import fr.torrolix.beans.App;
import fr.torrolix.beans.ReporterData;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.beans.config.ExternalLink;
import fr.torrolix.beans.config.Links;
import fr.torrolix.uiElements.dialogs.NMDialog;

import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the screens: date formats, sizes, tinting, links, sharing and intents.
 */
public class Helper {
    /**
     * Date strings of the service, such as "2024-01-01". SimpleDateFormat is not thread-safe and
     * these instances are shared.
     */
    public static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE);
    /** Feed cards: "Le 12/03/2024 à 14h05". */
    public static final SimpleDateFormat SDF_ARTICLE = new SimpleDateFormat("dd/MM/yyyy 'à' HH'h'mm", Locale.FRANCE);
    /** Article page header: "Le 12 mars 2024 à 14h05". */
    public static final SimpleDateFormat SDF_VH = new SimpleDateFormat("dd MMMM yyyy 'à' HH'h'mm", Locale.FRANCE);

    // region config and user
    /**
     * The logged-in user's token, or "" when nobody is logged in (a header value cannot be null).
     */
    public static String getAccessToken() {
        return App.user == null || App.user.token == null ? "" : App.user.token;
    }

    /**
     * Reloads the stored config when the process lost it; true when a config is available.
     */
    public static boolean handleConfig(Activity activity) {
        return App.getConfig(activity) != null;
    }
    // endregion

    // region sizes and views
    public static boolean isTablet(Context c) {
        return (c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isValidContextForGlide(Context c) {
        if (c == null) return false;
        if (c instanceof Activity) {
            Activity activity = (Activity) c;
            return !activity.isDestroyed() && !activity.isFinishing();
        }
        return true;
    }

    public static float getValueInPX(float dp, Context c) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics());
    }

    /**
     * Height of the main app bar: the toolbar plus the 48 dp tab row below it.
     */
    public static float getAppBarHeigh(Activity activity) {
        return activity.getResources().getDimensionPixelSize(R.dimen.action_bar_size) + getValueInPX(48, activity);
    }

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * A blank view of dp size: its height in a vertical layout, else its width.
     */
    public static View getSpace(Context c, boolean vertical, int dp) {
        Space space = new Space(c);
        int size = (int) getValueInPX(dp, c);
        space.setLayoutParams(vertical
                ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size)
                : new LinearLayout.LayoutParams(size, LinearLayout.LayoutParams.MATCH_PARENT));
        return space;
    }

    /**
     * Every descendant of parent that is an instance of clazz, depth first.
     */
    public static <T> List<T> findChildrenByClass(ViewGroup parent, Class<T> clazz) {
        List<T> result = new LinkedList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (clazz.isInstance(child)) result.add(clazz.cast(child));
            if (child instanceof ViewGroup) result.addAll(findChildrenByClass((ViewGroup) child, clazz));
        }
        return result;
    }

    public static void setColorFilter(Context c, ImageView iv, @ColorRes int colorRes) {
        setColorFilter(iv, ContextCompat.getColor(c, colorRes));
    }

    public static void setColorFilter(ImageView iv, @ColorInt int color) {
        iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Goes through AppCompat so that vector drawables load on every API level.
     */
    public static void setImageResource(Context c, ImageView iv, @DrawableRes int drawableRes) {
        iv.setImageDrawable(AppCompatResources.getDrawable(c, drawableRes));
    }

    /**
     * The subscriber ("NM+") line: accent colour fading into the subscriber colour.
     */
    public static Drawable nmPlusGradient(Context c) {
        return new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
                ContextCompat.getColor(c, R.color.colorAccent),
                ContextCompat.getColor(c, R.color.subscriber_color)});
    }
    // endregion

    // region links
    public static boolean checkEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * Opens the URL outside the app, in the browser or the app that handles it.
     */
    public static void openURL(Context c, String url) {
        startActivity(c, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens in the app the configured link (config links) with this slug; nothing when there is none.
     */
    public static void openUrlForSlug(Context c, String slug) {
        Links links = App.getConfig(c).links;
        ExternalLink link = links == null ? null : links.linkForSlug(slug);
        if (link != null) {
            showWebPage(c, link.href, link.label);
        }
    }

    /**
     * Opens the URL in the app's web page screen; a null title leaves the title bar empty.
     */
    public static void showWebPage(Context c, String url, String title) {
        WebViewActivity.Companion.start((Activity) c, url, title == null ? "" : title);
    }

    public static String appendAnalyticsParams(String url) {
        return url + (url.contains("?") ? "&" : "?") + "utm_source=app_android&utm_medium=menu";
    }

    public static void dialPhoneNumber(Context c, String phoneNumber) {
        startActivity(c, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
    }

    public static void composeEmail(Context c, String[] addresses) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        startActivity(c, intent);
    }

    /**
     * False when no app on the device handles the intent.
     */
    private static boolean startActivity(Context c, Intent intent) {
        try {
            c.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }
    // endregion

    // region sharing
    /**
     * Shares the article URL through the system chooser. subscriber tells the subscriber ("OA")
     * reader from the public one in analytics.
     */
    public static void share(Activity a, Article article, boolean subscriber) {
        reportShare(a, article, subscriber, "partager");
        a.startActivity(Intent.createChooser(shareIntent(article), a.getString(R.string.share)));
    }

    /**
     * Shares through Facebook's web share page (the share dialog and its callbacks are not part of
     * the Facebook core SDK).
     */
    public static void shareFB(Activity a, Article article, CallbackManager callbackManager, boolean subscriber) {
        reportShare(a, article, subscriber, "facebook");
        openURL(a, "https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(article.url));
    }

    public static void shareTwitter(Activity a, FragmentManager fm, Article article, boolean subscriber) {
        reportShare(a, article, subscriber, "twitter");
        shareWithApp(a, fm, article, "com.twitter.android", "Twitter");
    }

    public static void shareWhatsapp(Activity a, FragmentManager fm, Article article, boolean subscriber) {
        reportShare(a, article, subscriber, "whatsapp");
        shareWithApp(a, fm, article, "com.whatsapp", "WhatsApp");
    }

    /**
     * Sends the article to one app; tells the user when that app is not installed.
     */
    private static void shareWithApp(Activity a, FragmentManager fm, Article article, String packageName, String appName) {
        Intent intent = shareIntent(article);
        intent.setPackage(packageName);
        if (!startActivity(a, intent)) {
            NMDialog.showDialog(fm, R.string.share, a.getString(R.string.share_app_missing, appName),
                    R.string.ok, -1, R.drawable.ic_dialog_erreur, null);
        }
    }

    private static Intent shareIntent(Article article) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, article.title);
        intent.putExtra(Intent.EXTRA_TEXT, article.url);
        intent.setType("text/plain");
        return intent;
    }

    private static void reportShare(Activity a, Article article, boolean subscriber, String network) {
        AnalyticsReporter.reportAction(a, "partage_social",
                String.format("%s_%s", subscriber ? "OA article" : "article", article.title),
                String.format("%s_%s", article.typeString, network), article.id);
    }
    // endregion

    // region reporter
    /**
     * The media with this gallery id, or null.
     */
    public static ReporterData getReporterDataById(List<ReporterData> medias, int id) {
        for (ReporterData rd : medias) {
            if (rd.id == id) return rd;
        }
        return null;
    }
    // endregion
}
