package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's MenuItemCompat (shrunk to {@code g}): expanding and collapsing
 * a menu item's action view, done by the framework's MenuItem.
 */
public final class g {

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
