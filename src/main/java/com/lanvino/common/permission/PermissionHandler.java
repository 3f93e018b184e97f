package com.lanvino.common.permission;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Size;
import android.support.v4.content.ContextCompat;

import com.lanvino.common.observers.IPermissionObserver;
import com.lanvino.common.util.SyncObservableDelegate;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

public class PermissionHandler {

    private static final String TAG = PermissionHandler.class.getSimpleName();
    private static SyncObservableDelegate<IPermissionObserver> observers = new SyncObservableDelegate<>();

    /**
     * Go through given permissions, check them and return those which are not allowed.
     * These permissions are returned by the OS, no cache or values from configs are used.
     *
     * @param context     Android context is required to determine permission status.
     * @param permissions Permissions to be checked for allowance.
     * @return List of not allowed permissions.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @CheckResult
    public static List<String> checkMultiplePermissions(@NonNull Context context, @Size(min = 2) final String[] permissions) {
        final List<String> ungrantedPermissions = new ArrayList<>();
        for (final String permission : permissions) {
            if (checkPermission(context, permission) == false) {
                ungrantedPermissions.add(permission);
            }
        }
        return ungrantedPermissions;
    }

    /**
     * Check if required permission is allowed or not. Permissions are returned by the OS.
     * @param context Android context is required to determine permission status.
     * @param permission Permission to be checked for allowance.
     * @return true if permission is granted, false in other case.
     */
    @CheckResult
    public static boolean checkPermission(@NonNull final Context context, @NonNull final String permission) {

        return (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
    }

    public static void attachObserver(IPermissionObserver observer) {
        observers.attachObserver(observer);
    }

    public static void detachObserver(IPermissionObserver observer) {
        observers.detachObserver(observer);
    }

    @SuppressLint({"RxLeakedSubscription", "RxSubscribeOnError"})
    public static void notify(final String permission, final int PERMISSION_REQUEST_CODE, final String permissionRationaleText) {
        Completable.fromAction(() -> observers.notifyObserverUniqueClass(observer -> observer.onPermissionRequest(permission, PERMISSION_REQUEST_CODE, permissionRationaleText)))
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }
}
