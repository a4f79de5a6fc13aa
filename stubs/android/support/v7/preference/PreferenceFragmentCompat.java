package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Stand-in for the support library's PreferenceFragmentCompat: the framework PreferenceFragment
 * shows the screen set in {@code mPreferenceManager.mPreferenceScreen} and does the clicks, dialogs
 * and storing.
 */
public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment {
    protected PreferenceManager mPreferenceManager;
    /** The context the preferences are inflated with. */
    protected Context mStyledContext;
    /** Whether a screen was set. */
    protected boolean mHavePrefs;
    /** Whether the list is ready for binding. */
    protected boolean mInitDone;
    /** Message 1 binds the screen set in {@code mPreferenceManager.mPreferenceScreen}. */
    protected final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                bind();
            }
        }
    };

    /** Creates the preferences: subclasses set the screen here. */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The plain activity, not the preferenceTheme context the support library wraps it in.
        mStyledContext = getActivity();
        mPreferenceManager = new PreferenceManager(getPreferenceManager());
        // rootKey is always null in this stub; the support library passes the root key from the
        // fragment's arguments when one is set.
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // A screen set before the list existed is handed over now; the framework binds it below.
        if (mHavePrefs) {
            bind();
        }
        super.onActivityCreated(savedInstanceState);
        mInitDone = true;
    }

    private void bind() {
        setPreferenceScreen((android.preference.PreferenceScreen) mPreferenceManager.mPreferenceScreen.preference);
    }

    /**
     * The screen that was set, or null. The support library names it getPreferenceScreen, which the
     * framework fragment this stand-in extends already holds.
     */
    public PreferenceScreen getSupportPreferenceScreen() {
        return mPreferenceManager.mPreferenceScreen;
    }

    /** The preference under this key, or null. */
    public Preference findPreference(String key) {
        final PreferenceScreen screen = getSupportPreferenceScreen();
        return screen == null ? null : screen.findPreference(key);
    }
}
