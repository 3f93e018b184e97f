package com.lanvino.common.controller.migrate;

import com.lanvino.common.controller.IRealCtrlObserver;

/** Observer of the migration controller: the import's progress, ending in a final state. */
public interface IMigrateCtrlObserver extends IRealCtrlObserver {
	void onImportStateChanged(MigrateImport.EMigrateImportState state);
}
