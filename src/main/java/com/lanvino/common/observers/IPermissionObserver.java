package com.lanvino.common.observers;

/** Asked to request a runtime permission from the user. */
public interface IPermissionObserver {
    void onPermissionRequest(String permission, int requestCode, String rationaleText);
}
