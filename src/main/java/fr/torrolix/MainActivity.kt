/*
 * Runs the home screen: a swipeable pager of three pages (live feed, subscriber edition, PDF
 * journal) under a toolbar with a search view, plus a blurred navigation drawer whose list is
 * built by DrawerMenuAdapter. On first launch the app bar and pager start at the y position passed
 * in the intent and slide into place in onStart, and the menu button animation then shows an
 * interstitial and any article requested by a notification id. Scroll events from the feed move
 * the app bar and fade the toolbar through onScroll. Page changes, lifecycle callbacks and the
 * subscriber check in canShowSubBar decide when a city picker bar slides in or out.
 * Subscriber-only flows (disabled tab 1, activity results, page 1 selection) all go through
 * showDefaultPrefsDialog, which either shows a one-time preferences dialog or opens the subscriber
 * screens.
 */
package fr.torrolix

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.format.DateUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import fr.torrolix.articleDetail.ArticleDetailActivity
import fr.torrolix.beans.App
import fr.torrolix.beans.Item
import fr.torrolix.beans.articles.Article
import fr.torrolix.beans.config.City
import fr.torrolix.beans.config.ExternalLink
import fr.torrolix.beans.newspaper.NewsPaper
import fr.torrolix.elements.NMActivity
import fr.torrolix.feed.FeedScrollListener
import fr.torrolix.helpers.AnalyticsReporter
import fr.torrolix.helpers.Helper
import fr.torrolix.helpers.StorageHelper
import fr.torrolix.helpers.UrlHelper
import fr.torrolix.helpers.bindView
import fr.torrolix.iap.OfferIAPActivity
import fr.torrolix.journal.JournalEditionPickerFragment
import fr.torrolix.reporter.ReporterActivity
import fr.torrolix.subscriber.SubscriberOfferActivity
import fr.torrolix.subscriber.SubscriberSummaryActivity
import fr.torrolix.tabsFragments.EditionAbonnesFragment
import fr.torrolix.tabsFragments.JournalFragment
import fr.torrolix.tabsFragments.LiveFragment
import fr.torrolix.uiElements.NMTabLayout
import fr.torrolix.uiElements.animations.ResizeWidthAnimation
import fr.torrolix.uiElements.dialogs.NMDialog
import fr.torrolix.uiElements.recyclerView.SearchRecyclerView
import fr.torrolix.user.UserActivity
import fr.torrolix.user.UserLoginActivity

import io.didomi.sdk.Didomi
import io.didomi.sdk.exceptions.DidomiNotReadyException
import io.didomi.sdk.functionalinterfaces.DidomiCallable
import io.reactivex.functions.Consumer

import java.io.IOException
import java.util.LinkedList

import jp.wasabeef.blurry.Blurry

import org.json.JSONException
import org.json.JSONObject

import rebus.permissionutils.PermissionManager

/**
 * The activity is its own listener for view clicks, pager page changes, edition picks from
 * JournalEditionPickerFragment, feed scrolls and clicks on the disabled tab; the boolean flags
 * below guard overlapping animations and search state across those callbacks.
 */
class MainActivity : NMActivity(), View.OnClickListener, ViewPager.OnPageChangeListener, JournalEditionPickerFragment.JournalEditionPickerLister, FeedScrollListener, NMTabLayout.DisabledTabListener {

    val ivUser: ImageView by bindView(R.id.ivUser)
    lateinit var vMenu: View
    lateinit var tvSearch: TextView
    lateinit var sv: SearchView
    /**
     * Full width of the search view, recorded by showSearching just before it shrinks and used by
     * hideSearching as the width to restore.
     */
    private var svWidth: Int = 0
    /**
     * Set only on first launch; it becomes the pager's starting offset below the app bar and, on
     * API 21 and lower, the pager's final y in animateAppBarLayout.
     */
    private var appBarHeight = 0f

    lateinit var drawer: DrawerLayout

    lateinit var srv: SearchRecyclerView
    lateinit var vp: ViewPager
    lateinit var appBarLayout: View

    lateinit var tvUser: TextView
    /**
     * True from the start of the shrink animation until hideSearching begins; onClick checks it so
     * a second tap on the search view does not restart the shrink.
     */
    internal var searching = false
    lateinit var toolbar: Toolbar
    private var arAnimating = false

    lateinit var flCity: View
    /**
     * Set while a city picker slide runs so animateCityPicker ignores calls that would overlap it;
     * the animation end and onPause clear it.
     */
    internal var cityPickerAnimating = false
    /**
     * Cached by SectionsPagerAdapter for page 0 so the logo click can call scrollToTop on the same
     * instance the pager shows.
     */
    private var liveFragment: LiveFragment? = null

    /**
     * Becomes true once showArticle has consumed a "nid" extra from the intent.
     */
    @JvmField var showedArticle = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        try {
            // Any exception from the consent SDK setup is only printed, so the rest of the screen
            // still gets built.
            Didomi.getInstance().onReady(DidomiSetupCallable(this))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = resources.getColor(R.color.toolbar_home_color)
        }
        toolbar = findViewById(R.id.toolbar)
        toolbar.setBackgroundColor(resources.getColor(R.color.toolbar_home_color))

        setSupportActionBar(toolbar)
        findViewById<View>(R.id.iv_main_logo).setOnClickListener(this)

