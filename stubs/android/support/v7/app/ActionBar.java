package android.support.v7.app;

/**
 * Stand-in for the support library's ActionBar, under the shrunk member names its callers use;
 * each call is handed to the framework ActionBar.
 */
public class ActionBar {
    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** Shows the bar. */
    public void a() {
        actionBar.show();
    }

    /** Whether the bar shows. */
    public boolean b() {
        return actionBar.isShowing();
    }

    /** Shows or hides the home icon. */
    public void c(boolean showHome) {
        actionBar.setDisplayShowHomeEnabled(showHome);
    }

    /** Shows or hides the Up arrow, which is reported as android.R.id.home. */
    public void a(boolean homeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    /** Lets the home button be pressed. */
    public void b(boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }

    /** Sets the title from a string resource. */
    public void a(int resId) {
        actionBar.setTitle(resId);
    }
}
