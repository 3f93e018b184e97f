/*
 * Keeps the import flow's UI state and talks to the migration controller for ImportScreen.
 * importFrom stores the chosen app and checks storage permissions: if they are granted it imports
 * at once; otherwise it requests them, and performImport runs from the permission result or when
 * the explanation dialog is cancelled. performImport records the decision, fires IMPORT_STARTED
 * and starts a full or limited migration. The controller's final states come back through
 * onImportStateChanged and are turned into presenter events. The presenter observes the migration
 * controller from onCreate to onDestroy, and skipImport records the opposite decision and fires
 * PROCEED.
 */
package com.lanvino.voip.ui.shared.migration;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.annotation.IntDef;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.migrate.EImportDecision;
import com.lanvino.common.controller.migrate.IMigrateCtrlActions;
import com.lanvino.common.controller.migrate.IMigrateCtrlObserver;
import com.lanvino.common.controller.migrate.MigrateImport;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EBriaXUserType;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

public class ImportScreenPresenter extends AbstractPresenter implements IMigrateCtrlObserver {

    private static final String TAG = "ImportScreenPresenter";

    /**
     * Written by the screen's show methods and by this class. It lives in the presenter so it
     * survives the screen's onStop and lets onResume rebuild the right dialog.
     */
    private int mCurrentState = STATE_FIRST_PROMPT;

    public static final int STATE_FIRST_PROMPT = 0;
    public static final int STATE_NAG_PROMPT = 1;
    public static final int STATE_PERMISSION_PROMPT = 2;
    public static final int STATE_PROGRESS = 3;
    public static final int STATE_FINAL_PROMPT = 4;
    public static final int STATE_FINAL_PROMPT_ACKNOWLEDGED = 5;

    private IMigrateCtrlActions.EMigrateApp mImportApp;
    /**
     * -1 marks a color that hasn't been decoded yet. A brand color that decodes to -1 (opaque
     * white, 0xFFFFFFFF) is decoded again on every call.
     */
    private int mAccentColor = -1;

    /**
     * Source-retention IntDef: it only lets lint check that callers pass one of the six STATE_
     * constants.
     */
    @IntDef({STATE_FIRST_PROMPT, STATE_NAG_PROMPT, STATE_PERMISSION_PROMPT, STATE_PROGRESS,
            STATE_FINAL_PROMPT, STATE_FINAL_PROMPT_ACKNOWLEDGED})
    @Retention(RetentionPolicy.SOURCE)
    @interface MigrationUiState {}

    private static final String[] STORAGE_PERMISSIONS = new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @MainThread
    public void onCreate() {
        super.onCreate();

        debug("onCreate() received. Attaching to the Migration Controller.");
        Observables.get().migrate.attachObserver(this);
    }

    @MainThread
    @Override
    public void onDestroy() {

        debug(String.format("onDestroy() received. [Instance state: %s]",
                getNameOfState(mCurrentState)));

        Observables.get().migrate.detachObserver(this);
        super.onDestroy();
    }

