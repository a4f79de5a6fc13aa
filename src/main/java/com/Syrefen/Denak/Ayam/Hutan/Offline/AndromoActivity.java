/*
 * Gives every screen a fixed lifecycle that subclasses fill in through abstract hooks. onCreate
 * calls setContentView(), isToolbarEnabled, isParentReachable and getParentClassNamesArray in that
 * order, all before a subclass's own onCreate body runs. Those hooks must therefore work without
 * any state the subclass sets up later. onPostCreate reads the toolbar colours only after the
 * subclass's onCreate has finished, so onToolbarSwatchReady may touch views the subclass inflated.
 * The Up intent is resolved once in onCreate and read again by onOptionsItemSelected, and the Up
 * arrow and the home handling both depend on it.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.util.Collections;

/**
 * The base of every screen. onCreate lays the screen out through the setContentView() hook and
 * sets the layout's toolbar up as the action bar when the screen wants one. Once the screen is
 * created, the toolbar's colours are read from the theme and handed to onToolbarSwatchReady; the
 * window's status bar takes the toolbar's colour unless the screen handles the window colour
 * itself. Up leads to the first parent screen the app declares (getParentClassNamesArray), when the
 * screen lets it (isParentReachable); a detail screen's Up closes it. Each start is logged to
 * analytics under the screen's title and type.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether an activity's theme is of a family, by the theme's name ("material"). */
    public static class ThemeChecker {

        /**
         * The theme comes from the activity's manifest entry first and from the application when
         * that gives 0 or the lookup fails. The test is a case-insensitive substring match on the
         * resource entry name. With family "material", an entry named "AppMaterialTheme" returns
         * true and "AppTheme" returns false. When neither the activity nor the application has a
         * theme, the result is false without any resource lookup.
         */
        public boolean isReachable(Activity activity, String family) {
            int theme = 0;
            try {
                ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
                theme = info.getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                // An activity the manifest does not declare has the application's theme.
            }
            if (theme == 0) theme = activity.getApplicationInfo().theme;
            return (theme != 0) && activity.getResources().getResourceEntryName(theme).toLowerCase().contains(family.toLowerCase());
        }
    }

    /**
     * This is null when the layout has no view with id toolbar. It is still assigned when the
     * toolbar is hidden.
     */
    protected Toolbar toolbar;
    /**
     * This is resolved only in onCreate and only when isParentReachable is true. Null means Up has
     * no parent screen to start.
     */
    private Intent upIntent;

    /** Lays the screen out; onCreate calls it first. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** Whether the screen colours the window itself; otherwise its status bar takes the toolbar's colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /** A detail screen's Up closes it. */
    protected abstract boolean isDetailActivity();

    /** The class names of the screens Up may lead to, the first the app declares being taken. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * The toolbar's colours, once known: its background and the colour of what stands on it, -1
     * for one the theme does not give.
     */
    protected abstract void onToolbarSwatchReady(int background, int foreground);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // The lookup happens after setContentView(), so the toolbar must be in the layout the hook
        // sets.
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            // When the toolbar is disabled it is hidden rather than removed, and
            // getSupportActionBar then returns only what the theme itself provides, possibly null.
            if (isToolbarEnabled()) setSupportActionBar(toolbar);
            else toolbar.setVisibility(View.GONE);
        }
        if (isParentReachable()) upIntent = findParent();
        ActionBar actionBar = getSupportActionBar();
        // The Up arrow is shown only when there is an action bar and pressing Up can do something:
        // open a resolved parent or close a detail screen.
        if ((actionBar != null) && ((upIntent != null) || isDetailActivity())) actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The names are tried in array order, and the first one the package manager resolves to an
     * activity is taken. Names that resolve to nothing are skipped, and an empty array or no match
     * gives null. FLAG_ACTIVITY_CLEAR_TOP makes a running instance of the parent come forward with
     * the screens above it finished, instead of a second copy being stacked.
     */
    private Intent findParent() {
        for (String name : getParentClassNamesArray()) {
            Intent intent = new Intent().setClassName(this, name);
            if (intent.resolveActivity(getPackageManager()) != null) return intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        return null;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A colorPrimary of 0 is treated as missing and turned into -1, the marker
        // onToolbarSwatchReady expects for "no colour".
        int background = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
        if (background == 0) background = -1;
        int foreground = -1;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        // The foreground is read from the theme the toolbar_theme attribute points at. Without
        // that attribute it stays -1.
        if (toolbarTheme != 0) foreground = ThemeUtils.getColorFromTheme(ThemeUtils.getTheme(this, toolbarTheme));
        // The status bar keeps its theme colour when the background is missing or when the
        // subclass colours the window itself.
        if (!getHandleCustomWindowColor() && (background != -1)) getWindow().setStatusBarColor(background);
        onToolbarSwatchReady(background, foreground);
    }

    /** Sets the screen's title, which its toolbar shows. */
    protected void setToolbarTitle(int resId) {
        // Both the activity title and the action bar title are set, because the action bar may be
        // absent and the activity title is still used elsewhere.
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setTitle(resId);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every start, including returns from other screens. The screen type is the
        // event name and the title is its only parameter.
        com.flurry.android.FlurryAgent.logEvent(getActivityTypeForAnalytics(), Collections.singletonMap("title", getActivityTitleForAnalytics()));
    }

    /**
     * A screen inflates its own items and hands the menu on here, which adds the items of every
     * screen: the preferences, on the toolbar when preferencesAsAction is set, else in the overflow.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean preferencesAsAction) {
        // The shared items are inflated into the menu the caller has already filled, so one menu
        // carries both sets.
        inflater.inflate(R.menu.andromo_options_menu, menu);
        // The result of findItem is used without a check, so andromo_options_menu must contain the
        // preferences item.
        if (preferencesAsAction) menu.findItem(R.id.preferences).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Preferences is handled here for every screen and consumed, so subclasses only need to
        // pass unknown items on.
        if (id == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        // Home is handled only in the same cases in which onCreate enabled the Up arrow. Any other
        // home press goes to the framework.
        if ((id == android.R.id.home) && ((upIntent != null) || isDetailActivity())) {
            if (upIntent != null) startActivity(upIntent);
            // The parent is started before finish, so a detail screen with no parent simply closes
            // back to whatever is below it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
