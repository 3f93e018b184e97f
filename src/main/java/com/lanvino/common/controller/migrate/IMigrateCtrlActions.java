package com.lanvino.common.controller.migrate;

import android.support.annotation.NonNull;

/** Actions of the migration controller: import from another installed app of the family. */
public interface IMigrateCtrlActions {

	/** The apps data can be imported from, with the package their export service runs in. */
	enum EMigrateApp {
		Bria("Bria", "com.lanvino.bria"),
		BriaTablet("Bria Tablet", "com.lanvino.bria.tablet"),
		BriaStretto("Bria Stretto", "com.lanvino.stretto"),
		BriaStrettoTablet("Bria Stretto Tablet", "com.lanvino.stretto.tablet");

		private final String mTitle;
		private final String mPackageName;

		EMigrateApp(String title, String packageName) {
			mTitle = title;
			mPackageName = packageName;
		}

		public String getTitle() {
			return mTitle;
		}

		public String getPackageName() {
			return mPackageName;
		}
	}

	/** True while the user has neither imported nor declined and an app to import from is installed. */
	boolean isImportEligible();

	/** Requests the given blocks (all when none are given) from the app; progress reaches the observers. */
	void migrateImport(@NonNull EMigrateApp app, MigrateImport.EImportBlock... blocks);
}