    public int getImportPromptMessageId() {

        // Only the Solo user type gets the Solo message; every other user type, or no type, gets
        // the managed message.
        boolean importViaProfileService = Controllers.get().settings
                .getEnum(ESetting.BriaXUserType, EBriaXUserType.class) == EBriaXUserType.Solo;

        return importViaProfileService ?
                R.string.tImportDialogMessageForSolo :
                R.string.tImportDialogMessageForManaged;
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    public void setCurrentState(@MigrationUiState int currentState) {
        mCurrentState = currentState;
        debug("Current state set to " + getNameOfState(mCurrentState));
    }

    private void performImport() {
        debug("performImport()");
        // The decision is stored as IMPORTED before the app is checked, so it is recorded even if
        // the null branch below is taken.
        Controllers.get().settings.set(ESetting.ImportDecision, EImportDecision.IMPORTED);
        Log.d(TAG, "Import decision: Set the user decision to \"imported\"");

        if (mImportApp != null) {
            Log.i(TAG, "Migrating from: " + mImportApp.getTitle());
            setCurrentState(STATE_PROGRESS);
            firePresenterEvent(ImportPresenterEvents.IMPORT_STARTED);

            EBriaXUserType userType = Controllers.get().settings
                    .getEnum(ESetting.BriaXUserType, EBriaXUserType.class);

            // Stretto apps and Managed users get a limited import of only the call log, contacts
            // and IM blocks. Every other case runs a full migration.
            if (strettoOrManaged(mImportApp, userType)) {
                Log.i(TAG, "Starting limited import.");
                Controllers.get().migrate.migrateImport(mImportApp,
                        MigrateImport.EImportBlock.CallLog,
                        MigrateImport.EImportBlock.Contacts,
                        MigrateImport.EImportBlock.Im
                );
            } else {
                Log.i(TAG, "Starting full import");
                Controllers.get().migrate.migrateImport(mImportApp);
            }

        } else {
            Log.e(TAG, "No app to import from chosen! Bad state!");
        }
    }

    private boolean strettoOrManaged(IMigrateCtrlActions.EMigrateApp mImportApp, EBriaXUserType userType) {
        return mImportApp == IMigrateCtrlActions.EMigrateApp.BriaStretto ||
                mImportApp == IMigrateCtrlActions.EMigrateApp.BriaStrettoTablet ||
                userType == EBriaXUserType.Managed;
    }

    private void checkPermissionsAndImport() {
        debug("checkPermissionsAndImport()");

        // An empty list from checkMultiplePermissions is taken to mean both storage permissions
        // are already granted.
        boolean permissionsGranted = PermissionHandler
                .checkMultiplePermissions(getContext(), STORAGE_PERMISSIONS).isEmpty();

        if(permissionsGranted) {
            performImport();

        } else {
            // Set directly, without the debug log that setCurrentState writes.
            mCurrentState = STATE_PERMISSION_PROMPT;

            String explanationText = getContext().getString(
                    R.string.tImportStoragePermissionExplanation);

            // Request code 123 must match the check in onRequestPermissionsResult, or the import
            // never starts after the user answers.
            requestMultiplePermissions(STORAGE_PERMISSIONS,
                    123,
                    explanationText);
        }
    }


    @Override
    public void onImportStateChanged(MigrateImport.EMigrateImportState state) {
        debug("onImportStateChanged(). New state: " + state.name());
        // Non-final states are ignored. Final states other than the three below fire no event, so
        // the screen stays on the progress dialog.
        if(state.isFinalState())
        {
            switch (state) {

                case RequestTimeout:

                    firePresenterEvent(ImportPresenterEvents.IMPORT_TIMED_OUT);
                    Log.e(TAG, "Import request timed out.");
                    break;

                case ImportSuccess:
                    Log.d(TAG, "Import successfully accomplished.");
                    firePresenterEvent(ImportPresenterEvents.IMPORT_SUCCESSFUL);
                    break;

                case RequestDenied:
                    Log.e(TAG, "Import request denied.");
                    firePresenterEvent(ImportPresenterEvents.IMPORT_REQUEST_DENIED);
                    break;
            }
        }
    }

    public void importFrom(IMigrateCtrlActions.EMigrateApp app) {
        this.mImportApp = app;
        checkPermissionsAndImport();
    }

    public void skipImport() {
        Controllers.get().settings.set(ESetting.ImportDecision, EImportDecision.NOT_IMPORTED);
        Log.d(TAG, "Import decision: Set the user decision to \"not imported\"");
        Controllers.get().settings.set(ESetting.ImportCompleted, true);
        firePresenterEvent(ImportPresenterEvents.PROCEED);
    }

    @Override
    public void explanationDialogCancelled(int targetReqCode) {
        super.explanationDialogCancelled(targetReqCode);
        // Cancelling the explanation still starts the import, only without the storage
        // permissions.
        performImport();

    }

    @Override
    @MainThread
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        debug("onRequestPermissionsResult() called with: " +
                "requestCode = [" + requestCode + "], " +
                "permissions = [" + Arrays.toString(permissions) + "], " +
                "grantResults = [" + Arrays.toString(grantResults) + "]");

        // The import starts whether or not the permissions were granted; the result only decides
        // which message is logged. For example, grantResults [GRANTED, DENIED] logs "not granted"
        // and still imports. A different request code, or a result array that doesn't have exactly
        // two entries, starts nothing.
        if(requestCode == 123
                && grantResults.length == 2) {

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                Log.d(TAG, "Permissions granted for the migration of call recordings. " +
                        "Call recordings will be migrated.");
            } else {
                Log.d(TAG, "Permissions not granted for the migration of call recordings. " +
                        "Call recordings will not be migrated.");
            }

            // Permissions are handled, import can begin
            performImport();
        }

        // The superclass sees every result, including those for other request codes.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public int getAccentColor() {

        if (mAccentColor == -1) {
            mAccentColor = Coloring.get().decodeColor(Controllers.get().settings
                    .getStr(ESetting.ColorBrandDefault));
        }

        return mAccentColor;
    }

    /**
     * Gives readable names for the log messages; a value outside the six constants gives
     * "Unknown".
     */
    public String getNameOfState(@MigrationUiState int state) {
        switch (state) {
            case STATE_FIRST_PROMPT: return "Initial prompt";
            case STATE_NAG_PROMPT: return "Nag prompt";
            case STATE_PERMISSION_PROMPT: return "Permission prompt";
            case STATE_PROGRESS: return "Progress";
            case STATE_FINAL_PROMPT: return "Final prompt";
            case STATE_FINAL_PROMPT_ACKNOWLEDGED: return "Final prompt acknowledged";
            default: return "Unknown";
        }
    }

    //----------------------------------------------------------------------------------------------
    // Events
    //----------------------------------------------------------------------------------------------
    public enum ImportPresenterEvents implements IPresenterEventTypeEnum {
        IMPORT_SUCCESSFUL,
        IMPORT_TIMED_OUT,
        IMPORT_REQUEST_DENIED,
        PROCEED,
        IMPORT_STARTED;

        @Override
        public IPresenterEventTypeEnum getType() {
            return this;
        }

    }
}
