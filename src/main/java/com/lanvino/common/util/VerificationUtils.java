/*
 * Runs startup checks and shows the dialogs they call for: a trial-expiry check against the build
 * date, billing notification dialogs, crash-report handling plus licence and account checks that
 * pick which screen to open, and a prompt to move a native call to VoIP. No state is kept here;
 * each check reads settings, billing, licence, account and phone state through Controllers.get().
 * Billing dialogs are built by createBillingDialog and then titled and filled by
 * showBillingNotification. They are shown both at once by checkBilling and later from the observer
 * it attaches.
 */
package com.lanvino.common.util;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.analytics.generic.GenericAnalyticsController;
import com.lanvino.common.controller.billing.BillingNotification;
import com.lanvino.common.controller.billing.BillingObserverAdapter;
import com.lanvino.common.controller.billing.BillingUtils;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.screens.IScreenEnum;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.UpdateManager;

/**
 * Holds only static helpers, and TAG labels every log line written from them.
 */
public class VerificationUtils {
    private final static String TAG = "VerificationUtils";

    /**
     * Builds a non-cancelable dialog from the billing layout, so back presses and outside touches
     * cannot close it and the close button is its only exit. Title and message text are left for
     * the caller to fill.
     */
    private static Dialog createBillingDialog(@NonNull Context context, @Nullable final BillingNotification billingNotification) {
        final Dialog billingDialog = new Dialog(context);
        billingDialog.setContentView(R.layout.billing_notification_p);
        billingDialog.setCancelable(false);

        // The suppress checkbox is read at click time, so ticking it any time before pressing
        // close suppresses later notifications of this notification's type. With a null
        // notification the box is ignored and the dialog just closes.
        billingDialog.findViewById(R.id.billing_notification_close).setOnClickListener(v -> {
            CheckBox suppressCheckBox = (CheckBox) billingDialog.findViewById(R.id.billing_notification_suppress_checkbox);

            if (billingNotification != null && suppressCheckBox.isChecked()) {
                Controllers.get().billing.suppressNotifications(billingNotification.getNotificationType(), true);
            }

            billingDialog.dismiss();
        });

        return billingDialog;
    }

    /**
     * Takes the pending billing notification, if any, and shows it with a title chosen by
     * severity, a default message chosen by type and the notification's own message. An empty text
     * hides its view so no blank line is left. Returns true only when a dialog was actually shown,
     * and false when nothing was pending or show() threw; checkBilling uses this to tell whether a
     * dialog now covers the screen.
     */
    @CheckResult
    private static boolean showBillingNotification(@NonNull final Context context) {
        final BillingNotification billingNotification = Controllers.get().billing.getPendingNotification();

        if (billingNotification != null) {
            Dialog billingDialog = createBillingDialog(context, billingNotification);
            int title = getBillingDialogTitle(billingNotification);
            billingDialog.setTitle(title);

            TextView defaultMessageWidget = (TextView) billingDialog.findViewById(R.id.billing_notification_default_message);
            String defaultMessage = getBillingDefaultMessage(context, billingNotification);
            if (TextUtils.isEmpty(defaultMessage)) {
                defaultMessageWidget.setVisibility(View.GONE);
            } else {
                defaultMessageWidget.setVisibility(View.VISIBLE);
                defaultMessageWidget.setText(defaultMessage);
            }

            TextView customMessageWidget = (TextView) billingDialog.findViewById(R.id.billing_notification_custom_message);
            String customMessage = billingNotification.getMessage();
            if (TextUtils.isEmpty(customMessage)) {
                customMessageWidget.setVisibility(View.GONE);
            } else {
                customMessageWidget.setVisibility(View.VISIBLE);
                customMessageWidget.setText(customMessage);
            }

            try {
                // showing the dialog may throw; report failure instead of crashing
                billingDialog.show();
                return true;
            } catch (Exception e) {
                Log.e(TAG, "What could possibly fail here?!", e);
                return false;
            }
        }

        return false;
    }

    /**
     * Maps the notification type's severity to a title string resource, with a separate title for
     * each of Info, Warning and Error.
     */
    private static int getBillingDialogTitle(BillingNotification billingNotification) {
        switch (billingNotification.getNotificationType().getSeverity()) {
            case Info:
                return R.string.tBillingInfoTitle;

            case Warning:
                return R.string.tBillingWarningTitle;

            case Error:
                return R.string.tBillingErrorTitle;

            default:
                return -1;
        }
    }

    /**
     * Only the two listed notification types have a built-in default message. Every other type
     * yields an empty string, which showBillingNotification treats as a signal to hide the default
     * message view.
     */
    private static String getBillingDefaultMessage(@NonNull Context context, @NonNull BillingNotification billingNotification) {
        switch (billingNotification.getNotificationType()) {
            case GoogleBillingNotSupported:
                return context.getString(R.string.tGoogleBillingNotificationBillingNotSupportedMessage);

            case GoogleCouldNotRestoreTransactions:
                return context.getString(R.string.tGoogleBillingNotificationCouldNotRestoreTransactionsMessage);

            default:
                return "";
        }
    }

