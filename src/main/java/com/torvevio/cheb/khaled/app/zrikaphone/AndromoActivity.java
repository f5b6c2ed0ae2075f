package com.torvevio.cheb.khaled.app.zrikaphone;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The app's base screen. onCreate lays the screen out through {@link #setContentView()}, makes the
 * layout's Toolbar the action bar when {@link #isToolbarEnabled()}, offers Up only when a parent
 * screen is reachable, and posts {@link #onDelayedAdLoad()} for after the first frame. Analytics are
 * not rebuilt: the analytics names are only asked for.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** The app's screens, relative to the package: the screens Up can lead to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /** True when the screen colours the status bar with its toolbar's swatch. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Lays the screen out. The layout holds a Toolbar with the id toolbar when the toolbar is enabled. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar(findViewById(R.id.toolbar));
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Runs once the subclass has built its views. There is no header image to take a palette
     * from, so the swatch is the toolbar's own colour, and -1 leaves the icon colour to the
     * toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int swatchColor = ThemeUtils.getColor(this, R.attr.colorPrimary);
        if (getHandleCustomWindowColor() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(swatchColor);
        }
        onToolbarSwatchReady(swatchColor, -1);
    }

    /** swatchColor -1: no colour; swatchIconColor -1: the icon colour comes from the toolbar theme. */
    protected void onToolbarSwatchReady(int swatchColor, int swatchIconColor) {
    }

    /** Called once the screen has drawn, for content that may wait, such as ads. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * The end of a subclass's onCreateOptionsMenu, once it has inflated its menu with inflater.
     * withCommonItems asks for the items every screen shares; this app has none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Up, offered only when a parent screen is reachable, goes back to it. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Finds whether a screen has a parent screen to go Up to. */
    public static class ParentLookup {
        /**
         * True when the activity's parent list names a screen other than the activity itself. The
         * navigation style (for example "material") leads Up the same way in every style here.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            String self = activity.getClass().getName();
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (!self.equals(activity.getPackageName() + "." + name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
