/*
 * Gives every screen the same start-up order. A detail screen's style is laid over the theme
 * before super.onCreate, then the subclass sets its layout, the toolbar becomes the action bar if
 * enabled, and Up is shown when a parent class loads. After creation it reports the theme's
 * primary colour through onToolbarSwatchReady and posts onDelayedAdLoad to run after the first
 * layout pass. Up goes back to the first loadable class in getParentClassNamesArray and clears the
 * screens above it.
 */
package com.mivorio.dev893577.app1071762;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout, makes its toolbar the action bar, leads Up to
 * the parent screen and calls the colour and ad hooks once the screen is laid out.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Each screen sets its own layout here. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Class names of the screens that Up may lead to, the first one that exists wins. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** The style laid over the theme of a detail screen. */
    protected int getDetailOverridesResId() {
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The style has to be on the theme before the layout is inflated, because views read theme
        // attributes when they are made.
        if (isDetailActivity()) {
            getTheme().applyStyle(getDetailOverridesResId(), true);
        }
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without a view of id toolbar is allowed; the screen then keeps whatever
            // action bar its theme gives, possibly none.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        // Up is shown only when the subclass allows it and a parent class actually loads, so a
        // name in the array that does not load shows no arrow.
        if (actionBar != null && isParentReachable() && findParentClass() != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs in onPostCreate, after the subclass's onCreate has set its views; the colour comes
        // from the theme's colorPrimary attribute.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        // Posting to the decor view delays the ad hook until after the first layout, and the
        // isFinishing check skips it for a screen closed in the meantime.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        // The activity title is set even without an action bar, so getActivityTitleForAnalytics
        // still sees it.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /** Called once the screen is shown, for the ad that waits for the layout. */
    public void onDelayedAdLoad() {
    }

    /** Called with the toolbar's colour and a secondary colour, -1 where there is none. */
    protected void onToolbarSwatchReady(int toolbarColor, int secondaryColor) {
    }

    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showShare) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Class<?> parent = findParentClass();
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP with SINGLE_TOP brings back a parent already in the task and closes
                // the screens above it instead of stacking a new copy; finish() also closes this
                // screen when the parent was not below it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the first name that Class.forName can load and skips those that fail; null when none
     * loads or the array is null or empty.
     */
    private Class<?> findParentClass() {
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                }
            }
        }
        return null;
    }

    /**
     * Decides whether Up is available outside onCreate: only the "material" style with at least
     * one parent name qualifies, e.g. ("material", {"a.B"}) gives true and ("material", {}) gives
     * false.
     */
    public static class ActivityHelper {
        /** The style the app's screens are drawn in; only it has a toolbar with an Up button. */
        private static final String APP_STYLE = "material";

        public boolean isParentReachable(MivorioActivity activity, String style) {
            String[] names = activity.getParentClassNamesArray();
            return APP_STYLE.equals(style) && names != null && names.length > 0;
        }
    }
}
