/*
 * Walks the user through importing data from another app as a series of dialogs, driven by
 * ImportScreenPresenter. Each show method first writes its state to the presenter, which outlives
 * the dialogs. onResume uses that state to rebuild the dialog that was showing, and onStop
 * dismisses the dialogs. User choices go to the presenter through importFrom and skipImport.
 * Presenter events move the screen on: a start shows the progress dialog, success shows the final
 * prompt, and a timeout returns to the first prompt. PROCEED or acknowledging the final prompt
 * leaves the screen, going to the next wizard page when the wizard activity hosts it and to the
 * main activity otherwise.
 */
package com.lanvino.voip.ui.shared.migration;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvino.common.controller.migrate.IMigrateCtrlActions;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.activities.Orion;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uireusable.dialogs.MigrationDialog;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EPhoneActivityList;
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList;

@Layout(R.layout.import_screen)
public class ImportScreen extends AbstractScreen<ImportScreenPresenter> {
    private static final String TAG = "ImportScreen";

    // -- Views

    @Inject(R.id.fragment_progress_login_progress_bar)
    private ProgressBar mProgressBar;

    @Inject(id = R.id.fragmet_login_in_tv_waitServerResp , fore = ESetting.ColorAboutText)
    private TextView mWaitingMessage;

    @Inject(id = R.id.fragment_login_logo, fore = ESetting.ColorAboutText, tag = 0)
    private ImageView mLogo;

    // -- Dialog variables
    private MigrationDialog mMigrateDialog;
    /**
     * Kept so that a repeated IMPORT_STARTED, or a resume during progress, doesn't stack a second
     * progress dialog.
     */
    private ProgressDialog mImportProgressDialog;

    //----------------------------------------------------------------------------------------------
    // Lifecycle
    //----------------------------------------------------------------------------------------------

