/*
 * Feeds favorite items to the shared filterable list provider base, reading the Favorites table
 * through the StorIO engine that FavoritesApiImpl owns. The full set and each filtered set come
 * from blocking queries sorted by name, meant for a worker thread.
 */
package com.lanvino.common.controller.contacts.local.favorites;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider;
import com.pushtorefresh.storio.sqlite.queries.Query;

import java.util.List;

class FavoritesDataProvider extends AbstractFilterableListDataProvider<FavoriteDataItem> {

    /**
     * Used only to reach the engine field, which is package-visible for this purpose.
     */
    final FavoritesApiImpl api;

    FavoritesDataProvider(FavoritesApiImpl api) {
        this.api = api;
    }

    @NonNull
    @WorkerThread
    @Override
    protected List<FavoriteDataItem> provideFullDataSet() {
        // Every row of the table, sorted by name.
        Query query = Query.builder()
                .table("Favorites")
                .orderBy("name")
                .build();

        return api.mStorioEngine.get()
                .listOfObjects(FavoriteDataItem.class)
                .withQuery(query)
                .prepare()
                .executeAsBlocking();
    }

    @NonNull
    @WorkerThread
    @Override
    protected List<FavoriteDataItem> provideFilteredDataSet(@NonNull List<FavoriteDataItem> fullDataSet, @NonNull String userInput) {
        // The filtered set is queried again rather than taken from fullDataSet. userInput is bound
        // between surrounding wildcards in the LIKE pattern, so any name containing it matches.
        Query query = Query.builder()
                .table("Favorites")
                .orderBy("name")
                .where("name like ?")
                .whereArgs("%" + userInput + "%")
                .build();

        // The same name ordering as the full set, so filtered results keep the full list's
        // relative order.
        return api.mStorioEngine.get()
                .listOfObjects(FavoriteDataItem.class)
                .withQuery(query)
                .prepare()
                .executeAsBlocking();
    }
}
