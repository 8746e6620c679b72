// Stand-in for the Didomi consent SDK (not served here): the user's choice is kept on the device
// (SharedPreferences); the notice and the preferences are plain AlertDialogs that record it and
// send the matching events to the listeners.
package io.didomi.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import io.didomi.sdk.events.ConsentChangedEvent;
import io.didomi.sdk.events.EventListener;
import io.didomi.sdk.events.HideNoticeEvent;
import io.didomi.sdk.events.NoticeClickAgreeEvent;
import io.didomi.sdk.events.NoticeClickMoreInfoEvent;
import io.didomi.sdk.events.PreferencesClickAgreeToAllEvent;
import io.didomi.sdk.events.PreferencesClickDisagreeToAllEvent;
import io.didomi.sdk.events.PreferencesClickPurposeAgreeEvent;
import io.didomi.sdk.events.PreferencesClickPurposeDisagreeEvent;
import io.didomi.sdk.events.PreferencesClickSaveChoicesEvent;
import io.didomi.sdk.events.PreferencesClickVendorAgreeEvent;
import io.didomi.sdk.events.PreferencesClickVendorDisagreeEvent;
import io.didomi.sdk.events.ShowNoticeEvent;
import io.didomi.sdk.exceptions.DidomiNotReadyException;
import io.didomi.sdk.functionalinterfaces.DidomiCallable;

public class Didomi {
    /** Purposes and vendors the user can refuse, with the labels the preferences list shows. */
    private static final String[] PURPOSES = {"cookies", "create_ads_profile", "select_personalized_ads", "measure_ad_performance"};
    /**
     * These fixed lists take the place of the purposes and vendors the Didomi SDK reads from its
     * configuration, local or remote.
     */
    private static final String[] VENDORS = {"google", "facebook", "teads"};
    private static final String[] LABELS = {"Stockage d'informations sur l'appareil", "Profil publicitaire",
            "Publicités personnalisées", "Mesure de performance publicitaire", "Partenaire : Google",
            "Partenaire : Facebook", "Partenaire : Teads"};
    private static final String PURPOSES_KEY = "disabled_purposes";
    private static final String VENDORS_KEY = "disabled_vendors";

    private static Didomi instance;

    private SharedPreferences prefs;
    private final List<DidomiCallable<? extends Exception>> pending = new ArrayList<>();
    private final List<EventListener> listeners = new ArrayList<>();
    private AlertDialog notice;

    public static synchronized Didomi getInstance() {
        if (instance == null) {
            instance = new Didomi();
        }
        return instance;
    }

    /** Only the application is used: the choice is stored on the device, there is no remote setup. */
    public void initialize(Application application, String apiKey, String localConfigurationPath,
                           String remoteConfigurationURL, String providerId, Boolean disableDidomiRemoteConfig) {
        prefs = application.getSharedPreferences("didomi_consent", Context.MODE_PRIVATE);
        for (DidomiCallable<? extends Exception> callable : pending) {
            run(callable);
        }
        pending.clear();
    }

    public boolean isReady() {
        return prefs != null;
    }

    /** Runs now when ready, otherwise once initialize has run. */
    public void onReady(DidomiCallable<? extends Exception> callable) {
        if (isReady()) {
            run(callable);
        } else {
            pending.add(callable);
        }
    }

