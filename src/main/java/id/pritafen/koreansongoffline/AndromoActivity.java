/*
 * Every screen shares one lifecycle here. onCreate lays out the content through the abstract
 * setContentView() hook. When a toolbar view exists and the subclass enables it, onCreate installs
 * it as the action bar, showing Up only if isParentReachable() says so. onPostCreate then passes
 * the theme's primary colour and white to onToolbarSwatchReady. Each onResume schedules
 * onDelayedAdLoad one second later on the main looper, and onPause cancels that schedule. Up goes
 * to the first startable screen in the parent class names other than this one.
 */
package id.pritafen.koreansongoffline;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it lays out the screen through the setContentView() hook, sets up
 * the toolbar with its title and an Up button when a parent screen can be reached, hands the
 * toolbar colours to onToolbarSwatchReady and calls onDelayedAdLoad a moment after each resume.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * One second. A pause within it cancels the load, so a screen shown only briefly never loads
     * its ads.
     */
    static final long AD_LOAD_DELAY_MILLIS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * This one Runnable instance is kept so that removeCallbacks in onPause matches the one posted
     * in onResume; a fresh lambda each time would never be removed.
     */
    private final Runnable delayedAdLoad = this::onDelayedAdLoad;

    /** Tells whether an activity's parent screen (from its parent class names) can be started. */
    public static class ParentReachability {
        public boolean isReachable(Activity activity, String style) {
            // The activity must extend AndromoActivity, as it is cast to one. The style argument
            // is not read.
            return ((AndromoActivity) activity).findParentScreen(activity) != null;
        }
    }

    /** Lays out the screen; subclasses call setContentView(int) with their layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Called once the toolbar's colour and its text colour are known; 0xFFFFFFFF means none. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {}

    /** Called a moment after the screen resumes, when its ads may load. */
    public void onDelayedAdLoad() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before findViewById, or the toolbar lookup returns null and
        // no action bar is set.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // This runs after onCreate, so the toolbar is already installed when subclasses get
            // the swatch: the theme's colorPrimary with white text.
            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), Color.WHITE);
        }
    }

    protected void setToolbarTitle(int titleResId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleResId);
        }
        // The activity title is set as well, so the title holds even when there is no action bar.
        setTitle(titleResId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPause() {
        // The callback is removed before super.onPause so no ad load runs on a paused screen. A
        // resume within the second posts it afresh.
        handler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    /** Finishes building the options menu; the screens add their items before calling it. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** The first screen of the parent list, other than this one, that the app can start. */
    private Intent findParentScreen(Activity activity) {
        for (String name : getParentClassNamesArray()) {
            // The screen itself is skipped, so Up never restarts the current activity.
            if (name.equals(activity.getClass().getName())) continue;
            Intent intent = new Intent().setComponent(new ComponentName(activity, name));
            // A name with no matching activity resolves to null and is passed over. For example,
            // names {A, B} with A not installed yield B's intent.
            if (activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                return intent;
            }
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = findParentScreen(this);
            if (parent != null) {
                // CLEAR_TOP brings back an existing instance of the parent and drops the screens
                // above it; finish then closes this one even if it was not on top of that parent.
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
