/*
 * Sends screen views and user actions to Firebase Analytics, using the string constants below as
 * screen names, event names, actions and labels. reportScreen logs a screen-view event and, when
 * App.tracker is set, also records the screen there, with article details if given. Each
 * reportAction overload first sets the user's connection-status property, then logs an event named
 * by the category, with parameters built by getParams.
 */
package fr.torrolix.helpers

import android.app.Activity
import android.os.Bundle
import android.util.Log
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import fr.torrolix.beans.App
import fr.torrolix.beans.articles.Article

/**
 * Holds no state of its own: each call fetches the FirebaseAnalytics instance and reads App.user
 * and App.tracker at that moment.
 */
@Suppress("SpellCheckingInspection")
object AnalyticsReporter {
    // ----- Nom des écrans -----
    const val MYNEWS = "ACCUEIL ACTU"
    const val THEMATIC = "ACCUEIL THEMATIQUE"
    const val CITY = "ACCUEIL LOCALITE"
    const val LIVE = "LIVE"
    const val ARTICLE = "ARTICLE"
    const val MENU = "MENU"
    const val ACCOUNT = "MON COMTPE"
    const val NEWSPAPERHOME = "ACCUEIL PDF"
    const val NEWSPAPERPLAYER = "LISEUSE PDF"
    const val CONNECTION = "CONNEXION"
    const val TEMPOA = "ACCUEIL ABONNES ATTENTE"
    const val SUBSCRIBERARTICLE = "OA ARTICLE"
    const val SUBSCRIBERARTICLEBROWSER = "OA"
    const val SUBSCRIBERPANELINFO = "OA LISTE ARTICLES CANARD"
    const val SUBSCRIBERARTICLESWITCHER = "OA LISTE ARTICLES"
    const val SUBSCRIBERSAVEDARTICLES = "OA ARTICLES SAUVEGARDES"
    const val SUBSCRIBEREDITIONSELECT = "OA CHOIX EDITION"
    const val MOBILEREPORTER = "REPORTER"
    const val MYNEWSSETTINGS = "PARAMETRAGE ACTU"
    /**
     * Lowercase, unlike the other screen names, so it is logged as a different name from
     * CONNECTION.
     */
    const val CONNECT = "connexion"
    // ----- Action des écrans -----
    // Liens
    const val TAPTAG = "click_tag"
    const val TAPTITLE = "click_titre"
    const val TAPHEAD = "click_une"
    const val TAPBACK = "click_retour"
    const val TAPCITY = "click_localite"
    const val TAPPICTURE = "click_photo"
    const val TAPCHEVRON = "click chevron"
    const val TAPARROW = "click_fleche"
    const val TAPINTERESTED = "click interet"
    const val TAPNOTINTERESTED = "click non interet"
    const val TAPARTICLENUMBER = "click num article"

    // Menu
    const val GOACCOUNT = "access_mon_compte"
    const val GOCONNECT = "access_connexion"
    const val GOSUBSCRIBE = "access_abonnement"
    const val GOCITYFILTER = "access_mon_actu"
    /**
     * Has the same value as GOCONNECT, so events sent with either constant cannot be told apart.
     */
    const val EVENT_CONNEXION = "access_connexion"
    const val EVENT_MAIN_MENU = "menu"
    const val IAP = "interface_abonnement"
    const val TAPREADLATER = "click lire plus tard"

    // Compte
    const val TAPDISCONNECT = "deconnexion"
    const val ACTIONRA = "ra"

    // Général
    const val TAPBUTTON = "click_bouton"
    const val PLAYVIDEO = "lecture_video"
    const val PAUSEVIDEO = "pause_video"
    const val READLIST = "consultation_liste"
    const val READARTICLE = "consultation_article"
    const val SHARE = "partage_social"
    const val SWIPE = "swipe"
    const val SLIDE = "slide"
    const val SWIPEBACKLIVE = "swipe_retour_live"
    const val SUBSCRIBEROPENARTICLE = "consultation article OA"

    const val LOADTOTAL = "chargement global"
    const val LOADCONFFEED = "chargement configuration + feed"
    const val LOADDFP = "chargement DFP"
    const val LOADDFPERROR = "chargement DFP erreur"

    @JvmStatic
    fun reportScreen(c: Activity?, screen: String?, a: Article?){
        // A null activity throws here, before anything is logged; the screen class is the
        // activity's class string.
        val fb = FirebaseAnalytics.getInstance(c!!)
        fb.logEvent(
           FirebaseAnalytics.Event.SCREEN_VIEW, bundleOf(
                Pair(FirebaseAnalytics.Param.SCREEN_NAME, screen),
                Pair(FirebaseAnalytics.Param.SCREEN_CLASS, c.javaClass.toString())
            )
        )
        // The second tracker is optional, while the Firebase event above is sent on every call.
        if (App.tracker != null) {
            val trackedScreen = App.tracker.Screens().add(screen)
            // The article id and title are attached only when an article is passed; a null article
            // still sends the plain view.
            if (a!=null)
                trackedScreen.CustomObjects().add(mapOf(
                    "article_id" to a.id,
                    "article_title" to a.title,))
            trackedScreen.sendView()
        }
    }

    @JvmStatic
    fun reportAction(c: Activity?, category: String?, action: String?){
        // Every overload refreshes the user property before logging, so the status is always
        // current at each event.
        val fa: FirebaseAnalytics = setUserProperty(FirebaseAnalytics.getInstance(c!!))
        fa.logEvent(category!!, getParams(action, null, 0))
    }

    @JvmStatic
    fun reportAction(c: Activity?, category: String?, value: Int){
        val fa: FirebaseAnalytics = setUserProperty(FirebaseAnalytics.getInstance(c!!))
        // Passes no action or label, so the bundle holds only the value.
        fa.logEvent(category!!, getParams(null, null, value))
    }

    @JvmStatic
    fun reportAction(c: Activity?, category: String?, action: String?, label: String?){
        val fa: FirebaseAnalytics = setUserProperty(FirebaseAnalytics.getInstance(c!!))
        fa.logEvent(category!!, getParams(action, label, 0))
    }

    @JvmStatic
    fun reportAction(c: Activity?, category: String?, action: String?, label:String?, value: Int){
        val fa: FirebaseAnalytics = setUserProperty(FirebaseAnalytics.getInstance(c!!))
        fa.logEvent(category!!, getParams(action, label, value))
    }

    /**
     * Returns the same instance it was given, so callers can chain it into getInstance;
     * reportScreen does not call it.
     */
    private fun setUserProperty(mFirebaseAnalytics: FirebaseAnalytics): FirebaseAnalytics {
        mFirebaseAnalytics.setUserProperty(
            "statut_utilisateur",
            if (null==App.user) "d\u00e9connect\u00e9" else "connect\u00e9")
        return mFirebaseAnalytics
    }

    private fun getParams(action: String?, label: String?, value: Int): Bundle {
        val params = Bundle()
        // Spaces become underscores, so "click chevron" is sent as "click_chevron"; a null action
        // or label is left out.
        if(null != action) params.putString("action", action.replace(" ", "_"))
        if(null != label) params.putString("label", label.replace(" ", "_"))
        // The value is always present, and 0 when the caller gave none.
        params.putInt(FirebaseAnalytics.Param.VALUE, value)
        Log.d("Analytics", params.toString())
        return params
    }
}
