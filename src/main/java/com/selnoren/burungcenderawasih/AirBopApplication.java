package com.selnoren.burungcenderawasih;

import android.app.Application;

/**
 * Base of AndromoApplication. Push messaging is not built into this app, so it is a plain
 * Application.
 */
public class AirBopApplication extends Application {
}
