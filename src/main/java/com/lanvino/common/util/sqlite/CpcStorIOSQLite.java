/*
 * Each overridden StorIOSQLite method forwards straight to one wrapped DefaultStorIOSQLite, and
 * rxJava2() returns a companion RxJava 2 API object made once around this wrapper. Instances come
 * only from the nested Builder. sqliteOpenHelper must be called on it first, because
 * addTypeMapping and build both use the complete builder that call creates.
 */
package com.lanvino.common.util.sqlite;

import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;

import com.pushtorefresh.storio.sqlite.Changes;
import com.pushtorefresh.storio.sqlite.SQLiteTypeMapping;
import com.pushtorefresh.storio.sqlite.StorIOSQLite;
import com.pushtorefresh.storio.sqlite.impl.DefaultStorIOSQLite;

import java.io.IOException;
import java.util.Set;

/**
 * The app's StorIO SQLite engine: a DefaultStorIOSQLite behind the StorIOSQLite API, with its change
 * streams also offered as RxJava 2 Observables through {@link #rxJava2()}.
 */
public class CpcStorIOSQLite extends StorIOSQLite {

    @NonNull
    private final DefaultStorIOSQLite mDelegate;
    @NonNull
    private final CpcStorIOSQLiteRxJava2Api mRxJava2Api;

    private CpcStorIOSQLite(@NonNull DefaultStorIOSQLite delegate) {
        mDelegate = delegate;
        // The RxJava 2 API is made once per instance and given this wrapper, so rxJava2() returns
        // the same object every time.
        mRxJava2Api = new CpcStorIOSQLiteRxJava2Api(this);
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @NonNull
    public CpcStorIOSQLiteRxJava2Api rxJava2() {
        return mRxJava2Api;
    }

    @Override
    public rx.Observable<Changes> observeChanges() {
        // These forward the delegate's RxJava 1 change streams and scheduler unchanged.
        return mDelegate.observeChanges();
    }

    @Override
    public rx.Observable<Changes> observeChangesInTables(@NonNull Set<String> tables) {
        return mDelegate.observeChangesInTables(tables);
    }

    @Override
    public rx.Observable<Changes> observeChangesOfTags(@NonNull Set<String> tags) {
        return mDelegate.observeChangesOfTags(tags);
    }

    @Override
    public rx.Scheduler defaultScheduler() {
        return mDelegate.defaultScheduler();
    }

    @Override
    @SuppressWarnings("deprecation")
    public Internal internal() {
        return mDelegate.internal();
    }

    @Override
    public LowLevel lowLevel() {
        return mDelegate.lowLevel();
    }

    @Override
    public void close() throws IOException {
        // Closing the wrapper only closes the delegate; the wrapper holds nothing else to release.
        mDelegate.close();
    }

    public static final class Builder {
        /**
         * Null until sqliteOpenHelper runs, so calling addTypeMapping or build before it throws a
         * NullPointerException.
         */
        private DefaultStorIOSQLite.CompleteBuilder mBuilder;

        /**
         * The constructor is package-private, so code outside this package gets a Builder through
         * builder().
         */
        Builder() {
        }

        @NonNull
        public Builder sqliteOpenHelper(@NonNull SQLiteOpenHelper helper) {
            // A second call starts a fresh complete builder and drops any type mappings added
            // before it.
            mBuilder = DefaultStorIOSQLite.builder().sqliteOpenHelper(helper);
            return this;
        }

        @NonNull
        public <T> Builder addTypeMapping(@NonNull Class<T> type, @NonNull SQLiteTypeMapping<T> typeMapping) {
            mBuilder.addTypeMapping(type, typeMapping);
            return this;
        }

        @NonNull
        public CpcStorIOSQLite build() {
            // Wraps the delegate built from the helper and the mappings collected so far.
            return new CpcStorIOSQLite(mBuilder.build());
        }
    }
}