        // The augmented-reality drawer entry is wired up and titled only when the config enables
        // it; a NullPointerException while reading the config hides the entry just as a disabled
        // flag does.
        try {
            if (App.getConfig(this).arConfig.enabled) {
                findViewById<View>(R.id.ll_main_drawer_ar).setOnClickListener(this)
                val tv = findViewById<TextView>(R.id.tv_main_drawer_ar)
                tv.text = App.getConfig(this).arConfig.title
            } else {
                findViewById<View>(R.id.ll_main_drawer_ar).visibility = View.GONE
            }
        } catch (e: NullPointerException) {
            findViewById<View>(R.id.ll_main_drawer_ar).visibility = View.GONE
        }

        appBarLayout = findViewById(R.id.app_bar_layout)
        drawer = findViewById(R.id.drawer_layout)
        drawer.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerOpened(drawerView: View) {
                AnalyticsReporter.reportScreen(this@MainActivity, "MENU", null)
            }

            override fun onDrawerClosed(drawerView: View) {}

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}

            override fun onDrawerStateChanged(newState: Int) {}

        })

        tvSearch = findViewById(R.id.tv_main_search)
        sv = findViewById(R.id.sv_main)

        // Every EditText found inside the search view by Helper.findChildrenByClass gets the
        // primary colour as its text colour.
        for (et in Helper.findChildrenByClass(sv, EditText::class.java)) et.setTextColor(resources.getColor(R.color.colorPrimary))

        sv.setOnClickListener(this)

        // Gaining focus starts the shrink animation and asks the input method to show the keyboard
        // for the view that now holds focus.
        sv.setOnQueryTextFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                showSearching()
                showInputMethod(v.findFocus())
            }
        }
        vp = findViewById(R.id.container)
        vp.adapter = SectionsPagerAdapter(supportFragmentManager)
        vp.addOnPageChangeListener(this)

        val tabs = findViewById<NMTabLayout>(R.id.tabs)
        tabs.setBackgroundColor(resources.getColor(R.color.toolbar_home_color))
        tabs.attachViewPager(vp)
        // Tab 1 does not switch pages on click; NMTabLayout reports it to onDisabledTabClicked
        // instead.
        tabs.addDisabledTab(1)
        tabs.setDisabledTabListener(this)

        val flBGContainer = findViewById<ViewGroup>(R.id.fl_bg_container)
        // The blur is applied after the first layout pass, when the container has a size; the
        // listener removes itself first so the blur runs only once.
        flBGContainer.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                flBGContainer.viewTreeObserver.removeGlobalOnLayoutListener(this)
                try {
                    Blurry.with(this@MainActivity).sampling(8).radius(15).onto(flBGContainer)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        })

        flCity = findViewById(R.id.fl_main_city)
        tvUser = findViewById(R.id.tv_main_drawer_user)
        findViewById<View>(R.id.ll_main_drawer_login).setOnClickListener(this)

        vMenu = findViewById(R.id.iv_toolbar_menu)
        Helper.setColorFilter(this, vMenu as ImageView, R.color.tabs_indicator_home_color)
        vMenu.setOnClickListener(this)

        val fabReporter = findViewById<ImageButton>(R.id.fabReporter)
        Helper.setColorFilter(this, fabReporter, R.color.colorAccent)
        fabReporter.setOnClickListener(this)

        val flDrawer = findViewById<ViewGroup>(R.id.fl_main_drawer)
        // Posting defers the drawer blur until the drawer has been laid out; any earlier blur
        // layer on the container is deleted before a new async one is drawn.
        drawer.post(object:Runnable {
            override fun run() {
                Blurry.delete(flDrawer)
                try {
                    Blurry.with(this@MainActivity).radius(40).sampling(12).async().onto(flDrawer)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })

        srv = findViewById(R.id.rv_main_menu)
        srv.rv.layoutManager = LinearLayoutManager(this)

        srv.showRV()
        srv.rv.adapter = DrawerMenuAdapter()

        // On first launch the menu button and user icon start hidden, and if the intent carries a
        // positive icon y the app bar is placed at that y with the pager directly under it;
        // animateAppBarLayout later moves both to their resting places.
        if (App.firstLaunch) {
            appBarHeight = Helper.getAppBarHeigh(this)
            vMenu.visibility = View.INVISIBLE
            ivUser.setAlpha(0f)

            if (intent != null) {
                val y = intent.getFloatExtra(ICON_POS_KEY, 0f)
                if (y > 0) {
                    appBarLayout.setY(y)
                    vp.setY(y + appBarHeight)
                }
            }
        }
        ivUser.setOnClickListener(this)
        // Each change of user state rebuilds the drawer adapter, so rows that depend on the user,
        // such as the log-in entry, follow the new state; errors from the stream are only printed.
        disposables.add(App.onUserStateChanged.subscribe(object:Consumer<Boolean> {
            @Throws(Exception::class)
            override fun accept(aBoolean: Boolean) {
                srv.rv.adapter = DrawerMenuAdapter()
            }
        }, Consumer<Throwable> { it.printStackTrace() }))
    }

    /**
     * Walks the children of v: LinearLayout and RelativeLayout children are searched recursively,
     * TextView children are made non-focusable, and every child visited gets the listener.
     */
    private fun setSearchViewOnClickListener(v: View, listener: View.OnClickListener) {
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) {
                val child = v.getChildAt(i)
                if (child is LinearLayout || child is RelativeLayout) {
                    setSearchViewOnClickListener(child, listener)
                }
                if (child is TextView) {
                    child.isFocusable = false
                }
                child.setOnClickListener(listener)
            }
        }

    }

    /**
     * Returns the first direct child of the search view that is an EditText, or the search view
     * itself when no direct child is one.
     */
    internal val searchEditText: View
        get() {
            for (i in 0 until sv.childCount) {
                val v = sv.getChildAt(i)
                if (v is EditText) return v
            }
            return sv
        }

    private fun showInputMethod(view: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, 0)
    }

    /**
     * Back toggles the drawer: it closes it when open and opens it otherwise, so this method never
     * finishes the activity.
     */
    override fun onBackPressed() {
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START)
        } else {
            drawer.openDrawer(Gravity.START)
        }
    }

    override fun onResume() {
        super.onResume()
        // The drawer's user row reads "account" when a user is logged in and the subscribe label
        // otherwise.
        tvUser.setText(if (App.user != null) R.string.account else R.string.menu_subscribe)

        // After first launch, returning to page 0 slides the city picker in, matching the hide
        // that onPause starts.
        if (!App.firstLaunch && vp.currentItem == 0) {
            animateCityPicker(true, false)
        }
    }

    override fun onStart() {
        super.onStart()
        // First launch waits 500 ms before the app bar and menu button animations; the article
        // from a notification is then opened only when the menu animation ends. Otherwise the
        // article opens immediately.
        if (App.firstLaunch) {
            Handler().postDelayed({
                animateAppBarLayout()
                animateMenuBtn()
            }, 500)
        } else {
            showArticle()
        }
    }

    override fun onPause() {
        super.onPause()
        // Starts a hide of the city picker on page 0, then clears the guard so onResume can start
        // a show right away.
        if(vp.currentItem == 0)
            animateCityPicker(false, true)
        cityPickerAnimating = false
    }

    internal fun animateAppBarLayout() {
        val vpY: Float
        // On API 21 and lower the pager ends at appBarHeight below the top; on newer versions it
        // ends at y 0.
        vpY = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) appBarHeight else 0f
        appBarLayout.animate().y(0f).setDuration(400)
                .setInterpolator(DecelerateInterpolator())
                .withStartAction {
                    // The pager animation is started from the app bar's start action so both slide
                    // together over the same 400 ms.
                    vp.animate().y(vpY).setDuration(400).setInterpolator(DecelerateInterpolator()).start()
                }.start()
    }

    private fun showArticle() {

        // Removing the extra after use keeps a later onStart or menu animation end from opening
        // the same article again.
        val nid = intent.getStringExtra("nid")
        if (nid != null) {
            showArticleFromNotif(nid)
            intent.removeExtra("nid")
            showedArticle = true
        }
    }

    private fun showArticleFromNotif(articleId: String) {
        // The article JSON is fetched by id; on success it opens in ArticleDetailActivity with
        // "default" as its only rubric; a JSON error or a failed request opens nothing.
        UrlHelper.with(this).getArticle(articleId, object : UrlHelper.UrlHelperListener{
            override fun onSuccess(response: JSONObject) {

                try {
                    val rubriques = ArrayList<String>()
                    rubriques.add("default")

                    val article = Article(response.getJSONObject("article"))
                    ArticleDetailActivity.startArticleArticity(this@MainActivity, article, "default", rubriques)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(code: Int, body: String?, exception: IOException?) {}
        })
    }

    internal fun animateMenuBtn() {
        val anim = AnimationUtils.loadAnimation(this, R.anim.menu_anim)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                vMenu.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animation) {
                // The user icon becomes visible only after the menu animation, and the
                // interstitial and pending article are triggered from here on first launch.
                ivUser.setAlpha(1f)

                App.showInterticial(this@MainActivity)
                showArticle()
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
        vMenu.startAnimation(anim)
    }

    /**
     * Slides the city picker bar vertically over 500 ms with an overshoot; show moves it from a 96
     * offset, converted by Helper.getValueInPX, up to its rest position, and hide moves it the
     * same distance down. When invisible is true the bar is hidden once the hide ends.
     */
    fun animateCityPicker(show: Boolean, invisible: Boolean) {
        if (cityPickerAnimating) return

        // The city picker is left alone whenever canShowSubBar returns true, so it animates only
        // for subscribers or within a day of the last stored showing.
        if (canShowSubBar()) return

        cityPickerAnimating = true
        // The bar stays invisible until the animation actually starts, then becomes visible in
        // onAnimationStart.
        flCity.visibility = View.INVISIBLE
        var anim: TranslateAnimation
        if (show) {
            anim = TranslateAnimation(0f, 0f, Helper.getValueInPX(96f, this), 0f)
        } else {
            anim = TranslateAnimation(0f, 0f, 0f, Helper.getValueInPX(96f, this))
        }

        anim.setDuration(500)
        anim.setInterpolator(OvershootInterpolator(2.5f))
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                flCity.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animation) {
                if (invisible) flCity.visibility = View.INVISIBLE
                cityPickerAnimating = false
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
        flCity.startAnimation(anim)
    }

    /**
     * Reads the stored time of the last showing and compares it with the current time using
     * DateUtils.DAY_IN_MILLIS.
     */
    private fun canShowSubBar(): Boolean {
        val storageHelper = StorageHelper.with(this)
        val subBarLastShown = storageHelper.lastSubBarShowed
        // The result is true only when more than a day has passed since the last showing and the
        // user is not a subscriber.
        if (System.currentTimeMillis() - subBarLastShown > DateUtils.DAY_IN_MILLIS) {
            if (App.user != null && App.user!!.isSubscribed) return false
            return true
        }
        return false
    }

    /**
     * The disabled subscriber tab leads a subscribed user to the preferences dialog or subscriber
     * screens, and anyone else to the in-app purchase offer.
     */
    override fun onDisabledTabClicked(position: Int) {
        if (App.user != null && App.user!!.isSubscribed) {
            showDefaultPrefsDialog()
        } else {
            OfferIAPActivity.start(this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for request code 12 continues into the subscriber flow; other
        // results are left to the superclass.
        if (requestCode == SUBSCRIBER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            showDefaultPrefsDialog()
        }
    }

    /**
     * The dialog is shown at most once, tracked by StorageHelper, and only when the user's
     * defaultPreferences is non-zero; in that case the subscriber screens are not opened.
     * Otherwise startSubscribers runs. App.user is dereferenced with !!, so callers must have a
     * logged-in user.
     */
    private fun showDefaultPrefsDialog() {
        if (!StorageHelper.with(this).dialogPrefsShowed() && App.user!!.defaultPreferences != 0) {
            NMDialog.showDialog(supportFragmentManager, -1, R.string.my_prefs_dialog_msg, R.string.my_prefs_dialog_positive, R.string.my_prefs_dialog_cancel, object : NMDialog.NMDialogListener {
                override fun onPositive() {
                    // The positive button opens the page whose config link slug is
                    // "my_preferences".
                    Helper.showWebPage(this@MainActivity, App.config.links.linkForSlug("my_preferences").href, null)
                }

                override fun onNegative() {

                }
            })

            StorageHelper.with(this).setDialogPrefsShowed()
        } else {
            startSubscribers()
        }
    }

    private fun startSubscribers() {
        // With no readable subscriber edition the summary screen opens; otherwise that edition
        // becomes App.activeEdition before the offer screen opens, so the offer screen can read
        // it.
        if (App.user!!.lastReadableSubscriberEdition() == null) {
            SubscriberSummaryActivity.startSubscriberSummary(this)
        } else {
            App.activeEdition = App.user!!.lastReadableSubscriberEdition()
            SubscriberOfferActivity.startSubscriberOffer(this)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The menu button toggles the drawer; only the opening tap is reported to analytics.
            R.id.iv_toolbar_menu -> if (drawer.isDrawerOpen(Gravity.START)) {
                drawer.closeDrawer(Gravity.START)
            } else {
                AnalyticsReporter.reportAction(this,"click_bouton","landing header","menu")
                drawer.openDrawer(Gravity.START)
            }

            R.id.sv_main -> {
                // The search view is expanded on every tap, but the shrink animation and focus
                // request run only when a search is not already in progress.
                sv.onActionViewExpanded()

                if (!searching) {
                    showSearching()
                    searchEditText.requestFocus()
                }
            }

            R.id.iv_main_logo -> {
                AnalyticsReporter.reportAction(this,"click_bouton","landing header","logo")
                // The logo scrolls the live page back to the top once SectionsPagerAdapter has
                // created it.
                if(liveFragment != null) liveFragment!!.scrollToTop()
            }
            R.id.ll_main_drawer_login -> {
                // A guest is sent to the in-app purchase offer and a logged-in user to the account
                // screen; the drawer closes in both cases.
                if (App.user == null) {
                    startActivity(Intent(this@MainActivity, OfferIAPActivity::class.java))
                } else {
                    UserActivity.startUser(this)
                    AnalyticsReporter.reportAction(this,"access_mon_compte","menu","mon compte")
                }
                drawer.closeDrawer(Gravity.START)
            }
            R.id.ll_main_drawer_ar -> AnalyticsReporter.reportAction(this,"click_bouton","ra","art_encheres")

            R.id.ivUser -> onUserClick()
            R.id.fabReporter -> {
                AnalyticsReporter.reportAction(this,"click_bouton","landing header","reporter")
                ReporterActivity.startReporter(this)
            }
            // Opens the page linked under the "legal_notices" slug from the app config.
            R.id.tvRgpd -> Helper.showWebPage(this, App.getConfig(this).links.linkForSlug("legal_notices").href, null)
        }
    }

    /**
     * Guests go to the login screen and logged-in users to their account, each with its own
     * analytics action.
     */
    internal fun onUserClick() {
        if (App.user == null) {
            UserLoginActivity.startUserLogin(this)
            AnalyticsReporter.reportAction(this,"access_connexion","menu","connexion")
        } else {
            UserActivity.startUser(this)
            AnalyticsReporter.reportAction(this,"access_mon_compte","menu","mon compte")
        }
    }

    /**
     * Shrinks the search view to make room for tvSearch: the target width is the current width
     * minus the label's width minus Helper.getValueInPX(4f). For example a 600 px view with a 120
     * px label and a 10 px gap shrinks to 470 px.
     */
    private fun showSearching() {
        svWidth = sv.width
        val anim = ResizeWidthAnimation(sv, (svWidth - tvSearch.width - Helper.getValueInPX(4f, this)).toInt())
        anim.setDuration(300)
        anim.setAnimationListener(ShowSearchingListener(this))
        sv.startAnimation(anim)
    }

    internal fun hideSearching() {
        // Grows the search view back to the width saved by showSearching over 300 ms.
        val anim = ResizeWidthAnimation(sv, svWidth)
        anim.setDuration(300)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

                // At the start of the restore the label fades out and loses its click listener,
                // the query is cleared without submitting, focus is dropped and the search flag is
                // reset.
                tvSearch.animate().alpha(0f).setDuration(300).start()
                tvSearch.setOnClickListener(null)
                sv.setQuery("", false)
                searchEditText.setOnClickListener(null)
                sv.clearFocus()
                searching = false
            }

            override fun onAnimationEnd(animation: Animation) {
                // After the restore the drawer list is shown again with a freshly built adapter.
                srv.showRV()
                srv.rv.adapter = DrawerMenuAdapter()
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
        sv.startAnimation(anim)
    }

    /**
     * Opens a "search" feed whose only tag is the query, then closes the drawer and restores the
     * search view.
     */
    internal fun searchArticles(query: String) {
        val tags = ArrayList<String?>()
        tags.add(query)
        FeedActivity.startFeed(this, "search", tags, resources.getString(R.string.search_title), false, "")

        drawer.closeDrawer(Gravity.START)
        hideSearching()

    }

    override fun onPageSelected(pos: Int) {
        // The city picker slides in when page 0 is selected while it is invisible and slides out
        // when another page is selected while it is visible, so repeated selections do not restart
        // it.
        if (pos == 0 && flCity.visibility == View.INVISIBLE) animateCityPicker(true, false) else if (pos != 0 && flCity.visibility == View.VISIBLE) animateCityPicker(false, true)

        // The analytics label tells apart a fully shown app bar at y 0 ("landing header") from one
        // that scrolling has moved ("header").
        val action = if (appBarLayout.y == 0f) "landing header" else "header"
        when (pos) {
            0 -> {
                AnalyticsReporter.reportAction(this,"click_bouton",action,"live")
            }
            1 -> {
                AnalyticsReporter.reportAction(this,"click_bouton",action,"edition abonnes")
            }
            2 -> {
                AnalyticsReporter.reportAction(this,"click_bouton",action,"journal PDF")
            }
        }

        // Selecting page 1 with a logged-in user runs the subscriber flow, the same one the
        // disabled tab triggers.
        if (App.user != null && pos == 1) {
            showDefaultPrefsDialog()
        }
    }

    /**
     * Reuses the picker fragment by tag: when none exists a new one is added to main_container
     * with the active edition, and when one exists it is attached again and given the active
     * edition as previousSelected.
     */
    fun showEditionPicker(activeEdition: NewsPaper) {
        var picker: JournalEditionPickerFragment? = supportFragmentManager.findFragmentByTag(EDITION_PICKER_TAG) as JournalEditionPickerFragment?
        if (picker == null) {
            supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.edition_fade_in, R.anim.edition_fade_out).add(R.id.main_container, JournalEditionPickerFragment.getInstance(activeEdition), EDITION_PICKER_TAG).commit()
        } else {
            supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.edition_fade_in, R.anim.edition_fade_out).attach(picker).commit()
            picker.previousSelected = activeEdition
        }
    }

    override fun onEditionPicked(edition: NewsPaper?) {
        val picker = supportFragmentManager.findFragmentByTag(EDITION_PICKER_TAG)
        if(picker != null)
            // The picker is detached rather than removed, so it stays in the fragment manager for
            // showEditionPicker to attach again.
            supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.edition_fade_in, R.anim.edition_fade_out).detach(picker).commit()
        if(edition != null) {
            val fragment = getCurrentFragment()
            // A picked edition is loaded only when the current pager page is a JournalFragment; a
            // null edition just closes the picker.
            if (fragment != null && fragment is JournalFragment)
                fragment.loadEdition(edition)
        }
    }

    // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>"
    private fun getCurrentFragment(): Fragment? {
        // Returns null when the fragment for the current page has not been added yet.
        return supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.container + ":" + vp.currentItem)
    }

    // Moves the app bar along with the feed scroll and fades the toolbar accordingly
    override fun onScroll(dy: Int) {
        val up = dy > 0
        val byY = dy.toFloat()
        if (canScroll(up, byY)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The alpha is read from the bar's y before this zero-length move applies it.
                val alpha = getAlpha(up, byY)
                // A zero-length animation moves the bar immediately; a positive dy raises it by dy
                // pixels and a negative dy lowers it.
                appBarLayout.animate().yBy(-byY).setDuration(0).start()
                toolbar.animate().alpha(alpha).setDuration(0).start()
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // When a full step would pass a limit, the bar snaps to fully hidden at minus the
            // action bar size (with the toolbar transparent) for upward scrolls, or to fully shown
            // at 0 (with the toolbar opaque) for downward ones.
            appBarLayout.animate().y(if (up) -resources.getDimensionPixelSize(R.dimen.action_bar_size).toFloat() else 0f).setDuration(0).start()
            toolbar.animate().alpha(if (up) 0f else 1f).setDuration(0).start()
        }
    }

    /**
     * Alpha is one minus the fraction of the action bar height the bar would be hidden after this
     * step. For example with a 56 px bar at y -20 and dy 10 upward: abs((-20 - 10) / 56) is about
     * 0.54, so alpha is about 0.46.
     */
    private fun getAlpha(up: Boolean, byY: Float): Float {
        return if (up) {
            1 - Math.abs((appBarLayout.y - Math.abs(byY)) / resources.getDimensionPixelSize(R.dimen.action_bar_size))
        } else {
            1 - Math.abs((appBarLayout.y + Math.abs(byY)) / resources.getDimensionPixelSize(R.dimen.action_bar_size))
        }
    }

    /**
     * An upward step is allowed while the bar's new y stays at or above minus the action bar size,
     * and a downward step while it stays at or below 0. For example with a 56 px bar at y -50, an
     * upward dy of 10 gives -60, which is below -56, so onScroll snaps instead.
     */
    private fun canScroll(up: Boolean, byY: Float): Boolean {
        return if (up) {
            appBarLayout.y - Math.abs(byY) >= -resources.getDimensionPixelSize(R.dimen.action_bar_size)
        } else {
            appBarLayout.y + Math.abs(byY) <= 0
        }
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Permission results are handed to PermissionManager, which matches them to the request
        // code.
        PermissionManager.handleResult(this, requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing the subscriptions stops the user-state stream from rebuilding the adapter of a
        // destroyed activity.
        disposables.dispose()
    }

    @Throws(DidomiNotReadyException::class)
    internal fun handleSinglespot() {

    }

    /**
     * Marks the activity as searching when the shrink starts and shows a rebuilt drawer list when
     * it ends.
     */
    private class ShowSearchingAnimationListener internal constructor(private val activity: MainActivity) : Animation.AnimationListener {

        override fun onAnimationStart(animation: Animation) {
            activity.searching = true
        }

        override fun onAnimationEnd(animation: Animation) {
            activity.srv.showRV()
            activity.srv.rv.adapter = activity.DrawerMenuAdapter()
        }

        override fun onAnimationRepeat(animation: Animation) {

        }
    }

    /**
     * Closes the drawer and opens a "thematic" feed with the item's tags, name, web-only flag and
     * key.
     */
    private inner class DrawerItemClickListener internal constructor(private val adapter: MainActivity.DrawerMenuAdapter, private val item: Item) : View.OnClickListener {

        override fun onClick(v: View) {
            this@MainActivity.drawer.closeDrawer(Gravity.START)
            FeedActivity.startFeed(this@MainActivity, "thematic", item.tags, item.name, item.onlyWeb, item.jpaKey)
        }
    }

    /**
     * Closes the drawer and opens a "city" feed with the city's tags and name, not web-only and
     * with no key.
     */
    private inner class DrawerCityClickListener internal constructor(private val adapter: MainActivity.DrawerMenuAdapter, private val city: City) : View.OnClickListener {

        override fun onClick(v: View) {
            this@MainActivity.drawer.closeDrawer(Gravity.START)
            FeedActivity.startFeed(this@MainActivity, "city", city.tags, city.name, false, null)
        }
    }

    /**
     * Handles the plain string rows of the drawer, telling them apart by comparing their label
     * with string resources.
     */
    internal inner class DrawerLoginClickListener internal constructor(private val adapter: MainActivity.DrawerMenuAdapter, private val position: Int) : View.OnClickListener {

        override fun onClick(v: View) {

            // The label is read from the adapter's menu at click time using the position captured
            // at bind time.
            val entry = adapter.menu[position] as String

            if (entry == this@MainActivity.getString(R.string.log_in)) {
                UserLoginActivity.startUserLogin(this@MainActivity)
                this@MainActivity.drawer.closeDrawer(Gravity.START)
                if (BuildConfig.UAA)
                    AnalyticsReporter.reportAction(this@MainActivity,AnalyticsReporter.EVENT_CONNEXION,AnalyticsReporter.EVENT_MAIN_MENU,"connexion")
                else
                    AnalyticsReporter.reportAction(this@MainActivity,"access_connexion","menu","connexion")
            } else {
                // The reader-society row opens its own activity; the "see also" title row does
                // nothing; every other label is turned into a website path below.
                if (entry == this@MainActivity.getString(R.string.menu_reader_society)) {
                    SocieteLectoratActivity.startSocieteLectorat(this@MainActivity)
                    this@MainActivity.drawer.closeDrawer(Gravity.START)
                } else if (entry == this@MainActivity.getString(R.string.menu_title_aussi)) {
                } else {
                    var url: String
                    var slug: String
                    if (entry == this@MainActivity.resources.getString(R.string.menu_ads)) {
                        slug = "advertise"
                    } else if (entry == this@MainActivity.resources.getString(R.string.menu_pub)) {
                        slug = "advertise?type=1"
                    } else if (entry == this@MainActivity.resources.getString(R.string.menu_contact_us)) {
                        slug = "contact"
                    } else if (entry == this@MainActivity.resources.getString(R.string.menu_legals)) {
                        slug = "legal_notices"
                    } else if (entry == this@MainActivity.resources.getString(R.string.menu_cgv)) {
                        slug = "sales_terms"
                    } else if (entry == this@MainActivity.resources.getString(R.string.menu_cgu)) {
                        slug = "web_terms";
                    } else if (entry == this@MainActivity.resources.getString(R.string.menu_faq)) {
                        slug = "faq"
                    } else if (entry == this@MainActivity.resources.getString(R.string.menu_confidentiality)) {
                        slug = "governance_data_privacy"
                    } else {
                        // Any label not listed above, which is anything other than the known rows,
                        // falls back to the "p/subscription" path.
                        slug = "p/subscription"
                    }

                    // The final address is the website_url resource followed by the slug.
                    url = this@MainActivity.resources.getString(R.string.website_url) + slug

                    // Every page except the FAQ gets analytics parameters added by
                    // Helper.appendAnalyticsParams.
                    if (this@MainActivity.resources.getString(R.string.menu_faq) != entry) {
                        url = Helper.appendAnalyticsParams(url)
                    }

                    Helper.showWebPage(this@MainActivity, url, null)
                    this@MainActivity.drawer.closeDrawer(Gravity.START)
                }
            }
        }
    }

    /**
     * Flattens the drawer into one list of section titles, thematics, cities and fixed link
     * labels; the row type depends on the object's class and, for titles, on the position.
     */
    inner class DrawerMenuAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        val VIEW_TYPE_TITLE = 1
        val VIEW_TYPE_ITEM = 2

        /**
         * Holds Item, City and String entries, plus any other objects the config returns as
         * thematics; onBindViewHolder branches on the runtime class of each entry.
         */
        internal val menu = LinkedList<Any>()
        val activity = this@MainActivity

        /**
         * Build order is fixed: title, thematics, cities title, filtered cities, "see also" title,
         * nine link labels, then the log-in label; getItemViewType relies on this order for the
         * title positions.
         */
        init {
            menu.add(getString(R.string.menu_title_rubriques))
            try {
                menu.addAll(App.getConfig(this@MainActivity).thematics)
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }

            menu.add(getString(R.string.menu_title_cities))
            menu.addAll(filteredCities())

            menu.add(getString(R.string.menu_title_aussi))
            menu.add(resources.getString(R.string.menu_ads))
            menu.add(resources.getString(R.string.menu_pub))
            menu.add(resources.getString(R.string.menu_contact_us))
            menu.add(resources.getString(R.string.menu_reader_society))
            menu.add(resources.getString(R.string.menu_faq))
            menu.add(resources.getString(R.string.menu_legals))
            menu.add(resources.getString(R.string.menu_cgv))
            menu.add(resources.getString(R.string.menu_cgu))
            menu.add(resources.getString(R.string.menu_confidentiality))

            // The log-in row is added for guests and for logged-in users who are not subscribed.
            if (App.user == null || (App.user != null && !App.user!!.isSubscribed)) {
                menu.add(resources.getString(R.string.log_in))
            }
        }

        inner class TitleHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            var tv: TextView


            init {
                tv = itemView as TextView
            }
        }

        inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            var tv: TextView
            var separator: View


            init {
                tv = itemView.findViewById(R.id.tv_menu_item)
                separator = itemView.findViewById(R.id.v_menu_item_separator)
            }
        }

        override fun getItemViewType(position: Int): Int {
            // Title rows sit at 0, after the thematics and after the cities. For example with 5
            // thematics and 3 filtered cities: titles at 0, 6 and 10, thematics at 1 to 5, cities
            // at 7 to 9.
            return if (position == 0 || position == App.getConfig(this@MainActivity).thematics.size + 1 || position == App.getConfig(this@MainActivity).thematics.size + filteredCities().size + 2) {
                VIEW_TYPE_TITLE
            } else VIEW_TYPE_ITEM

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

            val holder: RecyclerView.ViewHolder
            if (viewType == VIEW_TYPE_TITLE) {
                val v = LayoutInflater.from(this@MainActivity).inflate(R.layout.item_menu_title, parent, false)
                holder = TitleHolder(v)
            } else {
                val v = LayoutInflater.from(this@MainActivity).inflate(R.layout.item_menu_item, parent, false)
                holder = ItemHolder(v)
            }

            return holder
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            // Title rows only show their label; they get no click listener.
            if (getItemViewType(position) == VIEW_TYPE_TITLE) {
                (holder as TitleHolder).tv.text = menu[position] as String
            } else {
                // A recycled row gets back the default colour and separator; each kind then sets its own.
                (holder as ItemHolder).tv.setTextColor(Color.WHITE)
                holder.separator.visibility = View.VISIBLE
                if (menu[position] is Item) {
                    val item = menu[position] as Item
                    holder.tv.text = item.name
                    holder.tv.setOnClickListener(DrawerMenuItemClickListener(this, item))
                    // Position thematics.size is the last thematic (the title takes position 0),
                    // so its separator is hidden.
                    holder.separator.visibility = if (position == App.config.thematics.size) View.INVISIBLE else View.VISIBLE
                } else if (menu[position] is ExternalLink) {

                    val item = menu[position] as ExternalLink
                    holder.tv.text = item.label
                    holder.tv.setOnClickListener(DrawerMenuLinkClickListener(this, item))
                    // An external link in the last row of the list hides its separator.
                    holder.separator.visibility = if (position == menu.size - 1) View.INVISIBLE else View.VISIBLE

                } else if (menu[position] is City) {
                    val city = menu[position] as City
                    holder.tv.text = city.name
                    holder.tv.setOnClickListener(DrawerMenuCityClickListener(this, city))
                }else if (menu[position] is String) {
                    // The log-in row is shown in upper case with the accent colour; other string
                    // rows are reset to white because holders are recycled.
                    if (menu[position] == getString(R.string.log_in)) {
                        holder.tv.text = (menu[position] as String?)?.toUpperCase()
                        holder.tv.setTextColor(ContextCompat.getColor(this@MainActivity, R.color.accent_2))
                    } else {
                        holder.tv.text = menu[position] as String
                        holder.tv.setTextColor(Color.WHITE)
                    }

                    // Every plain string row, including the log-in entry, is routed through
                    // DrawerMenuClickListener, which sorts them by label.
                    holder.tv.setOnClickListener(DrawerMenuClickListener(this, position))

                }
            }
        }

        override fun getItemCount(): Int {
            return menu.size
        }

        /**
         * Removes the cities whose slug is "france" or "monde"; menu building and getItemViewType
         * both call it, so both see the same count.
         */
        fun filteredCities(): List<City> {
            return App.getConfig(this@MainActivity).cities.filter { it.slug != "france" && it.slug != "monde"}
        }

    }

    inner class SearchAdapter internal constructor(articles: List<Article>) : RecyclerView.Adapter<SearchAdapter.SearchHolder>() {

        /**
         * The articles are copied into the adapter's own list, which the click listener then
         * passes on as the list of articles to browse.
         */
        private val articles = LinkedList<Article>()
        val activity = this@MainActivity

        init {
            this.articles.addAll(articles)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchAdapter.SearchHolder {
            val v = LayoutInflater.from(this@MainActivity).inflate(R.layout.item_search, parent, false)
            return SearchHolder(v)
        }

        override fun onBindViewHolder(holder: SearchAdapter.SearchHolder, position: Int) {

            val item = getItem(position)
            item.setMainImage(this@MainActivity, holder.iv)
            holder.tv.text = item.title
            holder.v.setOnClickListener(SearchItemClickListener(this, item))
        }

        fun getItem(position: Int): Article {
            return articles[position]
        }

        override fun getItemCount(): Int {
            return articles.size
        }

        inner class SearchHolder(var v: View) : RecyclerView.ViewHolder(v) {

            var iv: ImageView
            var tv: TextView


            init {
                iv = v.findViewById(R.id.iv_item_search)
                tv = v.findViewById(R.id.tv_item_search)
            }
        }

        inner class SearchItemClickListener internal constructor(private val adapter: SearchAdapter, private val item: Article) : View.OnClickListener {

            override fun onClick(v: View) {
                // Opens the tapped article with rubric "default", no rubric list, and all of the
                // adapter's articles.
                ArticleDetailActivity.startArticleArticity(this@MainActivity, item, "default", null, adapter.articles)
            }
        }

    }

    /**
     * Opens the link's address in a web page and closes the drawer.
     */
    inner class DrawerLinkClickListener internal constructor(private val adapter: DrawerMenuAdapter, private val item: ExternalLink) : View.OnClickListener {

        override fun onClick(v: View) {
            Helper.showWebPage(this@MainActivity, item.href, null)
            this@MainActivity.drawer.closeDrawer(Gravity.START)
        }
    }

    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        /**
         * The page count and titles come from the tabs string array, so the array length sets how
         * many pages the pager shows.
         */
        private val tabs = resources.getStringArray(R.array.tabs)

        override fun getItem(position: Int): Fragment {

            when (position) {
                0 -> run {
                    // Page 0 reuses the cached live fragment; pages 1 and 2 get a new fragment
                    // each time this is called, and any other position gets a new LiveFragment.
                    if (liveFragment == null) liveFragment = LiveFragment()
                    return liveFragment!!
                }
                1 -> return EditionAbonnesFragment()
                2 -> return JournalFragment()
                else -> return LiveFragment()
            }
        }

        override fun getCount(): Int {
            return tabs.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return tabs[position]
        }
    }

    companion object {
        /**
         * Request code that onActivityResult checks before continuing into the subscriber flow.
         */
        private val SUBSCRIBER_REQUEST_CODE = 12
        /**
         * Intent extra holding the y where the app bar starts on first launch.
         */
        private val ICON_POS_KEY = "iconPos"
        /**
         * Fragment tag that lets showEditionPicker and onEditionPicked find the same picker
         * instance.
         */
        private val EDITION_PICKER_TAG = "editionPicker"

        /**
         * Starts the home screen with the icon y that onCreate reads on first launch.
         */
        fun startMain(c: Context, iconPos: Float) {
            val intent = Intent(c, MainActivity::class.java)
            intent.putExtra(ICON_POS_KEY, iconPos)
            c.startActivity(intent)
        }

        /**
         * Also passes an article id under "nid", which showArticle opens once after the screen
         * appears.
         */
        @JvmStatic
        fun startMain(c: Context, iconPos: Float, id: String?) {
            val intent = Intent(c, MainActivity::class.java)
            intent.putExtra(ICON_POS_KEY, iconPos)
            intent.putExtra("nid", id)
            c.startActivity(intent)
        }
    }
}
