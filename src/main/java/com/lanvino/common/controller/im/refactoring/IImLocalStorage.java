package com.lanvino.common.controller.im.refactoring;

import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData;
import com.lanvino.common.controller.im.refactoring.migrate.ImDbStorioMigrationHelper;

import java.util.List;

/** The local IM store: observers of its writes, unfinished transfers and migration export/import. */
public interface IImLocalStorage {
    void attachObserver(IImLocalStorageObserver observer);

    void detachObserver(IImLocalStorageObserver observer);

    List<InstantMessageData> getUnfinishedFileTransfers();

    ImDbStorioMigrationHelper.ImDbStorioParcel migrationRead();

    boolean migrationWrite(ImDbStorioMigrationHelper.ImDbStorioParcel parcel);
}
