package com.lanvino.common.util.reactive;

import com.lanvino.common.util.Log;

import io.reactivex.schedulers.Schedulers;

/** The app's RxJava schedulers; {@link #destroy()} stops their threads at shutdown. */
public final class CustomSchedulers {
    private static final String TAG = "CustomSchedulers";

    private CustomSchedulers() {
    }

    public static void destroy() {
        Log.i(TAG, "destroy: stopping the RxJava schedulers");
        Schedulers.shutdown();
    }
}
