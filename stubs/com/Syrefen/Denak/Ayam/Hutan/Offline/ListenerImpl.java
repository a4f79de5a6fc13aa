package com.Syrefen.Denak.Ayam.Hutan.Offline;

/**
 * Stand-in for the project's Flurry analytics listener. Analytics are not rebuilt.
 */
public class ListenerImpl implements com.flurry.android.FlurryAgentListener {
}
