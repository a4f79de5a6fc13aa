package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Stand-in for the support library's PreferenceFragmentCompat, under the shrunk member names its
 * subclasses use: the framework PreferenceFragment shows the screen set in {@code a_4.c} and does
 * the clicks, dialogs and storing.
 */
public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment {
    /** The preference manager. */
    protected PreferenceManager a_4;
    /** The context the preferences are inflated with. */
    protected Context d_3;
    /** Whether a screen was set. */
    protected boolean b;
    /** Whether the list is ready for binding. */
    protected boolean c_3;
    /** Message 1 binds the screen set in {@code a_4.c}. */
    protected final Handler e = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                bind();
            }
        }
    };

    /** Creates the preferences: subclasses set the screen here. */
    public abstract void a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        d_3 = getActivity();
        a_4 = new PreferenceManager(getPreferenceManager());
        a();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // A screen set before the list existed is handed over now; the framework binds it below.
        if (b) {
            bind();
        }
        super.onActivityCreated(savedInstanceState);
        c_3 = true;
    }

    private void bind() {
        setPreferenceScreen((android.preference.PreferenceScreen) a_4.c.preference);
    }

    /** The screen that was set, or null. */
    public PreferenceScreen b() {
        return a_4.c;
    }

    /** The preference under this key, or null. */
    public Preference a(String key) {
        return a_4.c == null ? null : a_4.c.b(key);
    }
}
