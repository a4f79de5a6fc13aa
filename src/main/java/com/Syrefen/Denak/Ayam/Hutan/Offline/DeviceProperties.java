package com.Syrefen.Denak.Ayam.Hutan.Offline;

/**
 * Properties of the device the app runs on, created once on first use.
 */
public final class DeviceProperties {

    static class DevicePropertiesHolder {
        static final DeviceProperties instance = new DeviceProperties();
    }
}
