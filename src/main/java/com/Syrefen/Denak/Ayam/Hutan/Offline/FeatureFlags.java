package com.Syrefen.Denak.Ayam.Hutan.Offline;

/**
 * The app's feature flags, created once on first use.
 */
public final class FeatureFlags {

    static class FeatureFlagsHolder {
        static final FeatureFlags instance = new FeatureFlags();
    }
}
