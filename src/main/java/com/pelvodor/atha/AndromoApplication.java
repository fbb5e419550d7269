package com.pelvodor.atha;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.leakcanary.RefWatcher;

/**
 * Application class. Keeps static references to the resources and the application context.
 */
public class AndromoApplication extends AirBopApplication {
	/**
	 * The disabled leak watcher; nothing else in this class reads it.
	 */
	private RefWatcher refWatcher;
	private static Context appContext;
	private static Resources resources;

	@Override
	protected void attachBaseContext(Context base) {
		// MultiDex must be installed here, before onCreate, so classes in secondary dex files can
		// be loaded.
		super.attachBaseContext(base);

		// Enable multi-dex support.
		android.support.multidex.MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		refWatcher = RefWatcher.DISABLED;

		// Save reference to resources.
		resources = this.getResources();

		// Save a reference to the application context.
		appContext = this.getApplicationContext();

		// Create the singletons up front.
		ServicesManager services = ServicesManager.Holder.INSTANCE;

		// Initialize Helpers.
		AdHelper.getInstance();

		CastManager cast = CastManager.Holder.INSTANCE;
	}
}
