/*
 * Stores favorite items in a SQLite table through a StorIO engine and keeps them in step with the
 * contacts they point to. The constructor subscribes to contact changes, throttled to one per
 * second. Each change interrupts the previous reconcile thread and starts mDetectChanges on a new
 * daemon thread. That thread checks every provider item against its contact and posts the
 * resulting updates and removals to the main thread. Each write method runs a blocking StorIO
 * call, refilters the data provider when one exists, and notifies listeners only when the whole
 * write succeeded. destroy() disposes the subscription, interrupts the worker, closes storage and
 * drops the provider.
 */
package com.lanvino.common.controller.contacts.local.favorites;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.sqlite.CpcStorIOSQLite;
import com.pushtorefresh.storio.sqlite.SQLiteTypeMapping;
import com.pushtorefresh.storio.sqlite.operations.delete.DeleteResults;
import com.pushtorefresh.storio.sqlite.queries.Query;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class FavoritesApiImpl implements FavoritesApi, DatabaseErrorHandler {

    private static final String TAG = "FavoritesApiImpl";

    /**
     * Only initialize() dereferences this, so the context must still be reachable when
     * initialize() runs.
     */
    private WeakReference<Context> mContextRef;
    /**
     * Insertion-ordered set: listeners are notified in registration order, and adding the same
     * listener twice keeps one entry.
     */
    @NonNull
    private final Set<FavoritesApiListener> mListeners;

    /**
     * Bound to the main looper; it creates the data provider and delivers reconcile results on the
     * main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private FavoritesDatabase mDatabase;
    CpcStorIOSQLite mStorioEngine;

    @Nullable
    private IFilterableDataProvider<FavoriteDataItem> mDataProvider;
    /**
     * One shared instance, so getFavoritesProvider() can cancel the pending post with
     * removeCallbacks before running it directly.
     */
    private final Runnable mProviderCreatorTask = () -> {
        mDataProvider = new FavoritesDataProvider(this);
        mDataProvider.initialize();
    };

    /**
     * The single reconcile thread currently tracked; offload() replaces it and stopOffloadedWork()
     * clears it.
     */
    private Thread mOffloadedWork;

    private Disposable mContactsObserverDisposable;
    private IContactsCtrlEvents mContactsController;
    /**
     * Runs on a worker thread and does nothing while the provider is missing or still loading.
     * Interruption is checked between steps so that a run superseded by a newer contact change
     * stops before posting stale results.
     */
    private Runnable mDetectChanges = () -> {
        // Read once, since destroy() may clear the field on the main thread meanwhile.
        final IFilterableDataProvider<FavoriteDataItem> provider = mDataProvider;
        if (provider != null
                && !provider.isDataLoading()
                && !Thread.currentThread().isInterrupted()) {
            Set<FavoriteDataItem> itemsToUpdate = new LinkedHashSet<>();
            Set<FavoriteDataItem> itemsToRemove = new LinkedHashSet<>();
            for (int i = 0; i < provider.getItemsCount(); i++) {
                FavoriteDataItem item = provider.getItemAt(i);
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }

                Contact contact;
                try {
                    // A blocking lookup per item; an empty Maybe makes blockingGet() return null,
                    // which marks the item for removal below.
                    contact = mContactsController.getContactsApi()
                            .getContact()
                            .byId(String.valueOf(item.id))
                            .withPhones()
                            .withSoftPhones()
                            .asMaybe()
                            .blockingGet();
                } catch (RuntimeException e) {
                    // Interrupting the thread during blockingGet() surfaces as a RuntimeException
                    // wrapping InterruptedException, which ends the run quietly; any other failure
                    // is rethrown.
                    if (e.getCause() instanceof InterruptedException) {
                        return;
                    }
                    throw e;
                }
                if (contact == null) {
                    itemsToRemove.add(item);
                    continue;
                }

                if (Thread.currentThread().isInterrupted()) {
                    return;
                }

                // synchronize contact data: name and image
                if (!TextUtils.equals(item.name, contact.getDisplayName())) {
                    // Items are changed in place, and the set keeps an item whose name and photo
                    // both changed only once in the update batch.
                    item.name = contact.getDisplayName();
                    itemsToUpdate.add(item);
                }
                if (!TextUtils.equals(item.imageUri, contact.getPhotoUri())) {
                    item.imageUri = contact.getPhotoUri();
                    itemsToUpdate.add(item);
                }

                if (Thread.currentThread().isInterrupted()) {
                    return;
                }

                // synchronize favorite data if preferred action is specified: address
                if (item.preferredAction != 0) {
                    boolean phoneFound = false;
                    for (PhoneNumber phoneNumber : contact.getAllPhoneNumbers()) {
                        String phone = Controllers.get().phone.getFormattedNumber(phoneNumber.getNumber(), false);
                        if (TextUtils.equals(item.preferredAddress, phone)) {
                            phoneFound = true;
                            break;
                        }
                    }

                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }

                    // No matching number: the preference is cleared rather than the favorite
                    // removed, for example after the contact's only matching phone was deleted.
                    if (!phoneFound) {
                        item.preferredAction = 0;
                        item.preferredAddress = null;
                        itemsToUpdate.add(item);
                    }
                }
            }

            if (Thread.currentThread().isInterrupted()) {
                return;
            }

            // Updates are written before removals. An empty array returns false without touching
            // the database.
            // Written on the main thread, where listeners and the provider are used.
            final FavoriteDataItem[] toUpdate = itemsToUpdate.toArray(new FavoriteDataItem[itemsToUpdate.size()]);
            final FavoriteDataItem[] toRemove = itemsToRemove.toArray(new FavoriteDataItem[itemsToRemove.size()]);
            // The null check drops results that arrive after destroy() has cleared the provider.
            mHandler.post(() -> {
                if (mDataProvider != null) {
                    updateFavorites(toUpdate);
                    removeFavorites(toRemove);
                }
            });
        }
    };

    /**
     * The subscription is made before initialize(), so a change that arrives early can start a
     * reconcile run that finds no provider yet and returns without doing anything.
     */
    public FavoritesApiImpl(@NonNull Context context, @NonNull IContactsCtrlEvents contactsCtrl) {
        Log.d(TAG, "FavoritesApiImpl");
        mContextRef = new WeakReference<>(context);
        mListeners = new LinkedHashSet<>();

        mContactsController = contactsCtrl;
        // throttleLast passes the last change in each 1-second window, so the reconcile run sees
        // the latest state. Each passed change restarts the reconcile run.
        mContactsObserverDisposable = mContactsController.getContactsApi().getObservable()
                .subscribeOn(Schedulers.io())
                .throttleLast(1, TimeUnit.SECONDS)
                .subscribe(
                        unit -> offload(mDetectChanges),
                        error -> Log.e(TAG, "Error ", error));

        initialize();
    }

    /**
     * Registers the StorIO put, get and delete resolvers for FavoriteDataItem and opens
     * FavoritesDatabase with this object as its DatabaseErrorHandler, so corruption reaches
     * onCorruption().
     */
    public void initialize() {

        SQLiteTypeMapping<FavoriteDataItem> favoritesTypeMapping = SQLiteTypeMapping.<FavoriteDataItem>builder()
                .putResolver(new FavoriteDataItemStorIOSQLitePutResolver())
                .getResolver(new FavoriteDataItemStorIOSQLiteGetResolver())
                .deleteResolver(new FavoriteDataItemStorIOSQLiteDeleteResolver())
                .build();

        // The application context is held by the database helper, not the possibly shorter-lived
        // context passed in.
        mDatabase = new FavoritesDatabase(mContextRef.get().getApplicationContext(), this);
        mStorioEngine = CpcStorIOSQLite.builder()
                .sqliteOpenHelper(mDatabase)
                .addTypeMapping(FavoriteDataItem.class, favoritesTypeMapping)
                .build();

        mHandler.post(mProviderCreatorTask);// create favorite data provider on main thread async
    }

    @Override
    public void addListener(@NonNull FavoritesApiListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull FavoritesApiListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Keeps at most one tracked reconcile thread. The random suffix of 0 to 999 only names the
     * thread and can repeat.
     */
    private void offload(@NonNull Runnable runnable) {
        stopOffloadedWork();
        mOffloadedWork = new Thread(runnable, "Offload_FavoritesApiImpl_" + new Random().nextInt(1000));
        mOffloadedWork.setDaemon(true);
        mOffloadedWork.start();
    }

    /**
     * Interruption is cooperative: the old thread keeps running until its next isInterrupted()
     * check or blocking call.
     */
    private void stopOffloadedWork() {
        if (mOffloadedWork != null && !mOffloadedWork.isInterrupted()) {
            mOffloadedWork.interrupt();
        }
        mOffloadedWork = null;
    }

    @Override
    @MainThread
    @NonNull
    public IFilterableDataProvider<FavoriteDataItem> getFavoritesProvider() {
        // If called before the posted creator task has run, the pending post is removed and the
        // task runs now, so only one provider is built.
        if (mDataProvider == null) {
            mHandler.removeCallbacks(mProviderCreatorTask);
            mProviderCreatorTask.run();
        }

        return mDataProvider;
    }

    @Override
    @Nullable
    public FavoriteDataItem getFavorite(int id) {
        // Returns null when no row has that _id.
        Query query = Query.builder()
                .table("Favorites")
                .where("_id = ?")
                .whereArgs(id)
                .build();

        return mStorioEngine.get()
                .object(FavoriteDataItem.class)
                .withQuery(query)
                .prepare()
                .executeAsBlocking();
    }

    @Override
    public boolean addFavorite(@NonNull FavoriteDataItem favorite) {
        // If a row with the same key already exists, the put updates it, so wasInserted() is false
        // and no listener hears of it; the provider is refiltered either way.
        final boolean ok = mStorioEngine.put()
                .object(favorite)
                .prepare()
                .executeAsBlocking()
                .wasInserted();

        if (mDataProvider != null) {
            mDataProvider.refilter();
        }

        if (ok) {
            for (FavoritesApiListener listener : mListeners) {
                listener.onFavoriteAdded(favorite);
            }
        }
        return ok;
    }

    @Override
    public boolean addFavorites(@NonNull FavoriteDataItem[] favorites) {
        if (favorites.length == 0) {
            return false;
        }
        // Succeeds only if every object was inserted: with three favorites of which one already
        // exists, there are 2 inserts, not 3, so no listener is notified even though all three
        // rows were written.
        final boolean ok = mStorioEngine.put()
                .objects(Arrays.asList(favorites))
                .prepare()
                .executeAsBlocking()
                .numberOfInserts() == favorites.length;

        if (mDataProvider != null) {
            mDataProvider.refilter();
        }

        if (ok) {
            for (FavoritesApiListener listener : mListeners) {
                // Each listener receives every item before the next listener is called.
                for (FavoriteDataItem favorite : favorites) {
                    listener.onFavoriteAdded(favorite);
                }
            }
        }
        return ok;
    }

    @Override
    public boolean updateFavorite(@NonNull FavoriteDataItem favorite) {
        // If no matching row exists, the put inserts one instead, so wasUpdated() is false and
        // listeners are skipped.
        final boolean ok = mStorioEngine.put()
                .object(favorite)
                .prepare()
                .executeAsBlocking()
                .wasUpdated();

        if (mDataProvider != null) {
            mDataProvider.refilter();
        }

        if (ok) {
            for (FavoritesApiListener listener : mListeners) {
                listener.onFavoriteUpdated(favorite);
            }
        }
        return ok;
    }

    @Override
    public boolean updateFavorites(@NonNull FavoriteDataItem[] favorites) {
        if (favorites.length == 0) {
            return false;
        }
        final boolean ok = mStorioEngine.put()
                .objects(Arrays.asList(favorites))
                .prepare()
                .executeAsBlocking()
                .numberOfUpdates() == favorites.length;

        if (mDataProvider != null) {
            mDataProvider.refilter();
        }

        if (ok) {
            for (FavoritesApiListener listener : mListeners) {
                for (FavoriteDataItem favorite : favorites) {
                    listener.onFavoriteUpdated(favorite);
                }
            }
        }
        return ok;
    }

    @Override
    public boolean removeFavorite(@NonNull FavoriteDataItem favorite) {
        // Counts as removed only when exactly one row was deleted.
        final boolean ok = mStorioEngine.delete()
                .object(favorite)
                .prepare()
                .executeAsBlocking()
                .numberOfRowsDeleted() == 1;

        if (mDataProvider != null) {
            mDataProvider.refilter();
        }

        if (ok) {
            for (FavoritesApiListener listener : mListeners) {
                listener.onFavoriteRemoved(favorite);
            }
        }
        return ok;
    }

    @Override
    public boolean removeFavorite(int id) {
        // The row is read first so listeners get the full item; an unknown id returns false
        // without a delete.
        final FavoriteDataItem favorite = getFavorite(id);
        return favorite != null && removeFavorite(favorite);
    }

    @Override
    public boolean removeFavorites(@NonNull FavoriteDataItem[] favorites) {
        if (favorites.length == 0) {
            return false;
        }

        final DeleteResults results = mStorioEngine.delete()
                .objects(Arrays.asList(favorites))
                .prepare()
                .executeAsBlocking();

        // A single object that was not deleted marks the batch as failed and suppresses every
        // removal callback.
        boolean ok = true;
        for (FavoriteDataItem fdi : favorites) {
            if (results.wasNotDeleted(fdi)) {
                ok = false;
                break;
            }
        }

        if (mDataProvider != null) {
            mDataProvider.refilter();
        }

        if (ok) {
            for (FavoritesApiListener listener : mListeners) {
                for (FavoriteDataItem favorite : favorites) {
                    listener.onFavoriteRemoved(favorite);
                }
            }
        }
        return ok;
    }

    @Override
    public boolean clearFavorites() {
        // Without a provider there is no item list to delete from, so this returns false.
        if (mDataProvider == null) {
            return false;
        }
        // The rows deleted are the items the provider currently lists; this is not a delete of the
        // whole table.
        final List<FavoriteDataItem> forDeletion = new ArrayList<>(mDataProvider.getItemsCount());
        for (int i = 0; i < mDataProvider.getItemsCount(); i++) {
            forDeletion.add(mDataProvider.getItemAt(i));
        }
        final DeleteResults results = mStorioEngine.delete()
                .objects(forDeletion)
                .prepare()
                .executeAsBlocking();

        // check if all objects were deleted
        boolean ok = true;
        for (FavoriteDataItem favorite : forDeletion) {
            if (results.wasNotDeleted(favorite)) {
                ok = false;
                break;
            }
        }

        mDataProvider.refilter();

        if (ok) {
            for (FavoritesApiListener listener : mListeners) {
                listener.onFavoritesCleared();
            }
        }
        return ok;
    }

    @Override
    public void destroy() {
        // Disposing first stops new contact changes from starting reconcile threads while teardown
        // runs.
        if (mContactsObserverDisposable != null) {
            mContactsObserverDisposable.dispose();
        }

        mListeners.clear();
        stopOffloadedWork();
        try {
            // The database is closed before the engine; an IOException from either is ignored, and
            // the finally block still clears the provider that reconcile runs and posted results
            // check.
            mDatabase.close();
            mStorioEngine.close();
        } catch (IOException e) {
            // ignore
        } finally {
            mDataProvider = null;
        }
    }

    @Override
    public void onCorruption(SQLiteDatabase dbObj) {
        // Logs the database and throws, so the operation that hit corruption fails with
        // IllegalStateException.
        Log.e(TAG,"Data at " + dbObj + " is corrupted");
        throw new IllegalStateException("Favorites data corruption error");
    }
}
