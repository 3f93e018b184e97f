package com.lanvino.common.modules;

import android.app.Activity;
import android.app.Service;
import android.support.annotation.NonNull;

/**
 * Lets the common code reach the app module's service and activities without depending on the
 * app module.
 */
public abstract class ModuleClassFinder {

	/** The app module's finder. */
	public static ModuleClassFinder instance = new AppModuleClassFinder();

	public static ModuleClassFinder getInstance() {
		return instance;
	}

	@NonNull
	public abstract Class<? extends Service> getServiceClass();

	@NonNull
	public abstract Class<? extends Activity> getMainActivityClass();

	@NonNull
	public abstract Class<? extends Activity> getCallActivityClass();

	/** Finds the app module's classes by name, as the app module registers them in its manifest. */
	static final class AppModuleClassFinder extends ModuleClassFinder {
		static final String SERVICE = "com.lanvino.voip.service.BriaVoipService";
		static final String MAIN_ACTIVITY = "com.lanvino.voip.ui.main.MainActivity";
		static final String CALL_ACTIVITY = "com.lanvino.voip.ui.call.CallActivity";

		@NonNull
		@Override
		public Class<? extends Service> getServiceClass() {
			return find(SERVICE, Service.class);
		}

		@NonNull
		@Override
		public Class<? extends Activity> getMainActivityClass() {
			return find(MAIN_ACTIVITY, Activity.class);
		}

		@NonNull
		@Override
		public Class<? extends Activity> getCallActivityClass() {
			return find(CALL_ACTIVITY, Activity.class);
		}

		private static <T> Class<? extends T> find(String name, Class<T> type) {
			try {
				return Class.forName(name).asSubclass(type);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("App module class missing: " + name, e);
			}
		}
	}
}
