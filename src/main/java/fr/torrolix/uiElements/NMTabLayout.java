/*
 * Builds a horizontally scrollable row of tabs from the R.array.tabs strings, with an indicator
 * bar that slides and resizes under the selected tab and an optional ViewPager that follows the
 * selection. Sizes are set once after the first layout pass, because tab widths are only known
 * then. A click selects its tab unless the tab is in the disabled list, in which case the
 * DisabledTabListener is told instead. Tab clicks are the only place currentTab changes.
 */
package fr.torrolix.uiElements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import fr.torrolix.R;
import fr.torrolix.beans.App;
import fr.torrolix.helpers.Helper;
import fr.torrolix.uiElements.animations.ResizeWidthAnimation;

import java.util.LinkedList;
import java.util.List;

public class NMTabLayout extends FrameLayout {

    /**
     * Index of the selected child of ll, also used as the ViewPager page.
     */
    private int currentTab = 0;
    /**
     * Tab indices whose clicks go to the listener; duplicates are harmless because only contains
     * is used, which compares the boxed values.
     */
    private List<Integer> disabledTabs = new LinkedList<>();
    private DisabledTabListener disabledTabListener;

    private HorizontalScrollView hsv;
    private LinearLayout ll;
    private View indicator;

    private ViewPager vp;

    public NMTabLayout(@NonNull Context context) {
        super(context);
        init();
    }

    public NMTabLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NMTabLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public NMTabLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init(){
        View v = LayoutInflater.from(getContext()).inflate(R.layout.nm_tablayout, this, false);
        hsv = v.findViewById(R.id.hsv_nmtl);
        ll = v.findViewById(R.id.ll_nmtl);
        indicator = v.findViewById(R.id.v_nmtl_indicator);

        for(String tab : getResources().getStringArray(R.array.tabs)){
            TextView tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.nm_tablayout_tv, ll, false);
            tv.setText(tab);
            ll.addView(tv);

            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set before the disabled check, so it holds the clicked index on both paths,
                    // including when only the listener is told.
                    currentTab = ll.indexOfChild(v);
                    if(disabledTabs.contains(currentTab)){
                        // A disabled tab still opens normally when App.user is set and has no last
                        // readable edition; with no user, or when that user has one, the listener
                        // is called.
                        if(App.user != null && App.user.lastReadableSubscriberEdition() == null) {
                            handleTabsNormally();
                        }else{
                            if (disabledTabListener != null) {
                                disabledTabListener.onDisabledTabClicked(currentTab);
                            }
                        }
                    }else{
                        handleTabsNormally();
                    }
                }
            });
        }

        ll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the sizing runs once, on the first layout pass, and not again
                // after the layout changes it causes.
                ll.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                handleSizes();

                handleTabs();

                FrameLayout.LayoutParams layoutParams = (LayoutParams) indicator.getLayoutParams();
                // The first tab is selected at start, so the indicator takes its width less 32 dp
                // and sits 16 dp in, the inset handleIndicator uses for left-aligned tabs; this
                // needs at least one tab.
                layoutParams.width = (int) (ll.getChildAt(0).getWidth() - Helper.getValueInPX(32, getContext()));
                indicator.setLayoutParams(layoutParams);
                indicator.setX(Helper.getValueInPX(16, getContext()));
            }
        });

        addView(v);
    }

    private void handleTabsNormally(){
        handleTabs();
        handleIndicator();

        if(vp != null){
            // Runs after the tab and indicator updates; the page change is animated only when
            // App.user is set.
            vp.setCurrentItem(currentTab, App.user != null);
        }
    }

    public void addDisabledTab(Integer tab){
        disabledTabs.add(tab);
    }

    public void setDisabledTabListener(DisabledTabListener disabledTabListener) {
        this.disabledTabListener = disabledTabListener;
    }

    private void handleSizes(){
        if(Helper.isTablet(getContext())){
            FrameLayout fl_nmtl = findViewById(R.id.fl_nmtl);
            FrameLayout.LayoutParams flParams = (FrameLayout.LayoutParams) fl_nmtl.getLayoutParams();
            flParams.gravity = Gravity.CENTER;
            fl_nmtl.setLayoutParams(flParams);
        }else{
            // On phones, when the tabs are narrower than this view, the middle tab takes the
            // leftover width and centres its text: a 1080 px view with side tabs of 300 and 280 px
            // gives 500 px. Children 0 to 2 are read, so this needs at least three tabs.
            if(getWidth() > ll.getWidth()){
                int middleTabWidth = getWidth() - ll.getChildAt(0).getWidth() - ll.getChildAt(2).getWidth();
                TextView tv = (TextView) ll.getChildAt(1);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(middleTabWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                tv.setLayoutParams(params);
                tv.setGravity(Gravity.CENTER);
            }
        }
    }

    private void handleIndicator(){
        TextView tab = (TextView) ll.getChildAt(currentTab);
        float textWidth = tab.getPaint().measureText(tab.getText().toString().toUpperCase());
        ResizeWidthAnimation resizeWidthAnimation = new ResizeWidthAnimation(indicator, (int) textWidth);
        resizeWidthAnimation.setDuration(300);
        resizeWidthAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Left-aligned tabs put the indicator 16 dp in; a centred tab centres it, so x
                // 300, width 500 and text width 200 give 300 + 150 = 450.
                float newX = tab.getX() + Helper.getValueInPX(16, getContext());
                if(tab.getGravity() == Gravity.CENTER){
                    newX = tab.getX() + (tab.getWidth() - textWidth)/2;
                }
                // Starting the move when the width animation starts lets both 300 ms animations
                // run together.
                indicator.animate().x(newX)
                        .setDuration(300).start();
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        indicator.startAnimation(resizeWidthAnimation);
    }

    private void handleTabs(){
        //Prise en compte de la taille des TextViews
        if(ll.getWidth() > getWidth()){
            // Only when the row overflows: the last tab scrolls fully right (row width minus view
            // width), the first scrolls back to 0 and any other tab keeps the current scroll.
            if(currentTab == ll.getChildCount() - 1){
                hsv.smoothScrollTo(ll.getWidth()-getWidth(), 0);
            }else if(currentTab == 0){
                hsv.smoothScrollTo(0, 0);
            }
        }

        for(int i = 0; i < ll.getChildCount(); i++){
            View v = ll.getChildAt(i);
            v.setAlpha(i == currentTab ? 1.0f : 1.0f);
        }
    }

    public void attachViewPager(ViewPager viewPager){
        // Only tab clicks move this pager; this class registers nothing on it, so swiping pages
        // does not update the tabs.
        vp = viewPager;
    }

    public interface DisabledTabListener{
        public void onDisabledTabClicked(int tab);
    }
}
