/*
 * Groups the application's start-up work behind one static initialize call and holds no state.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

/**
 * Start-up work that the application runs once from onCreate.
 */
final class Bootstrap {

    static void initialize() {
    }
}