    private static void run(DidomiCallable<? extends Exception> callable) {
        try {
            callable.call();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addEventListener(EventListener listener) {
        listeners.add(listener);
    }

    /** Shows the notice right away when the user has not chosen yet. */
    public void setupUI(Activity activity) {
        showNotice(activity);
    }

    /** Shows the notice only while no choice is stored, and only once at a time. */
    public void showNotice(final Activity activity) {
        if (!isReady() || prefs.contains(PURPOSES_KEY) || (notice != null && notice.isShowing())) {
            return;
        }
        notice = new AlertDialog.Builder(activity)
                .setTitle("Vos données, vos choix")
                .setMessage("Nous et nos partenaires utilisons des cookies pour mesurer l'audience et vous montrer des publicités adaptées. Vous pouvez accepter, refuser ou choisir.")
                .setCancelable(false)
                .setPositiveButton("J'accepte", (d, w) -> {
                    fire(l -> l.noticeClickAgree(new NoticeClickAgreeEvent()));
                    save(new HashSet<String>(), new HashSet<String>());
                    hideNotice();
                })
                .setNegativeButton("Je refuse", (d, w) -> {
                    save(new HashSet<>(Arrays.asList(PURPOSES)), new HashSet<>(Arrays.asList(VENDORS)));
                    hideNotice();
                })
                .setNeutralButton("Paramétrer", (d, w) -> {
                    fire(l -> l.noticeClickMoreInfo(new NoticeClickMoreInfoEvent()));
                    hideNotice();
                    preferences(activity);
                })
                .show();
        fire(l -> l.showNotice(new ShowNoticeEvent()));
    }

    private void hideNotice() {
        fire(l -> l.hideNotice(new HideNoticeEvent()));
    }

    private void fire(Consumer<EventListener> event) {
        for (EventListener l : listeners) {
            event.accept(l);
        }
    }

    /**
     * One list of purposes then vendors, each ticked when agreed to; "Enregistrer" stores the
     * ticks, the two other buttons store all agreed or all refused.
     */
    public void showPreferences(Activity activity) throws DidomiNotReadyException {
        checkReady();
        preferences(activity);
    }

    private void preferences(Activity activity) {
        final Set<String> purposes = stored(PURPOSES_KEY);
        final Set<String> vendors = stored(VENDORS_KEY);
        boolean[] agreed = new boolean[LABELS.length];
        for (int i = 0; i < agreed.length; i++) {
            agreed[i] = i < PURPOSES.length ? !purposes.contains(PURPOSES[i]) : !vendors.contains(VENDORS[i - PURPOSES.length]);
        }
        new AlertDialog.Builder(activity)
                .setTitle("Paramètres de confidentialité")
                .setMultiChoiceItems(LABELS, agreed, (d, which, on) -> {
                    if (which < PURPOSES.length) {
                        String id = PURPOSES[which];
                        if (on) purposes.remove(id); else purposes.add(id);
                        fire(l -> {
                            if (on) l.preferencesClickPurposeAgree(new PreferencesClickPurposeAgreeEvent(id));
                            else l.preferencesClickPurposeDisagree(new PreferencesClickPurposeDisagreeEvent(id));
                        });
                    } else {
                        String id = VENDORS[which - PURPOSES.length];
                        if (on) vendors.remove(id); else vendors.add(id);
                        fire(l -> {
                            if (on) l.preferencesClickVendorAgree(new PreferencesClickVendorAgreeEvent(id));
                            else l.preferencesClickVendorDisagree(new PreferencesClickVendorDisagreeEvent(id));
                        });
                    }
                })
                .setPositiveButton("Enregistrer", (d, w) -> {
                    save(purposes, vendors);
                    fire(l -> l.preferencesClickSaveChoices(new PreferencesClickSaveChoicesEvent()));
                })
                .setNegativeButton("Tout refuser", (d, w) -> {
                    save(new HashSet<>(Arrays.asList(PURPOSES)), new HashSet<>(Arrays.asList(VENDORS)));
                    fire(l -> l.preferencesClickDisagreeToAll(new PreferencesClickDisagreeToAllEvent()));
                })
                .setNeutralButton("Tout accepter", (d, w) -> {
                    save(new HashSet<String>(), new HashSet<String>());
                    fire(l -> l.preferencesClickAgreeToAll(new PreferencesClickAgreeToAllEvent()));
                })
                .show();
    }

    private void save(Set<String> disabledPurposes, Set<String> disabledVendors) {
        // The choice is kept as two sets of refused ids; the Didomi SDK stores a consent string
        // and status instead.
        prefs.edit().putStringSet(PURPOSES_KEY, disabledPurposes).putStringSet(VENDORS_KEY, disabledVendors).apply();
        fire(l -> l.consentChanged(new ConsentChangedEvent()));
    }

    /** Empty until the user has refused something. */
    public Set<String> getDisabledPurposeIds() throws DidomiNotReadyException {
        checkReady();
        return stored(PURPOSES_KEY);
    }

    public Set<String> getDisabledVendorIds() throws DidomiNotReadyException {
        checkReady();
        return stored(VENDORS_KEY);
    }

    private void checkReady() throws DidomiNotReadyException {
        if (!isReady()) {
            throw new DidomiNotReadyException();
        }
    }

    private Set<String> stored(String key) {
        return new HashSet<>(prefs.getStringSet(key, new HashSet<String>()));
    }

    /** Hands the stored choice to a web page as window.didomiConsent. */
    public String getJavaScriptForWebView() throws DidomiNotReadyException {
        // Didomi's own script passes the consent to its web SDK; this one only sets a plain object
        // of the stored refusals.
        return "window.didomiConsent = {\"disabledPurposes\": " + new JSONArray(getDisabledPurposeIds())
                + ", \"disabledVendors\": " + new JSONArray(getDisabledVendorIds()) + "};";
    }
}