    /**
     * A trial build expires a configured number of days after its build date. When expired, this
     * shows a non-cancelable alert whose only button runs onKillApplication, and returns false.
     * Non-trial licences, brands in the allowed list and unexpired trials return true. Any
     * exception while parsing the build date or the TrialDays setting is logged and the check
     * passes.
     */
    public static boolean checkLicense(@NonNull Context context, @StringRes int dialogTitleResId, @StringRes int dialogMessageResId, @NonNull Runnable onKillApplication) {
        // Brands in this list skip the trial expiry check entirely.
        List<String> allowedBrands = Arrays.asList("USArmy", "Cricket");
        boolean valid = true;
        if (LicenseUtil.getAppBaseLicenseType(context) == EBaseLicenseType.eTrial && !allowedBrands.contains(Utils.Build.getBrandName(context))) {
            try {
                String buildDate = Utils.Build.getBuildDate(context);
                // The build date is read by fixed positions of a yyyy-MM-dd string: characters 0-3
                // hold the year, 5-6 the month and 8-9 the day. A shorter or differently shaped
                // string throws, falls into the catch and leaves the app valid.
                int year = Integer.parseInt(buildDate.substring(0, 4));
                // Calendar months are zero-based, so a month field of 03 becomes 2.
                int month = Integer.parseInt(buildDate.substring(5, 7)) - 1;
                int day = Integer.parseInt(buildDate.substring(8, 10));
                Calendar cal = new GregorianCalendar();
                // The current time is captured before cal is reset to the build date, so cal can
                // then be reused as the expiry moment.
                Date today = cal.getTime();
                // Expiry counts from midnight of the build day. For example, with TrialDays set to
                // 30, the trial ends at 00:00:00 thirty days after the build day, and any later
                // moment counts as expired.
                cal.set(year, month, day, 0, 0, 0);
                // A non-numeric TrialDays setting throws NumberFormatException, which is caught
                // below, so the trial does not expire in that case.
                int trialDays = Integer.parseInt(Controllers.get().settings.getStr(ESetting.TrialDays));
                cal.add(Calendar.DAY_OF_MONTH, trialDays);
                if (today.after(cal.getTime())) {
                    valid = false;
                    String title = context.getString(dialogTitleResId);
                    // The message resource is used as a format string, with the vendor name as its
                    // single argument.
                    String message = String.format(context.getString(dialogMessageResId), Utils.Build.getVendorName(context));
                    new AlertDialog.Builder(context)
                            .setTitle(title)
                            .setMessage(message)
                            .setCancelable(false)
                            .setNeutralButton(android.R.string.ok, (dialog, which) -> onKillApplication.run())
                            .show();
                    return false;
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
        }
        Log.d(TAG, "checkLicense(): valid = " + valid);
        return valid;
    }

    /**
     * Returns true when startup may continue. That is always the case when billing is unavailable;
     * otherwise it holds only if no pending billing notification was shown now. The attached
     * observer shows each notification the billing controller later reports as pending, and every
     * call to this method attaches another observer.
     */
    public static boolean checkBilling(@NonNull final Context context) {
        if (BillingUtils.isBillingAvailable()) {
            Observables.get().billing.attachObserver(new BillingObserverAdapter() {
                @Override
                public void onBillingNotificationPending() {
                    super.onBillingNotificationPending();
                    showBillingNotification(context);
                }
            });

            return !showBillingNotification(context);
        }

        return true;
    }

    /**
     * Handles stored crash reports and update registration, then picks one of the four screens in
     * activeScreens. Index 3 is returned when subscription licensing is on and the app is
     * unlicensed. Index 0 is returned when the app is neither licensed nor provisioning. Index 1
     * is returned when provisioning is off and no account exists. Index 2 is returned after a
     * recorded crash when HockeyApp is disabled, and index 0 in every other case.
     */
    @NonNull
    public static IScreenEnum checkCrashes(@NonNull final AppCompatActivity activity, @NonNull @Size(4) IScreenEnum[] activeScreens) {
        Log.d(TAG, "checkCrashes()");
        boolean hockeyAppEnabled = Utils.Build.isHockeyAppEnabled(activity.getApplicationContext());
        String hockeyAppId = Controllers.get().settings.getStr(ESetting.HockeyAppPublicId);
        if (hockeyAppEnabled) {
            // Check for pending crash reports
            if (CrashManager.hasStackTraces(new WeakReference<>(activity.getApplicationContext())) > 0) {
                // Stored crash reports are processed only if some exist. The listener decides
                // whether they upload without asking the user.
                CrashManager.execute(activity, new CrashManagerListener() {
                    @Override
                    public boolean shouldAutoUploadCrashes() {
                        Log.d(TAG, "shouldAutoUploadCrashes() called");
                        return !Controllers.get().settings.getBool(ESetting.FeatureCrashDialog) && !Utils.Build.isDebug(activity); // automatically send crash dumps if crash dialog is disabled and this is not a debug build
                    }
                });
            }
            // Check crash dumps for native code
            NativeCrashManager.handleDumpFiles(activity, hockeyAppId);
        }

        // Check for new versions of the app
        boolean trial = LicenseUtil.getAppBaseLicenseType(activity) == EBaseLicenseType.eTrial;
        boolean eclipse = Utils.Build.isEclipse(activity);
        // Run hockey app update check only for trial builds that are not eclipse builds
        if (hockeyAppEnabled && trial && !eclipse) {
            UpdateManager.register(activity, hockeyAppId);
        }



        // Check if android billing subscription is available and if subscription(app) is licensed
        boolean googleLicence = Controllers.get().billing.isSubscriptionLicensingEnabled();
        boolean provisioning = Controllers.get().settings.getBool(ESetting.FeatureProvisioning);
        // Subscription licensing is checked first, so an unlicensed subscription build goes to
        // activeScreens[3] even when provisioning is on.
        if (googleLicence) {
            if (Controllers.get().license.isLicensed()) {
                // continue
            } else {
                return activeScreens[3];
            }
        }

        // Passes when provisioning is on or the licence controller reports licensed. Otherwise
        // activeScreens[0] is returned before the account and crash checks run.
        if (provisioning ? true : Controllers.get().license.isLicensed() || provisioning) {
            // We are licensed, or we are with provisioning, continue checking for account
        } else {
            return activeScreens[0];
        }

        // With provisioning on, having no accounts is allowed.
        if (!provisioning && Controllers.get().accounts.getAccountsSize() == 0) {
            return activeScreens[1];
        }
        // Account is there, check for crashes and return accordingly
        // Do not display crash dialog if HockeyApp is in use
        boolean isCrash = CpcExceptionHandler.checkIfCrashedAndResetStatus();
        if (isCrash) {
            GenericAnalyticsController.getInstance().collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_Application_Crash);
            // HockeyApp builds never display crash dialog
            if (hockeyAppEnabled) {
                return activeScreens[0];
            } else {
                return activeScreens[2];
            }
        }

        // We are good, nowww..
        return activeScreens[0];
    }

    /**
     * Offers to move a native call in progress onto VoIP for the primary account. Returns true
     * only when the prompt was shown, and false when there is no primary account or any condition
     * below fails. The actual push happens later, from the Yes button, and uses the primary
     * account's Nickname setting.
     */
    public static boolean checkCallGrab(@NonNull Context context, @StringRes int messageResId) {
        Account primary = Controllers.get().accounts.getPrimaryAccount();

        if (primary == null) {
            Log.e(TAG, "No valid primary account!");
            return false;
        }

        // When FeatureGenband is on, the per-account grab-call flag decides; otherwise the global
        // GrabCallEnabled setting does.
        boolean genbandGrabCallEnabled;
        if (Controllers.get().settings.getBool(ESetting.FeatureGenband)) {
            genbandGrabCallEnabled = primary.getBool(EAccountSetting.GenbandAccGrabCallEnabled);
        } else {
            genbandGrabCallEnabled = Controllers.get().settings.getBool(ESetting.GrabCallEnabled);
        }

        // All of these must hold: grab call is enabled, prompting is enabled, the account can
        // place calls, the VoIP phone is idle and a native call is in progress.
        if (genbandGrabCallEnabled &&
                Controllers.get().settings.getBool(ESetting.GrabCallPrompt) &&
                Controllers.get().accounts.accountCanMakeCall(primary) &&
                Controllers.get().phone.getPhoneState() == IPhoneCtrlEvents.EPhoneState.eIdle &&
                Controllers.get().phone.isNativeCallInProgress()) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String networkNumericName = telephonyManager.getNetworkOperator();
            String networkNumericNameFilter = Controllers.get().settings.getStr(ESetting.NetworkOperatorNumericName);

            // The prompt is limited to one network. The current operator's numeric code must equal
            // the NetworkOperatorNumericName setting, and an empty value on either side disables
            // the prompt.
            if (!TextUtils.isEmpty(networkNumericName) &&
                    !TextUtils.isEmpty(networkNumericNameFilter) &&
                    networkNumericName.equals(networkNumericNameFilter)) {
                // The message text goes through LocalString.getBrandedString before it is
                // displayed.
                new AlertDialog.Builder(context)
                        .setMessage(LocalString.getBrandedString(context, context.getString(messageResId)))
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes,
                                (dialog1, id) -> {
                                    dialog1.dismiss();
                                    Controllers.get().phone.pushToVoIP(primary.getStr(EAccountSetting.Nickname));
                                })
                        .setNegativeButton(android.R.string.no,
                                (dialog2, id) -> dialog2.dismiss())
                        .create()
                        .show();
                return true;
            }
        }

        return false;
    }
}
