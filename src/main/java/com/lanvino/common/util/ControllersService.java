package com.lanvino.common.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The app's long-running service that hosts the controllers; {@link #get()} is the running one, if any. */
public abstract class ControllersService extends Service {
    private static volatile ControllersService sInstance;

    public static ControllersService get() {
        return sInstance;
    }

    protected static void setInstance(ControllersService service) {
        sInstance = service;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
