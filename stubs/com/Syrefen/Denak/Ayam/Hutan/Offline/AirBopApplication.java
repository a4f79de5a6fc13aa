package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.app.Application;

/**
 * Stand-in for the AirBop push-service SDK's base application class. Push messaging is not
 * rebuilt: this is a plain Application.
 */
public class AirBopApplication extends Application {
}
