package com.flurry.android;

/**
 * Stand-in for what the Flurry analytics agent's listener receives; the stand-in agent sends it
 * nothing.
 */
public interface FlurryAgentListener {
}
