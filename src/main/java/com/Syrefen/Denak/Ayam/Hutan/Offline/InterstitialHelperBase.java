/*
 * Base for interstitial helpers that run a caller's action once around showing an ad, at the point
 * chosen by each subclass's getActionTiming, and then call AdHelper.refresh. Subclasses supply
 * availability, readiness, loading and the actual tryShow, and report back through onShown and
 * onClosed. Static state shared by every subclass also listens for playback state broadcasts.
 * While awaitingPausedItem is set, it captures the item that was current when playback paused into
 * pausedItem.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

@SuppressWarnings("ClassReferencesSubclass")
public abstract class InterstitialHelperBase {

    /**
     * One receiver for the whole process; null means it is not registered.
     */
    private static AudioServiceReceiver stateReceiver;

    static Context appContext;

    static AudioItem pausedItem;
    @SuppressWarnings("WeakerAccess")
    static boolean awaitingPausedItem;
    static boolean pendingResume;
    /**
     * Action handed to show; it is cleared after it runs, so it fires at most once.
     */
    private Runnable pendingAction;

    boolean enabled = true;

    @SuppressWarnings("WeakerAccess")
    static void registerStateReceiver(final Context context) {
        if (stateReceiver == null) {
            final IntentFilter stateFilter = new IntentFilter("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.STATE_CHANGED");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, stateFilter);
        }
    }

    @SuppressWarnings("WeakerAccess")
    static void unregisterStateReceiver(final Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (final IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            // Cleared even when unregistering threw, so a later registerStateReceiver creates and
            // registers a fresh receiver.
            stateReceiver = null;
        }
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract int getActionTiming();

    protected abstract boolean isAvailable(final Activity activity);

    protected abstract boolean isReady();

    protected abstract void load();

    protected void onHidden() {
        // do nothing by default
    }

    protected final void onShown() {
        if (getActionTiming() == ActionTiming.ON_SHOWN || getActionTiming() == ActionTiming.ON_SHOWN_OR_CLOSED) {
            runPendingAction();
        }
        AdHelper.refresh();
    }

    /**
     * Only ON_SHOWN_OR_CLOSED runs the action on close. If onShown already ran it, pendingAction
     * is null and nothing repeats.
     */
    protected final void onClosed() {
        if (getActionTiming() == ActionTiming.ON_SHOWN_OR_CLOSED) {
            runPendingAction();
        }
        AdHelper.refresh();
    }

    public final boolean show(final Activity activity, final Runnable action) {
        pendingAction = action;
        if (getActionTiming() == ActionTiming.BEFORE_SHOW) {
            runPendingAction();
            AdHelper.refresh();
        }
        final boolean result = tryShow(activity);
        // A failed show still runs the action. With BEFORE_SHOW and tryShow returning false, the
        // action already ran and was cleared, so this second runPendingAction does nothing.
        if (!result || getActionTiming() == ActionTiming.AFTER_SHOW) {
            runPendingAction();
            AdHelper.refresh();
        }
        return result;
    }

    protected abstract boolean tryShow(Activity activity);

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @SuppressWarnings("WeakerAccess")
        public AudioServiceReceiver() {
            // do nothing
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent != null) {
                if ("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                    final String stateName = intent.getStringExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.STATE");
                    // The state extra must be the exact name of a PlaybackState constant, because
                    // valueOf rejects anything else.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Paused:
                            // Takes only the first Paused broadcast after awaitingPausedItem was
                            // set, then clears the flag.
                            if (awaitingPausedItem) {
                                pausedItem = intent.getParcelableExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.CURRENT_ITEM");
                                awaitingPausedItem = false;
                            }
                            break;
                    }
                }
            }
        }

    }

}
