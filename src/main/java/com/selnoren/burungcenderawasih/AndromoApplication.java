/*
 * Installs multidex when the base context attaches. In onCreate it stores the resources and
 * application context in package-wide statics, then touches the Injector, AppInitializer and
 * Options singletons so they exist from startup.
 */
package com.selnoren.burungcenderawasih;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

@SuppressWarnings("unused")
public class AndromoApplication extends AirBopApplication {
	@SuppressWarnings("ResultOfMethodCallIgnored")
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);

		// Enable multidex
		MultiDex.install(this);
	}

	@SuppressWarnings("ResultOfMethodCallIgnored")
	@Override
	public void onCreate() {
		super.onCreate();
		
		bus = a.a;

		resources = getResources();

		// Get app context
		appContext = getApplicationContext();

		// Touch the singletons so they are created at startup
		Injector injector = Injector.Holder.INSTANCE;
		AppInitializer.initialize();
		Options options = Options.Holder.INSTANCE;
	}

	private a bus;

	// Static references
	static Context appContext;
	static Resources resources;
}
