/*
 * Gives every screen one onCreate path: the subclass supplies its content view and answers the
 * toolbar and navigation questions. This class then installs the toolbar, reads the theme's
 * primary and toolbar title colours and hands them to onToolbarSwatchReady. Up presses go to the
 * first loadable parent screen and close this one. On the first resume a one-second delayed
 * callback is posted once per instance and calls onDelayedAdLoad unless the screen is finishing;
 * destroying the screen cancels it.
 */
package com.valtavio.RickWarrenTeachings;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view and the toolbar through the hooks below,
 * handles Up navigation and calls onDelayedAdLoad() once, a second after the first resume.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private final Handler delayHandler = new Handler(Looper.getMainLooper());
    /**
     * Set on the first resume and never cleared, so returning to the screen does not post the
     * callback again; a recreated activity is a new instance and posts anew.
     */
    private boolean delayedAdLoadPosted;

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            // A screen that is already closing gets no ad load.
            if (!isFinishing()) {
                onDelayedAdLoad();
            }
        }
    };

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int stringResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringResId);
        }
        setTitle(stringResId);
    }

    /**
     * Calls the framework's menu hook with the menu only; the inflater is ignored and the caller's
     * show flag is returned as the answer.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        super.onCreateOptionsMenu(menu);
        return show;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // Toolbar setup comes after setContentView so that R.id.toolbar can be found in the
        // layout.
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // The Up arrow shows for detail screens and for screens whose parent is reachable.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
            TypedArray colors = obtainStyledAttributes(new int[] {R.attr.colorPrimary});
            // A theme without colorPrimary yields -1, which as an ARGB int is opaque white.
            int primary = colors.getColor(0, -1);
            colors.recycle();
            int titleColor = -1;
            // Without a toolbar view the title colour stays -1, so onToolbarSwatchReady always
            // runs, with both values.
            if (toolbar != null) {
                TypedArray titleAppearance = obtainStyledAttributes(R.style.TextAppearance_Widget_AppCompat_Toolbar_Title,
                        new int[] {android.R.attr.textColor});
                titleColor = titleAppearance.getColor(0, -1);
                titleAppearance.recycle();
            }
            onToolbarSwatchReady(primary, titleColor);
        }
        getHandleCustomWindowColor();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        // Detail screens and screens with no reachable parent just finish; the others first start
        // a parent.
        if (!isDetailActivity() && isParentReachable()) {
            for (String className : getParentClassNamesArray()) {
                // Empty names and this screen's own class are skipped so Up never reopens the
                // current screen; a name that fails to load falls through to the next one.
                if (className == null || className.length() == 0 || className.equals(getClass().getName())) continue;
                try {
                    Intent intent = new Intent(this, Class.forName(className));
                    // CLEAR_TOP with SINGLE_TOP brings back a parent already in the task instead
                    // of stacking a new copy above it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    break;
                } catch (ClassNotFoundException e) {
                }
            }
        }
        // The screen closes and the press counts as handled whether or not a parent was started.
        finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!delayedAdLoadPosted) {
            delayedAdLoadPosted = true;
            delayHandler.postDelayed(delayedAdLoad, 1000L);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the callback stops it from running after destruction and from holding the
        // activity through the inner Runnable.
        delayHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }
}