    @MainThread
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ProgressBar
        mWaitingMessage.setVisibility(View.GONE);
        // Both views stay hidden; this screen never shows them again and presents the flow only
        // through dialogs.
        mProgressBar.setVisibility(View.GONE);
    }

    @MainThread
    public void onStart(@Nullable Bundle savedInstanceState) {
        super.onStart(savedInstanceState);
        // Subscribing here and unsubscribing in onStop limits presenter events to the time the
        // screen is started.
        getPresenter().subscribe(this);
    }

    @MainThread
    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, String.format("onStart() received. Showing dialog according to current state. [%s]",
                getPresenter().getNameOfState(getPresenter().getCurrentState())));

        // The dialog is chosen from the presenter's state, not from any dialog object held here,
        // because onStop dismissed those.
        if(isVisible()) {
            showNeededDialog();
        }
    }

    @MainThread
    public void onStop(boolean finishing) {
        // The presenter keeps the state, so onResume rebuilds the dialog that was showing.
        dismissDialog();
        super.onStop(finishing);
        // The dialogs are dismissed before unsubscribing. The presenter's state is not changed, so
        // the next onResume can rebuild the dialog.
        getPresenter().unsubscribe();
    }

    //----------------------------------------------------------------------------------------------
    // Methods
    //----------------------------------------------------------------------------------------------

    @NonNull
    @Override
    public Class<? extends ImportScreenPresenter> getPresenterClass() {
        return ImportScreenPresenter.class;
    }

    @Override
    public void onPresenterEvent(@NonNull IPresenterEvent event) {

        // The cast relies on the presenter firing only ImportPresenterEvents.
        // IMPORT_REQUEST_DENIED has no case, so a denied request leaves the current dialog
        // unchanged.
        ImportScreenPresenter.ImportPresenterEvents eventType = (ImportScreenPresenter.ImportPresenterEvents) event.getType();
        switch (eventType) {

            case IMPORT_SUCCESSFUL:
                showImportSuccessDialog();
                break;

            case IMPORT_TIMED_OUT:
                // A timeout closes the progress dialog and any migration dialog, then reopens the
                // first prompt. That also resets the presenter's state to STATE_FIRST_PROMPT, so
                // the user can choose again.
                toastLong("ERROR: Import timed out.");
                dismissDialog();
                showImportDialog();
                break;

            case PROCEED:
                onMigrationFinished();
                break;

            case IMPORT_STARTED:
                showImportProgressDialog();
                break;
        }
    }

    private void onMigrationFinished() {

        Log.i(TAG, "Migration of data completed. Moving on.");

        // Inside the wizard the flow continues to the next wizard page. Anywhere else the login
        // back stack is cleared and the main activity is shown, with AVOID_WIZARD set in its
        // bundle.
        if (getActivity().getDescriptor() == EPhoneActivityList.WIZARD) {
            getCoordinator().flow().goTo(EWizardScreenList.PAGE_NEXT);
        } else {

            UiStorage.get().clear("login_backstack");

            Bundle bundle = new Bundle();
            bundle.putBoolean("AVOID_WIZARD", true);
            Orion.get().showActivity(EPhoneActivityList.MAIN, bundle, true);
        }
    }

    private void showNeededDialog() {

        // STATE_PERMISSION_PROMPT and STATE_FINAL_PROMPT_ACKNOWLEDGED fall through to default. No
        // dialog is rebuilt while the permission request is pending or after the final prompt was
        // acknowledged.
        switch (getPresenter().getCurrentState()) {

            case ImportScreenPresenter.STATE_FIRST_PROMPT:
                showImportDialog();
                break;

            case ImportScreenPresenter.STATE_NAG_PROMPT:
                showNagDialog();
                break;

            case ImportScreenPresenter.STATE_PROGRESS:
                showImportProgressDialog();
                break;

            case ImportScreenPresenter.STATE_FINAL_PROMPT:
                showImportSuccessDialog();
                break;

            default:
                // We don't need to re-show anything.
        }
    }


    private void showImportDialog() {
        Log.d(TAG, "showImportDialog()");

        // The state is recorded before the dialog is built so a stop and resume at this point
        // rebuilds this same prompt.
        getPresenter().setCurrentState(ImportScreenPresenter.STATE_FIRST_PROMPT);

        MigrationDialog.Builder builder = MigrationDialog.createBuilder(getActivity());
        builder.setAccentColor(getPresenter().getAccentColor())
                .setTitle(R.string.tImportDialogTitle)
                .setMessage(getPresenter().getImportPromptMessageId())
                .setButtonsGravity(Gravity.END)
                .setCancelButtonText(getString(R.string.tImportDialogCancelButtonText));

        builder.setListener(new MigrationDialog.OnClickListener()
        {
            @Override
            public void onPerformImport(IMigrateCtrlActions.EMigrateApp app)
            {
                // Choosing an app hands it to the presenter. The presenter may ask for storage
                // permissions before IMPORT_STARTED brings up the progress dialog.
                getPresenter().importFrom(app);
            }

            @Override
            public void onCanceled() {
                // Cancelling the first prompt doesn't skip the import; it opens the confirmation
                // prompt, and only cancelling that one skips.
                showNagDialog();
            }
        });

        // mMigrateDialog holds only the most recently built dialog, so dismissImportDialog closes
        // just that one.
        mMigrateDialog = builder.build();
        mMigrateDialog.show();
    }

    private void showNagDialog() {
        Log.d(TAG, "showNagDialog()");
        getPresenter().setCurrentState(ImportScreenPresenter.STATE_NAG_PROMPT);

        MigrationDialog.Builder builder = MigrationDialog.createBuilder(getActivity());
        builder.setAccentColor(getPresenter().getAccentColor())
                .setTitle(R.string.tImportAreYouSureTitle)
                .setMessage(R.string.tImportAreYouSureMessage)
                .setButtonsGravity(Gravity.END)
                .setCancelButtonText(getString(R.string.tImportAreYouSureCancelButtonText));

        builder.setListener(new MigrationDialog.OnClickListener() {
            @Override
            public void onPerformImport(IMigrateCtrlActions.EMigrateApp app) {
                getPresenter().importFrom(app);
            }

            @Override
            public void onCanceled() {
                // Skipping records the decision in the presenter, which answers with PROCEED and
                // leads to onMigrationFinished.
                getPresenter().skipImport();
            }
        });

        mMigrateDialog = builder.build();
        mMigrateDialog.show();
    }

    private void showImportProgressDialog() {
        Log.d(TAG, "Showing import progress dialog");

        getPresenter().setCurrentState(ImportScreenPresenter.STATE_PROGRESS);

        // A progress dialog that is already showing is reused, so this method can be called
        // repeatedly without duplicates.
        if(mImportProgressDialog == null || !mImportProgressDialog.isShowing()) {

            mImportProgressDialog = new ProgressDialog(getActivity());
            mImportProgressDialog.setCancelable(false);
            mImportProgressDialog.setCanceledOnTouchOutside(false);
            mImportProgressDialog.setMessage(getString(R.string.tImportProgressDialogMessage));
            mImportProgressDialog.setIndeterminate(true);
            mImportProgressDialog.show();
        }
    }

    private void showImportSuccessDialog() {
        Log.d(TAG, "showImportSuccessPrompt()");

        getPresenter().setCurrentState(ImportScreenPresenter.STATE_FINAL_PROMPT);
        // The progress dialog is closed before the final prompt appears, so the two never show
        // together.
        dismissImportProgressDialog();

        MigrationDialog.Builder builder = MigrationDialog.createBuilder(getActivity());
        builder.setAccentColor(getPresenter().getAccentColor())
                .setTitle(R.string.tImportDuplicateAccountsPromptTitle)
                .setMessage(R.string.tImportDuplicateAccountsPromptMessage)
                .setButtonsGravity(Gravity.END)
                .setCancelButtonText(getString(R.string.tOk))
                .hideOptionButtons();

        builder.setListener(new MigrationDialog.OnClickListener() {
            @Override
            public void onPerformImport(IMigrateCtrlActions.EMigrateApp app) {
                // Option buttons are hidden in this dialog.
            }

            @Override
            public void onCanceled() {
                // Marking it acknowledged keeps showNeededDialog from bringing the prompt back if
                // the screen resumes before the navigation completes.
                getPresenter().setCurrentState(ImportScreenPresenter.STATE_FINAL_PROMPT_ACKNOWLEDGED);
                onMigrationFinished();
            }
        });

        mMigrateDialog = builder.build();
        mMigrateDialog.show();
    }

    private void dismissImportDialog() {

        if(mMigrateDialog != null) {
            Log.d(TAG, "Dismissing current import dialog");
            mMigrateDialog.dismiss();
        }
    }

    private void dismissImportProgressDialog() {
        Log.d(TAG, "dismissImportProgressDialog()");
        if(mImportProgressDialog != null && mImportProgressDialog.isShowing()) {
            Log.d(TAG, "Dismissing import progress dialog");
            mImportProgressDialog.dismiss();
        } else {
            Log.d(TAG, "Not dismissing import progress dialog");
        }
    }

    /**
     * Used on stop and on timeout. Both dismiss methods check for null first, so this works before
     * any dialog has been created.
     */
    public void dismissDialog() {
        dismissImportDialog();
        dismissImportProgressDialog();
    }

    @Override
    public String getTitle() {
        return "Fix me";
    }

}
