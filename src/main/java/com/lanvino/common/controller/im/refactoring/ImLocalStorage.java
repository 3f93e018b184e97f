/*
 * Stores instant-message conversations, messages and migration marker rows in a SQLite database
 * through StorIO, and reports every change to listeners. Each write (add, update, remove, mark
 * read) builds a StorIO put or delete and subscribes it on the io scheduler. Its result arrives on
 * the computation scheduler, where conversation modification times are adjusted and events go both
 * to the owning ImData and to the static observer list. Reads are blocking Query or RawQuery
 * lookups. Migration runs in two phases: migrationWrite saves conversations and parks their
 * messages, and the addConversations callback flushes those messages once the conversations have
 * row ids.
 */
package com.lanvino.common.controller.im.refactoring;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.refactoring.db.ImDatabase;
import com.lanvino.common.controller.im.refactoring.db.entities.FileTransferExtensionsKt;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationDataSQLiteTypeMapping;
import com.lanvino.common.controller.im.refactoring.db.entities.ImMetaData;
import com.lanvino.common.controller.im.refactoring.db.entities.ImMetaDataSQLiteTypeMapping;
import com.lanvino.common.controller.im.refactoring.db.entities.ImStatusData;
import com.lanvino.common.controller.im.refactoring.db.entities.ImStatusDataSQLiteTypeMapping;
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData;
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageDataSQLiteTypeMapping;
import com.lanvino.common.controller.im.refactoring.db.resolvers.CascadeDeleteConversationResolver;
import com.lanvino.common.controller.im.refactoring.db.resolvers.MarkReadResolver;
import com.lanvino.common.controller.im.refactoring.db.table.ImConversationTable;
import com.lanvino.common.controller.im.refactoring.migrate.ImDbStorioMigrationHelper;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.sqlite.CpcStorIOSQLite;
import com.pushtorefresh.storio.sqlite.operations.delete.DeleteResult;
import com.pushtorefresh.storio.sqlite.operations.delete.DeleteResults;
import com.pushtorefresh.storio.sqlite.operations.put.PutResult;
import com.pushtorefresh.storio.sqlite.operations.put.PutResults;
import com.pushtorefresh.storio.sqlite.queries.Query;
import com.pushtorefresh.storio.sqlite.queries.RawQuery;

import hu.akarnokd.rxjava.interop.RxJavaInterop;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own DatabaseErrorHandler, so the ImDatabase it creates reports corruption back
 * through onCorruption. Instances are package-private and are built per repository together with
 * the ImData they notify.
 */
class ImLocalStorage implements DatabaseErrorHandler, IImLocalStorage
{
    private static final String TAG = "ImLocalStorage";
    /**
     * Owning data holder. Every successful write fires its own event here as well as to the
     * observers below, and flushMessages hands migrated messages to its addMessages.
     */
    private final ImData mImData;
    /**
     * Open helper for the repository database. StorIO is built on it, and it runs the conversion
     * that setupConvert prepares.
     */
    private final ImDatabase mDatabase;
    /**
     * StorIO instance carrying type mappings for the four entity classes. Put, get and delete of
     * those classes depend on the mappings registered in the constructor.
     */
    private final CpcStorIOSQLite mStorio;
    /**
     * Static, so a single observer list is shared by every ImLocalStorage instance, and events
     * fired by any repository's storage go to that same list.
     */
    private static SyncObservableDelegate<IImLocalStorageObserver> observers = new SyncObservableDelegate<>();
    /**
     * Set by migrationWrite while it builds conversations and cleared by flushMessages. While it
     * is true, each successful addConversations result flushes the parked messages of the
     * conversations just saved.
     */
    private boolean isMigrationStarted;
    /**
     * Messages from a migration parcel that wait for their conversation to get a row id, keyed by
     * remoteKey + "|" + type. Example: a conversation with remoteKey "abc" and type 2 collects its
     * messages under "abc|2". A null remoteKey gives "null|2" through string concatenation, and
     * two parcels with the same pair share one list.
     */
    private HashMap<String, ArrayList<InstantMessageData>> mMessagesWithoutConversation = new HashMap<>();

    /**
     * Adds to the static list shared by all instances.
     */
    public void attachObserver(IImLocalStorageObserver observer)
    {
        observers.attachObserver(observer);
    }

    public void detachObserver(IImLocalStorageObserver observer)
    {
        observers.detachObserver(observer);
    }

    /**
     * Every fireOn* helper funnels through here and hands its action to the shared delegate.
     */
    private void notifyObserver(INotificationAction<IImLocalStorageObserver> action){
        observers.notifyObserver(action);
    }

    /**
     * Order matters here. The database must exist before StorIO is built on it, and StorIO must
     * hold all type mappings before convertDB queries ImMetaData. The meta queries in convertDB
     * run blocking on the caller's thread.
     */
    ImLocalStorage(Context context, String repository, ImData data){
        Log.d(TAG, "owner: " + repository);
        mImData = data;
        // Passing this registers onCorruption as the error handler for this database.
        mDatabase = new ImDatabase(context, repository, this);
        mStorio = CpcStorIOSQLite.builder()
                .sqliteOpenHelper(mDatabase)
                .addTypeMapping(ImConversationData.class, new ImConversationDataSQLiteTypeMapping())
                .addTypeMapping(InstantMessageData.class, new InstantMessageDataSQLiteTypeMapping())
                .addTypeMapping(ImStatusData.class, new ImStatusDataSQLiteTypeMapping())
                .addTypeMapping(ImMetaData.class, new ImMetaDataSQLiteTypeMapping())
                .build();
        // Runs last because it reads im_meta through mStorio.
        convertDB(mImData);
    }

    /**
     * Sets up conversion only when the migrate controller reports that import is not eligible and
     * at least one of the two marker rows is missing from im_meta. Example: conversations are
     * marked converted but messages are not, so areMessagesConverted is false and setupConvert
     * runs. When import is eligible, neither marker is even queried.
     */
    private void convertDB(ImData imData) {
        if (!Controllers.get().migrate.isImportEligible()) {
            if(!areConversationsConverted() || !areMessagesConverted()){
                setupConvert(imData);
            }
        }

    }

    /**
     * Logs the database and then throws. A corrupt IM database therefore surfaces as an
     * IllegalStateException from the database call during which corruption was reported.
     */
    @Override
    public void onCorruption(SQLiteDatabase dbObj) {
        Log.e(TAG, "Data at " + dbObj + " is corrupted");
        throw new IllegalStateException("IM DB corruption error");
    }

    /**
     * Delegates to ImDatabase. convertDB calls it with the ImData given to the constructor.
     */
    void setupConvert(ImData imData) {
        mDatabase.setupConvert(imData);
    }

    /**
     * True when im_meta holds a row whose Name is "conversations" and whose Value is
     * "conversations converted", which is the pair conversationsConverted writes. The query is
     * blocking and runs on the calling thread.
     */
    boolean areConversationsConverted(){
        ImMetaData metaData =  mStorio.get().object(ImMetaData.class)
                .withQuery(Query.builder()
                        .table("im_meta")
                        .where("Name=? AND Value=?")
                        .whereArgs("conversations", "conversations converted")
                        .build())
                .prepare()
                .executeAsBlocking();
        return metaData != null;
    }

    /**
     * Performs the same check for the Name/Value pair that messagesConverted writes.
     */
    boolean areMessagesConverted(){
        ImMetaData metaData =  mStorio.get().object(ImMetaData.class)
                .withQuery(Query.builder()
                        .table("im_meta")
                        .where("Name=? AND Value=?")
                        .whereArgs("messages", "messages converted")
                        .build())
                .prepare()
                .executeAsBlocking();
        return metaData != null;
    }

    /**
     * Only ever moves the conversation's modTime forward. An older or equal time leaves it
     * untouched, and an unknown conversation id does nothing. Example: with a stored modTime of
     * 100 and a messageModTime of 150, modTime becomes 150 and updateConversation saves it; a
     * messageModTime of 90 causes no write. The conversation is read with a blocking query on the
     * thread of the calling write callback.
     */
    private void updateConversationModTime(long messageModTime, long conversationId) {
        ImConversationData conversationData = getConversationById(conversationId);
        if(conversationData != null
           && conversationData.getModTime() < messageModTime)
        {
            conversationData.setModTime(messageModTime);
            // Cleared on each automatic modTime change, both here and in
            // updateConversationModTimeForRemovedMessage.
            conversationData.setSyncMe(false);
            updateConversation(conversationData);
        }
    }

    /**
     * Recomputes modTime only when the removed message's modTime is not older than the
     * conversation's. The new value is the modTime of the newest remaining message found by
     * getLastMessageForConversation, which skips deleted rows and status 20. Example: conversation
     * modTime 200, removed message modTime 200, newest remaining message modTime 120, so modTime
     * becomes 120. If no message is found, the conversation keeps its old modTime.
     */
    private void updateConversationModTimeForRemovedMessage(long removedMessageModTime, long conversationId) {
        ImConversationData conversationData = getConversationById(conversationId);
        if(conversationData != null
           && conversationData.getModTime() >= removedMessageModTime)
        {
            InstantMessageData newlastMessage = getLastMessageForConversation(conversationId);
            if(newlastMessage != null) {
                conversationData.setModTime(newlastMessage.getModTime());
                conversationData.setSyncMe(false);
                updateConversation(conversationData);
            }
        }
    }

    /**
     * Saves one conversation asynchronously. The put runs on the io scheduler and its result is
     * delivered on the computation scheduler, so this returns before the row exists and all events
     * fire on a computation thread. Every write in this class follows the same pattern.
     */
    void addConversation(@NonNull final ImConversationData conversation){
        RxJavaInterop.toV2Observable(mStorio.put()
                .object(conversation)
                .prepare()
                .asRxObservable())
                .observeOn(Schedulers.computation())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<PutResult>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(PutResult putResult) {
                        // No event fires when the put neither inserted nor updated a row.
                        if(putResult.wasInserted() || putResult.wasUpdated()) {
                            // An insert yields the new row id, which is copied onto the object so
                            // that observers and the map key below see the stored id. An update
                            // keeps the id already set.
                            if (putResult.insertedId() != null) {
                                conversation.setId(putResult.insertedId());
                            }
                            // One change is announced in several forms: single, list and map
                            // events to observers, the ImData event, and the generic data-changed
                            // event. Listeners of each kind depend on receiving their form.
                            fireOnConversationAdded(conversation);
                            ArrayList<ImConversationData> list = new ArrayList<>();
                            list.add(conversation);
                            fireOnConversationListAdded(list);
                            HashMap<Long, ImConversationData> singleElementMap = new HashMap<Long, ImConversationData>();
                            singleElementMap.put(conversation.getId(), conversation);
                            fireOnBulkConversationsAdded(singleElementMap);
                            mImData.fireOnConversationAdded(conversation);
                            fireOnDataChanged(conversation);
                        }
                    }

                    // Failures are only logged, so no event fires and the caller is not told.
                    // Every onError in this class behaves this way.
                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage());
                        Log.e(TAG, String.valueOf(e.getCause()));
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Saves a batch in one put. Results are gathered into mapOfConversations keyed by row id, so
     * two objects with the same id end up as a single entry. During migration the callback also
     * flushes the parked messages of the saved conversations, and that flush is the step that
     * gives those messages their conversation ids.
     */
    void addConversations(@NonNull final List<ImConversationData> listConversations)
    {
        // Created per call and filled only inside the callback.
        final HashMap<Long, ImConversationData> mapOfConversations = new HashMap<>();
        Log.d(TAG, "addConversations");
        RxJavaInterop.toV2Observable(mStorio.put()
                .objects(listConversations)
                .prepare()
                .asRxObservable())
                .observeOn(Schedulers.computation())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<PutResults<ImConversationData>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(PutResults<ImConversationData> putResults) {
                        Log.d(TAG, "onNext, size: " + listConversations.size());
                        // Once any row was inserted or updated, every entry of the results is
                        // processed, including entries that were neither inserted nor updated.
                        if(putResults.numberOfInserts() > 0 || putResults.numberOfUpdates() > 0)
                        {
                            for(Map.Entry<ImConversationData, PutResult> entry : putResults.results().entrySet())
                            {
                                // The id returned for an inserted row is written back onto the
                                // object, and the map is keyed by the object's id.
                                if (entry.getValue().insertedId() != null) {
                                    entry.getKey().setId(entry.getValue().insertedId());
                                }
                                mapOfConversations.put(entry.getKey().getId(), entry.getKey());
                            }
                            // The events fire only for a non-empty input batch.
                            if(listConversations.size() > 0)
                            {
                                mImData.fireOnBulkConversationsAdded(mapOfConversations);
                                fireOnBulkConversationsAdded(mapOfConversations);
                                fireOnConversationListAdded(new ArrayList<>(mapOfConversations.values()));
                                fireOnDataChanged(mapOfConversations);
                            }
                            // Checked after the events, so the conversation events are fired
                            // before their messages are flushed.
                            if (isMigrationStarted) {
                                // Passes a copy of the saved conversations, whose ids are now the
                                // stored row ids.
                                flushMessages(new ArrayList<>(mapOfConversations.values()));
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage());
                        Log.e(TAG, String.valueOf(e.getCause()));
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Saves one message asynchronously. On success it writes back the inserted id, fires the
     * single, list and ImData events, and then advances the conversation's modTime to the
     * message's time.
     */
    void addMessage(@NonNull final InstantMessageData im){

        RxJavaInterop.toV2Observable(mStorio.put()
                .object(im)
                .prepare()
                .asRxObservable())
                .observeOn(Schedulers.computation())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<PutResult>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(PutResult putResult) {
                        Log.d(TAG, "insertedId: " + putResult.insertedId());
                        if(putResult.wasInserted() || putResult.wasUpdated()) {
                            if (putResult.insertedId() != null) {
                                im.setId(putResult.insertedId());
                            }
                            mImData.fireOnMessageAdded(im.getId(),im);
                            fireOnMessageAdded(im.getId(), im);
                            List<InstantMessageData> listWithOneMessage = new ArrayList<InstantMessageData>();
                            listWithOneMessage.add(im);
                            fireOnListMessagesAdded(listWithOneMessage);
                            // The message's time, not its modTime, is what the conversation's
                            // modTime is compared with. A forward move starts a separate
                            // asynchronous conversation save.
                            updateConversationModTime(im.getTime(), im.getConversationId());
                            fireOnDataChanged(im);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage());
                        Log.e(TAG, String.valueOf(e.getCause()));
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Batch form of addMessage. insertedMessages and resultListProp collect every object in the
     * results, whether updated or inserted. The map is keyed by id, so duplicate ids collapse
     * there, while the list keeps every entry.
     */
    void addMessages(@NonNull final List<InstantMessageData> listIm){
        Log.d(TAG, "addMessages");
        final List<InstantMessageData> insertedMessages = new ArrayList<>();
        final HashMap<Long, InstantMessageData> resultListProp = new HashMap<>();
        RxJavaInterop.toV2Observable(mStorio.put()
                .objects(listIm)
                .prepare()
                .asRxObservable())
                .observeOn(Schedulers.computation())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<PutResults<InstantMessageData>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(PutResults<InstantMessageData> putResults) {
                        Log.d(TAG, "onNext, size: " + listIm.size());
                        if(putResults.numberOfInserts() > 0 || putResults.numberOfUpdates() > 0)
                        {
                            if (!listIm.isEmpty()) {
                                for (Map.Entry<InstantMessageData, PutResult> entry : putResults.results().entrySet()) {
                                    InstantMessageData msg = entry.getKey();
                                    if (entry.getValue().insertedId() != null){
                                        msg.setId(entry.getValue().insertedId());
                                    }
                                    resultListProp.put(msg.getId(), msg);
                                    // Logs the raw inserted id, which is null for a row that was
                                    // updated.
                                    Log.d("FT_TEST", "file transfer msg ID: " + entry.getValue().insertedId());
                                    insertedMessages.add(msg);
                                }
                            }
                            // Only the newest message of each conversation is used, so a batch
                            // triggers at most one modTime update per conversation. Example:
                            // messages at times 5 and 9 in conversation 1 and at time 3 in
                            // conversation 2 give updates with 9 for conversation 1 and 3 for
                            // conversation 2.
                            if(!listIm.isEmpty())
                            {
                                for(InstantMessageData im: findLastMessagePerConversation(listIm)) {
                                    updateConversationModTime(im.getTime(), im.getConversationId());
                                }
                            }
                            // These events fire after the modTime updates have been started, not
                            // after those updates finish.
                            mImData.fireOnBulkMessagesAdded(resultListProp);
                            fireOnBulkMessagesAdded(resultListProp);
                            fireOnListMessagesAdded(insertedMessages);
                            fireOnDataChanged(resultListProp);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage());
                        Log.e(TAG, String.valueOf(e.getCause()));
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Saves the conversation and fires update events on success. A conversation whose deleted flag
     * is set is then passed to removeConversation, so setting the flag and calling this method is
     * the path that deletes the row through CascadeDeleteConversationResolver. Both modTime
     * helpers above also save through here.
     */
    void updateConversation(@NonNull final ImConversationData conversation){

        RxJavaInterop.toV2Observable(mStorio.put()
                .object(conversation)
                .prepare()
                .asRxObservable())
                .observeOn(Schedulers.computation())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<PutResult>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(PutResult putResult) {
                        putResult.insertedId();
                        if(putResult.wasUpdated() || putResult.wasInserted()) {
                            // ImData receives only the id, while observers receive the whole
                            // object.
                            mImData.fireOnConversationUpdated(conversation.getId());
                            fireOnConversationUpdated(conversation);
                            // Removal starts after the update events, so observers see an update
                            // event before the removal event.
                            if (conversation.isDeleted()) {
                                removeConversation(conversation);
                            }
                            fireOnDataChanged(conversation);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage());
                        Log.e(TAG, String.valueOf(e.getCause()));
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Saves one message. On success it logs the file-transfer status text and fires the single,
     * list, ImData and data-changed events. Unlike addMessage, it leaves the conversation's
     * modTime alone and writes back no id.
     */
    void updateMessage(@NonNull final InstantMessageData im){

        RxJavaInterop.toV2Observable(mStorio.put()
                .object(im)
                .prepare()
                .asRxObservable())
                .observeOn(Schedulers.computation())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<PutResult>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(PutResult putResult) {
                        putResult.insertedId();
                        if(putResult.wasUpdated() || putResult.wasInserted()) {
                            Log.d("FileTransfer", "Message Status:" + FileTransferExtensionsKt.getStatusDescription(im));
                            mImData.fireOnMessageUpdated(im);
                            fireOnMessageUpdated(im);
                            List<InstantMessageData> listOfMessages = new ArrayList<InstantMessageData>();
                            listOfMessages.add(im);
                            fireOnUpdateMessages(listOfMessages);
                            fireOnDataChanged(im);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage());
                        Log.e(TAG, String.valueOf(e.getCause()));
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Batch save whose events carry the caller's list as given, not just the rows that changed.
     * Conversation modTimes are not touched.
     */
    void updateMessages(@NonNull final List<InstantMessageData> listIm){

        RxJavaInterop.toV2Observable(mStorio.put()
                .objects(listIm)
                .prepare()
                .asRxObservable())
                .observeOn(Schedulers.computation())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<PutResults<InstantMessageData>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(PutResults<InstantMessageData> putResults) {
                        if(putResults.numberOfUpdates() > 0 || putResults.numberOfInserts() > 0) {
                            mImData.fireOnUpdateMessages(listIm);
                            fireOnUpdateMessages(listIm);
                            fireOnDataChanged(listIm);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage());
                        Log.e(TAG, String.valueOf(e.getCause()));
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Deletes through CascadeDeleteConversationResolver instead of the type mapping's default
     * delete. Events fire only if at least one row was deleted, so removing a conversation that is
     * already gone fires nothing.
     */
    void removeConversation(@NonNull final ImConversationData conversation){

        RxJavaInterop.toV2Observable(mStorio.delete()
                .object(conversation)
                .withDeleteResolver(new CascadeDeleteConversationResolver())
                .prepare()
                .asRxObservable())
                .observeOn(Schedulers.computation())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<DeleteResult>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(DeleteResult deleteResult) {
                        if(deleteResult.numberOfRowsDeleted() > 0) {
                            mImData.fireOnConversationRemove(conversation);
                            fireOnConversationRemove(conversation);
                            fireOnDataChanged(conversation);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage());
                        Log.e(TAG, String.valueOf(e.getCause()));
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Deletes one message row. On success ImData is told first, then the conversation's modTime is
     * recomputed from the remaining messages, and then observers get the single, list and
     * data-changed events.
     */
    void removeMessage(@NonNull final InstantMessageData im){

        RxJavaInterop.toV2Observable(mStorio.delete()
                .object(im)
                .prepare()
                .asRxObservable())
                .observeOn(Schedulers.computation())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<DeleteResult>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(DeleteResult deleteResult) {
                        if(deleteResult.numberOfRowsDeleted() > 0) {
                            mImData.fireOnMessageRemoved(im);
                            // The removed message's modTime decides whether the conversation needs
                            // a new modTime.
                            updateConversationModTimeForRemovedMessage(im.getModTime(), im.getConversationId());
                            fireOnMessageRemoved(im);
                            List<InstantMessageData> listOfMessagesToRemove = new ArrayList<>();
                            listOfMessagesToRemove.add(im);
                            fireOnListMessagesRemoved(listOfMessagesToRemove);
                            fireOnDataChanged(im);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage());
                        Log.e(TAG, String.valueOf(e.getCause()));
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Deletes a batch and keeps only the entries whose delete removed a row. Unlike the other
     * writes, its events fire on every result, so an empty deletedMessages list is still
     * announced.
     */
    void removeBulkMessages(@NonNull final List<InstantMessageData> list){

        RxJavaInterop.toV2Observable(mStorio.delete()
                .objects(list)
                .prepare()
                .asRxObservable())
                .observeOn(Schedulers.computation())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<DeleteResults<InstantMessageData>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(DeleteResults<InstantMessageData> deleteResults) {
                        List<InstantMessageData> deletedMessages = new ArrayList<InstantMessageData>();
                        for(Map.Entry<InstantMessageData, DeleteResult> entry: deleteResults.results().entrySet()) {
                            if(entry.getValue().numberOfRowsDeleted() > 0) {
                                deletedMessages.add(entry.getKey());
                            }
                        }
                        if(deletedMessages.size() > 0) {
                            // For each conversation this picks the deleted message with the
                            // smallest time, and on equal times the later entry wins. Example:
                            // deleted times 9 and then 4 in conversation 1 keep the message at 4,
                            // whose modTime is passed on. One recompute per conversation follows.
                            Map<Long, InstantMessageData> lastlyDeletedMsgs = new HashMap<>();
                            for(InstantMessageData deletedMsg : deletedMessages){
                                InstantMessageData lastlyDeletedMsg = lastlyDeletedMsgs.get(deletedMsg.getConversationId());
                                if(lastlyDeletedMsg == null || lastlyDeletedMsg.getTime() >= deletedMsg.getTime()){
                                    lastlyDeletedMsgs.put(deletedMsg.getConversationId(), deletedMsg);
                                }
                            }
                            for(InstantMessageData lastlyDeletedMsg : lastlyDeletedMsgs.values()) {
                                updateConversationModTimeForRemovedMessage(lastlyDeletedMsg.getModTime(), lastlyDeletedMsg.getConversationId());
                            }
                        }
                        // No per-message removal event fires here; observers get only the list
                        // event.
                        mImData.fireOnBulkMessagesRemoved(deletedMessages);
                        fireOnListMessagesRemoved(deletedMessages);
                        fireOnDataChanged(deletedMessages);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage());
                        Log.e(TAG, String.valueOf(e.getCause()));
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Saves messages whose status the caller has already changed. If any row changed, it fires
     * read events to observers and ImData with the list exactly as passed in.
     */
    void markMessagesRead(@NonNull final List<InstantMessageData> listIm){

        RxJavaInterop.toV2Observable(mStorio.put()
                .objects(listIm)
                .prepare()
                .asRxObservable())
                .observeOn(Schedulers.computation())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<PutResults<InstantMessageData>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(PutResults<InstantMessageData> putResults) {
                        if(putResults.numberOfUpdates() > 0 || putResults.numberOfInserts() > 0) {
                            fireOnMessagesRead(listIm);
                            mImData.fireOnMessagesRead(listIm);
                            fireOnDataChanged(listIm);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage());
                        Log.e(TAG, String.valueOf(e.getCause()));
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Reads the conversation's unread messages with a blocking query and splits them into two
     * groups. Messages with status 10 or 12 get status 11 only in memory and are announced after
     * the bulk update. All others go through FileTransferExtensionsKt.markRead and are saved
     * through markMessagesRead(list). The two writes are independent asynchronous operations, so
     * their events can arrive in either order.
     */
    void markMessagesRead(final ImConversationData conversation){
        Log.d(TAG, "markMessagesRead");
        final List<InstantMessageData> unreadMessages = getUnreadMessagesForConversation(conversation.getId());
        // With nothing to split, neither write starts and no event fires.
        if (unreadMessages.isEmpty())
            return;

        List<InstantMessageData> readMessages = new ArrayList<>();
        final List<InstantMessageData> readNonFtMessages = new ArrayList<>();
        for(InstantMessageData unreadMessage : unreadMessages){
            // statuses 10 and 12 are set to read in bulk by the resolver below
            if(unreadMessage.getStatus() == 10
               ||
               unreadMessage.getStatus() == 12)
            {
                //update statuses locally
                unreadMessage.setStatus(11);

                // Set aside so that the later read event lists exactly these messages with their
                // new in-memory status.
                readNonFtMessages.add(unreadMessage);
            } else {
                FileTransferExtensionsKt.markRead(unreadMessage);
                readMessages.add(unreadMessage);
            }
        }

        // Runs even when every message took the bulk path, in which case it saves an empty list.
        markMessagesRead(readMessages);
        // Sized for the two values MarkReadResolver receives: the status to write and the
        // conversation it applies to.
        ContentValues values = new ContentValues(2);
        values.put("status", 11);
        values.put("conversationId", conversation.getId());

        RxJavaInterop.toV2Observable(mStorio.put()
                .contentValues(values)
                .withPutResolver(new MarkReadResolver())
                .prepare()
                .asRxObservable())
                .observeOn(Schedulers.computation())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<PutResult>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(PutResult putResult) {
                        // Only an update counts here. The number of rows the resolver changed is
                        // forwarded as the marked-read count.
                        if(putResult.wasUpdated()) {
                            mImData.fireOnMessagesMarkedRead(putResult.numberOfRowsUpdated());
                            mImData.fireOnConversationMarkedRead(conversation);
                            fireOnMessagesMarkedRead(putResult.numberOfRowsUpdated());
                            fireOnConversationUpdated(conversation);
                            // Announces the messages changed in memory above, not a fresh read
                            // from the database.
                            fireOnMessagesRead(readNonFtMessages);
                            fireOnDataChanged(readNonFtMessages);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage());
                        Log.e(TAG, String.valueOf(e.getCause()));
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * getConversationById returns null for an unknown id, so that id marks nothing.
     */
    void markMessagesRead(final long conversationId){
        ImConversationData conversation = getConversationById(conversationId);
        if (conversation != null)
            markMessagesRead(conversation);
    }

    /**
     * Includes messages whose serverId is 0.
     */
    List<InstantMessageData> getAllMessagesForConversation(final long conversationId){
        return getAllMessagesForConversation(conversationId, false);
    }

    /**
     * Returns the conversation's rows with deleted = 0, newest time first. With excludeUnassigned
     * it also drops rows whose serverId is 0. An unknown conversation gives an empty list.
     */
    List<InstantMessageData> getAllMessagesForConversation(final long conversationId, boolean excludeUnassigned){
        Query query;

        if(excludeUnassigned){
            query = Query.builder()
                    .table("Messages")
                    .where("conversationId=? AND deleted=? AND serverId<>?")
                    .whereArgs(conversationId, 0, 0)
                    .orderBy("time DESC")
                    .build();
        }else {
            query = Query.builder()
                    .table("Messages")
                    .where("conversationId=? AND deleted=?")
                    .whereArgs(conversationId, 0)
                    .orderBy("time DESC")
                    .build();
        }

        final List<InstantMessageData> messageDataList = mStorio.get()
                .listOfObjects(InstantMessageData.class)
                .withQuery(query)
                .prepare()
                .executeAsBlocking();

        return messageDataList;
    }

    /**
     * Returns null when no row has that _id. updateConversationModTime and markMessagesRead(long)
     * check for that null.
     */
    ImConversationData getConversationById(final long conversationId){
        final ImConversationData conversationData = mStorio.get()
                .object(ImConversationData.class)
                .withQuery(Query.builder()
                        .table("Conversations")
                        .where("_id=?")
                        .whereArgs(conversationId)
                        .build())
                .prepare()
                .executeAsBlocking();
        return conversationData;
    }

    /**
     * Matches the participants string exactly. If several rows match, the first row of the
     * unordered cursor is returned.
     */
    ImConversationData getConversationByParticipants(final String participants){
        final ImConversationData conversationData = mStorio.get()
                .object(ImConversationData.class)
                .withQuery(Query.builder()
                        .table("Conversations")
                        .where("participants=?")
                        .whereArgs(participants)
                        .build())
                .prepare()
                .executeAsBlocking();
        return conversationData;
    }

    /**
     * Looks up by the same remoteKey and type pair that migration uses to key parked messages, and
     * returns null when there is no match.
     */
    ImConversationData getConversationByRemoteKeyAndType(final String remoteKey, final int type){
        final ImConversationData conversationData = mStorio.get()
                .object(ImConversationData.class)
                .withQuery(Query.builder()
                        .table("Conversations")
                        .where("remoteKey=? AND type=?")
                        .whereArgs(remoteKey, type)
                        .build())
                .prepare()
                .executeAsBlocking();
        return conversationData;
    }

    /**
     * Exact match on externalId; deleted rows are not excluded.
     */
    InstantMessageData getMessageByExternalId(final String strExternalId){
        final InstantMessageData messageData = mStorio.get()
                .object(InstantMessageData.class)
                .withQuery(Query.builder()
                        .table("Messages")
                        .where("externalId=?")
                        .whereArgs(strExternalId)
                        .build())
                .prepare()
                .executeAsBlocking();
        return messageData;
    }

    /**
     * No deleted filter applies to this lookup.
     */
    InstantMessageData getMessageById(final long messageId){
        final InstantMessageData messageData = mStorio.get()
                .object(InstantMessageData.class)
                .withQuery(Query.builder()
                        .table("Messages")
                        .where("_id=?")
                        .whereArgs(messageId)
                        .build())
                .prepare()
                .executeAsBlocking();
        return messageData;
    }

    /**
     * Returns the newest non-deleted row by time, limited to one row, or null when the
     * conversation has none. excludeUnassigned adds the serverId <> 0 test.
     */
    InstantMessageData getLastItemForConversation(long conversationId, boolean excludeUnassigned){
        Query query;
        if(excludeUnassigned){
            query = Query.builder()
                    .table("Messages")
                    .where("conversationId=? AND deleted=? AND serverId<>?")
                    .whereArgs(conversationId, 0, 0)
                    .orderBy("time DESC")
                    .limit(1)
                    .build();
        }else{
            query = Query.builder()
                    .table("Messages")
                    .where("conversationId=? AND deleted=?")
                    .whereArgs(conversationId, 0)
                    .orderBy("time DESC")
                    .limit(1)
                    .build();
        }
        final InstantMessageData lastItem = mStorio.get()
                .object(InstantMessageData.class)
                .withQuery(query)
                .prepare()
                .executeAsBlocking();
        return lastItem;
    }

    InstantMessageData getLastItemForConversation(final long conversationId){
        return getLastItemForConversation(conversationId, false);
    }

    /**
     * Same as getLastItemForConversation, except that rows with status 20 are also skipped.
     * updateConversationModTimeForRemovedMessage uses this form.
     */
    InstantMessageData getLastMessageForConversation(final long conversationId, boolean excludeUnassigned){
        Query query;
        if(excludeUnassigned){
            query = Query.builder()
                    .table("Messages")
                    .where("conversationId=? AND deleted=? AND serverId<>? AND status != ?")
                    .whereArgs(conversationId, 0, 0, 20)
                    .orderBy("time DESC")
                    .limit(1)
                    .build();
        } else {
            query = Query.builder()
                    .table("Messages")
                    .where("conversationId=? AND deleted=? AND status != ?")
                    .whereArgs(conversationId, 0, 20)
                    .orderBy("time DESC")
                    .limit(1)
                    .build();
        }
        final InstantMessageData lastItem = mStorio.get()
                .object(InstantMessageData.class)
                .withQuery(query)
                .prepare()
                .executeAsBlocking();
        return lastItem;
    }

    InstantMessageData getLastMessageForConversation(final long conversationId){
        return getLastMessageForConversation(conversationId, false);
    }

    /**
     * Builds the bound list for an IN clause. Example: len 3 gives "?,?,?", whose length of 5
     * matches the preset capacity of 3*2-1. A len below 1 throws a RuntimeException.
     */
    private String makePlaceholders(int len) {
        if (len < 1) {
            // It will lead to an invalid query anyway ..
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    /**
     * Offset 0, so this returns the newest nOfmessages rows.
     */
    private List<InstantMessageData> getLastNMessageForConversation(final long conversationId, final int nOfmessages){
        return getNMessageWithOffsetForConversation(conversationId, 0, nOfmessages);
    }

    /**
     * Pages through the conversation newest first: limit(offset, n) skips offset rows and returns
     * up to n rows. Example: offset 20 and n 10 give the 21st to 30th newest messages. The two
     * where strings differ only in the serverId test.
     */
    List<InstantMessageData> getNMessageWithOffsetForConversation(final long conversationId, final int offset, final int nOfmessages, boolean excludeUnassigned){
        Query query;

        if(excludeUnassigned){
            query = Query.builder()
                    .table("Messages")
                    .where("conversationId=? AND deleted=? AND serverId<>? ")
                    .whereArgs(conversationId, 0, 0)
                    .orderBy("time DESC")
                    .limit(offset, nOfmessages)
                    .build();
        }else{
            query = Query.builder()
                    .table("Messages")
                    .where("conversationId=? AND deleted=? ")
                    .whereArgs(conversationId, 0)
                    .orderBy("time DESC")
                    .limit(offset, nOfmessages)
                    .build();
        }

        final List<InstantMessageData> lastItems = mStorio.get()
                .listOfObjects(InstantMessageData.class)
                .withQuery(query)
                .prepare()
                .executeAsBlocking();
        return lastItems;
    }

    List<InstantMessageData> getNMessageWithOffsetForConversation(final long conversationId, final int offset, final int nOfmessages){
        return getNMessageWithOffsetForConversation(conversationId, offset, nOfmessages, false);
    }

    /**
     * Loads the whole conversation, so the cost grows with its size. The index is in newest-first
     * order with 0 for the newest message, and it is -1 when List.indexOf finds no equal message,
     * which depends on InstantMessageData.equals.
     */
    int getMessagePositionForConversation(final long conversationId, final InstantMessageData imData){
        final List<InstantMessageData> messagesList = getAllMessagesForConversation(conversationId);
        return messagesList.indexOf(imData);
    }

    /**
     * Counts without loading rows. The unread statuses are inlined into the SQL text by
     * getCommaSeparatedList, and only conversationId and deleted are bound.
     */
    int getNumberOfUnreadMessagesForConversation(final long conversationId){
        final int nUnreadMessagesPerConversation = mStorio.get()
                .numberOfResults()
                .withQuery(Query.builder()
                        .table("Messages")
                        .where("conversationId=? AND deleted=? AND status IN "
                                + getCommaSeparatedList(InstantMessageData.getUnread()))
                        .whereArgs(conversationId, 0)
                        .build())
                .prepare()
                .executeAsBlocking();
        return nUnreadMessagesPerConversation;
    }

    /**
     * The same count taken over all conversations.
     */
    int getNumberOfUnreadMessages()
    {
        final int nOfUnreadMessages = mStorio.get()
                .numberOfResults()
                .withQuery(Query.builder()
                        .table("Messages")
                        .where("status IN "
                                + getCommaSeparatedList(InstantMessageData.getUnread())
                                + " AND deleted =? ")
                        .whereArgs(0)
                        .build())
                .prepare()
                .executeAsBlocking();
        return nOfUnreadMessages;
    }

    /**
     * Joins Messages to Conversations and counts the joined rows. The type list uses bound
     * placeholders sized by ImConversationData.isIM(), while the status list is inlined. The args
     * are bound to the placeholders in the order they appear in the SQL.
     */
    int getNumberOfUnreadIMs(){
        final int nOfUnreadIMs = mStorio.get()
                .numberOfResults()
                .withQuery(RawQuery.builder()
                        .query("SELECT * FROM Messages JOIN Conversations ON Messages.conversationId = Conversations._id"
                                + " WHERE type IN (" + makePlaceholders(ImConversationData.isIM().length) + ")"
                                + " AND Messages.status IN " + getCommaSeparatedList(InstantMessageData.getUnread())
                                + " AND Messages.deleted=?")

                        .args(2, 1, 12, 11, 0)
                        .build())
                .prepare()
                .executeAsBlocking();
        return nOfUnreadIMs;
    }

    /**
     * Counts joined rows whose conversation type is among the bound values and whose status equals
     * a single bound value. No deleted test is applied.
     */
    int getNumberOfUnreadSMSs(){
        final int nOfUnreadMessages = mStorio.get()
                .numberOfResults()
                .withQuery(RawQuery.builder()
                        .query("SELECT * FROM Messages JOIN Conversations ON Messages.conversationId = Conversations._id"
                                + " WHERE type IN (" + makePlaceholders(ImConversationData.isSMS().length) + ")"
                                + " AND status=?")

                        .args(3, 13, 4, 10)
                        .build())
                .prepare()
                .executeAsBlocking();
        return nOfUnreadMessages;
    }

    /**
     * Same shape as getNumberOfUnreadSMSs, with the collab type list.
     */
    int getNumberOfUnreadCollabMessages()
    {
        final int nOfUnreadMessages = mStorio.get()
                .numberOfResults()
                .withQuery(RawQuery.builder()
                        .query("SELECT * FROM Messages JOIN Conversations ON Messages.conversationId = Conversations._id"
                                + " WHERE type IN (" + makePlaceholders(ImConversationData.isCollab().length) + ")"
                                + " AND status=?")

                        .args(14, 12)
                        .build())
                .prepare()
                .executeAsBlocking();
        return nOfUnreadMessages;
    }


    /**
     * Covers all conversations, oldest first, with deleted rows excluded.
     */
    List<InstantMessageData> getUnreadMessages()
    {
        final List<InstantMessageData> unreadMsgList = mStorio.get()
                .listOfObjects(InstantMessageData.class)
                .withQuery(Query.builder()
                        .table("Messages")
                        .where("status IN "
                                + getCommaSeparatedList(InstantMessageData.getUnread())
                                + " AND deleted =? ")
                        .whereArgs(0)
                        .orderBy("time ASC")
                        .build())
                .prepare()
                .executeAsBlocking();
        return unreadMsgList;
    }

    /**
     * Every value is inlined, so the raw query has no args. Selecting Messages.* returns only
     * message columns for the type mapping, whereas the count queries select *. No deleted test is
     * applied, and results come oldest first.
     */
    List<InstantMessageData> getUnreadIMs(){
        final List<InstantMessageData> unreadMsgList = mStorio.get()
                .listOfObjects(InstantMessageData.class)
                .withQuery(RawQuery.builder()
                        .query("SELECT Messages.* FROM Messages JOIN Conversations ON Messages.conversationId = Conversations._id"
                                + " WHERE Conversations.type IN " + getCommaSeparatedList(ImConversationData.isIM())
                                + " AND Messages.status IN "
                                + getCommaSeparatedList(InstantMessageData.getUnread()) + " ORDER BY time ASC")
                        .build())
                .prepare()
                .executeAsBlocking();
        return unreadMsgList;
    }

    /**
     * Same as getUnreadIMs, using the SMS type list.
     */
    List<InstantMessageData> getUnreadSMSs()
    {
        final List<InstantMessageData> unreadMsgList = mStorio.get()
                .listOfObjects(InstantMessageData.class)
                .withQuery(RawQuery.builder()
                        .query("SELECT Messages.* FROM Messages JOIN Conversations ON Messages.conversationId = Conversations._id"
                                + " WHERE Conversations.type IN " + getCommaSeparatedList(ImConversationData.isSMS())
                                + " AND Messages.status IN "
                                + getCommaSeparatedList(InstantMessageData.getUnread()) + " ORDER BY time ASC")
                        .build())
                .prepare()
                .executeAsBlocking();
        return unreadMsgList;
    }

    /**
     * The ORDER BY is appended to the where string, so results come oldest first.
     * markMessagesRead(conversation) splits this list.
     */
    List<InstantMessageData> getUnreadMessagesForConversation(long conversationId) {
        final List<InstantMessageData> unreadMsgList = mStorio.get()
                .listOfObjects(InstantMessageData.class)
                .withQuery(Query.builder()
                        .table("Messages")
                        .where("conversationId=? AND status IN "
                        + getCommaSeparatedList(InstantMessageData.getUnread())
                        + " AND deleted=?  ORDER BY time ASC")
                        .whereArgs(conversationId, 0)
                        .build())
                .prepare()
                .executeAsBlocking();
        return unreadMsgList;
    }

    /**
     * Matches status 10 only, not the whole unread list.
     */
    List<InstantMessageData> getUnreadNonTransferMessagesForConversation(long conversationId) {
        final List<InstantMessageData> unreadMsgList = mStorio.get()
                .listOfObjects(InstantMessageData.class)
                .withQuery(Query.builder()
                        .table("Messages")
                        .where("conversationId=? AND status=? AND deleted=?  ORDER BY time ASC")
                        .whereArgs(conversationId, 10, 0)
                        .build())
                .prepare()
                .executeAsBlocking();
        return unreadMsgList;
    }

    /**
     * Uses the table's predefined query, and migrationRead reads every conversation through it.
     */
    List<ImConversationData> getAllConversations(){
        final List<ImConversationData> conversationsList = mStorio.get()
                .listOfObjects(ImConversationData.class)
                .withQuery(ImConversationTable.QUERY_ALL)
                .prepare()
                .executeAsBlocking();
        return conversationsList;
    }

    /**
     * Returns every conversation row, whatever its deleted flag, most recently modified first.
     */
    List<ImConversationData> getAllConversationsByModTime() {
        final List<ImConversationData> conversationsList = mStorio.get()
          .listOfObjects(ImConversationData.class)
          .withQuery(Query.builder()
          .table("Conversations")
          .orderBy("modTime DESC")
          .build())
          .prepare()
          .executeAsBlocking();
        return conversationsList;
    }

    List<ImConversationData> getAllImConversationsByModTime() {
        return getAllImConversationsByModTime(0);
    }

    /**
     * Pages by offset only. SQLite accepts an offset only together with a limit, so
     * Integer.MAX_VALUE is passed as the limit to return all remaining rows. Example: offset 10
     * skips the ten most recently modified IM conversations.
     */
    List<ImConversationData> getAllImConversationsByModTime(int offset) {
        final List<ImConversationData> conversationsList = mStorio.get()
                .listOfObjects(ImConversationData.class)
                .withQuery(Query.builder()
                        .table("Conversations")
                        .where("type IN (" + makePlaceholders(ImConversationData.isIM().length) + ")")
                        .whereArgs(2, 1, 12, 11)
                        .orderBy("modTime DESC")
                        .limit(offset, Integer.MAX_VALUE)
                        .build())
                .prepare()
                .executeAsBlocking();
        return conversationsList;
    }

    /**
     * No paging; the SMS types are bound as placeholders.
     */
    List<ImConversationData> getAllSmsConversationsByModTime() {
        final List<ImConversationData> conversationsList = mStorio.get()
                .listOfObjects(ImConversationData.class)
                .withQuery(Query.builder()
                        .table("Conversations")
                        .where("type IN (" + makePlaceholders(ImConversationData.isSMS().length) + ")")
                        .whereArgs(3, 13, 4)
                        .orderBy("modTime DESC")
                        .build())
                .prepare()
                .executeAsBlocking();
        return conversationsList;
    }

    /**
     * Returns the conversations of type 11 for one account whose participants are set, most
     * recently modified first.
     */
    List<ImConversationData> getAllGroupChatConversations(String accountId) {
        final List<ImConversationData> conversationsList = mStorio.get()
                .listOfObjects(ImConversationData.class)
                .withQuery(Query.builder()
                        .table("Conversations")
                        .where("type= ? AND accountId= ? AND participants IS NOT NULL ")
                        .whereArgs(11, accountId)
                        .orderBy("modTime DESC")
                        .build())
                .prepare()
                .executeAsBlocking();
        return conversationsList;
    }

    /**
     * Keeps, for each conversation id, the message with the greatest time. On equal times the
     * later message in the list wins because of <=. Example: times 5, 7 and 7 in one conversation
     * keep the third message. The returned collection is a view of the map's values.
     */
    private Collection<InstantMessageData> findLastMessagePerConversation(List<InstantMessageData> messages)
    {
        Map<Long, InstantMessageData> lastMessagesMap = new HashMap<Long, InstantMessageData>();
        for (InstantMessageData msg : messages)
        {
            if (!lastMessagesMap.containsKey(msg.getConversationId()) || lastMessagesMap.get(msg.getConversationId())
                                                                                        .getTime() <= msg.getTime())
            {
                lastMessagesMap.put(msg.getConversationId(), msg);
            }
        }
        return lastMessagesMap.values();
    }

    /**
     * Writes the marker row that areConversationsConverted looks for. Nothing fires on success,
     * and the write is asynchronous, so a check made right afterwards may still miss the row.
     */
    void conversationsConverted(){
        final ImMetaData metaData = new ImMetaData("conversations",
                "conversations converted");

        RxJavaInterop.toV2Observable(mStorio.put()
                .object(metaData)
                .prepare()
                .asRxObservable())
                .observeOn(Schedulers.computation())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<PutResult>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(PutResult putResult) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage());
                        Log.e(TAG, String.valueOf(e.getCause()));
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Writes the marker row for areMessagesConverted, with the same asynchronous behaviour as
     * conversationsConverted.
     */
    void messagesConverted(){
        final ImMetaData metaData = new ImMetaData("messages",
                "messages converted");

        RxJavaInterop.toV2Observable(mStorio.put()
                .object(metaData)
                .prepare()
                .asRxObservable())
                .observeOn(Schedulers.computation())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<PutResult>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(PutResult putResult) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage());
                        Log.e(TAG, String.valueOf(e.getCause()));
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    // Helper Functions

    @NonNull
    private String getCommaSeparatedList(String[] statusList) {
        // Build IN-query from accepted states
        final StringBuilder sb = new StringBuilder("(");
        // Joins the strings verbatim between parentheses, so they enter the SQL as literal text
        // rather than bound args. Example: {"a","b"} gives "(a, b)", and an empty array gives
        // "()".
        for (int i = 0; i < statusList.length; i++) {
            sb.append(statusList[i]);
            if (i < statusList.length - 1) {
                sb.append(", ");
            }
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Fires event notifying that a conversation was added
     */
    void fireOnConversationAdded(final ImConversationData conversationData){
        // Each fireOn* helper captures its argument in a new action object that calls one observer
        // method.
        notifyObserver(new INotificationAction<IImLocalStorageObserver>()
        {

            @Override
            public void execute(IImLocalStorageObserver aObserver)
            {
                aObserver.localConversationAdded(conversationData);
            }
        });
    }

    /**
     * Fires event notifying that conversations were added
     */
    private void fireOnConversationListAdded(final ArrayList<ImConversationData> list){
        notifyObserver(new INotificationAction<IImLocalStorageObserver>()
        {

            @Override
            public void execute(IImLocalStorageObserver aObserver)
            {
                // Receives the list object the caller built; addConversation builds a one-element
                // list.
                aObserver.localConversationListAdded(list);
            }
        });
    }

    /**
     * Fires event notifying that conversations were added
     */
    void fireOnBulkConversationsAdded(final HashMap<Long, ImConversationData> conversations){
        notifyObserver(new INotificationAction<IImLocalStorageObserver>()
        {

            @Override
            public void execute(IImLocalStorageObserver aObserver)
            {
                aObserver.localBulkConversationsAdded(conversations);
            }
        });
    }

    /**
     * Fires event notifying that message was added
     */
    void fireOnMessageAdded(final Long messageId, final InstantMessageData instantMessageData){
        notifyObserver(new INotificationAction<IImLocalStorageObserver>()
        {

            @Override
            public void execute(IImLocalStorageObserver aObserver)
            {
                aObserver.localMessageAdded(messageId,instantMessageData);
            }
        });
    }

    /**
     * Fires event notifying that messages were added
     */
    void fireOnListMessagesAdded(final List<InstantMessageData> listIm){
        notifyObserver(new INotificationAction<IImLocalStorageObserver>()
        {

            @Override
            public void execute(IImLocalStorageObserver aObserver)
            {
                aObserver.localListMessagesAdded(listIm);
            }
        });
    }

    /**
     * Fires event notifying that messages were added
     */
    void fireOnBulkMessagesAdded(final HashMap<Long, InstantMessageData> messages){
        notifyObserver(new INotificationAction<IImLocalStorageObserver>()
        {

            @Override
            public void execute(IImLocalStorageObserver aObserver)
            {
                aObserver.localBulkMessagesAdded(messages);
            }
        });
    }

    /**
     * Fires event notifying that conversation was removed
     */
    void fireOnConversationRemove(final ImConversationData conversationData){
        notifyObserver(new INotificationAction<IImLocalStorageObserver>()
        {

            @Override
            public void execute(IImLocalStorageObserver aObserver)
            {
                aObserver.localConversationRemoved(conversationData);
            }
        });
    }

    /**
     * Fires event notifying that message was removed
     */
    void fireOnMessageRemoved(final InstantMessageData instantMessageData)
    {
        notifyObserver(new INotificationAction<IImLocalStorageObserver>()
        {

            @Override
            public void execute(IImLocalStorageObserver aObserver)
            {
                aObserver.localMessageRemoved(instantMessageData);
            }
        });
    }

    /**
     * Fires event notifying that messages were removed
     */
    void fireOnListMessagesRemoved(final List<InstantMessageData> listIm)
    {
        notifyObserver(new INotificationAction<IImLocalStorageObserver>()
        {

            @Override
            public void execute(IImLocalStorageObserver aObserver)
            {
                aObserver.localListMessagesRemoved(listIm);
            }
        });
    }

    /**
     * Fires event notifying that conversation was updated
     */
    void fireOnConversationUpdated(final ImConversationData conversationData){
        notifyObserver(new INotificationAction<IImLocalStorageObserver>()
        {

            @Override
            public void execute(IImLocalStorageObserver aObserver)
            {
                aObserver.localConversationUpdated(conversationData);
            }
        });
    }

    /**
     * Fires event notifying that message was updated
     */
    void fireOnMessageUpdated(final InstantMessageData instantMessageData)
    {
        notifyObserver(new INotificationAction<IImLocalStorageObserver>()
        {

            @Override
            public void execute(IImLocalStorageObserver aObserver)
            {
                aObserver.localMessageUpdated(instantMessageData);
            }
        });
    }

    /**
     * Fires event notifying that messages were updated
     */
    void fireOnUpdateMessages(final List<InstantMessageData> listIm){
        notifyObserver(new INotificationAction<IImLocalStorageObserver>()
        {

            @Override
            public void execute(IImLocalStorageObserver aObserver)
            {
                aObserver.localMessagesUpdated(listIm);
            }
        });
    }

    /**
     * Fires event notifying that messages were read
     */
    void fireOnMessagesRead(final List<InstantMessageData> listIm){
        notifyObserver(new INotificationAction<IImLocalStorageObserver>()
        {

            @Override
            public void execute(IImLocalStorageObserver aObserver)
            {
                aObserver.localMessagesRead(listIm);
            }
        });
    }

    /**
     * Fires event notifying that messages were marked as read
     */
    private void fireOnMessagesMarkedRead(final Integer numberOfRows){
        notifyObserver(new INotificationAction<IImLocalStorageObserver>()
        {

            @Override
            public void execute(IImLocalStorageObserver aObserver)
            {
                // Receives the row count from the bulk update, not message objects.
                aObserver.localMessagesMarkedRead(numberOfRows);
            }
        });
    }

    /**
     * Fires event notifying that database table was changed
     */
    private void fireOnDataChanged(final Object data){
        notifyObserver(new INotificationAction<IImLocalStorageObserver>()
        {

            @Override
            public void execute(IImLocalStorageObserver aObserver)
            {
                // The payload type depends on the caller: a conversation, a message, a list of
                // messages, or a map from id to conversation or message. Observers must check
                // which one they receive.
                aObserver.localDataChanged(data);
            }
        });
    }

    /**
     * Returns the messages whose file transfer status is one of the unfinished ones.
     */
    public List<InstantMessageData> getUnfinishedFileTransfers(){
        // The status list is inlined, so no args are bound, and deleted rows are included.
        final List<InstantMessageData> transferList = mStorio.get()
                .listOfObjects(InstantMessageData.class)
                .withQuery(Query.builder()
                        .table("Messages")
                        .where("status IN "
                                + getCommaSeparatedList(InstantMessageData.getUnfinishedFT()))
                        .whereArgs()
                        .build())
                .prepare()
                .executeAsBlocking();
        return transferList;
    }

    /**
     * Builds a parcel of every conversation from getAllConversations, each with its non-deleted
     * messages from getAllMessagesForConversation in newest-first order. All of it runs as
     * blocking queries on the caller's thread. Conversation row ids are not copied, and messages
     * carry their old conversationId value, which migrationWrite does not read.
     */
    public ImDbStorioMigrationHelper.ImDbStorioParcel migrationRead ()
    {
        Log.d(TAG, "migrationReadImConversations - start!");
        final long startTime = System.currentTimeMillis();
        ImDbStorioMigrationHelper.ImDbStorioParcel importDataParcel = new ImDbStorioMigrationHelper.ImDbStorioParcel();
        // Conversations
        List<ImConversationData> conversations = getAllConversations();
        for(ImConversationData conversationData: conversations)
        {
            ImDbStorioMigrationHelper.ImConversationStorioParcel conversationParcel = new ImDbStorioMigrationHelper.ImConversationStorioParcel();
            // Added to the list before its fields are filled, and the fields written below remain
            // visible through the list.
            importDataParcel.conversationsParcels.add(conversationParcel);

            conversationParcel.remoteKey = conversationData.getRemoteKey();
            conversationParcel.participants = conversationData.getParticipants();
            conversationParcel.accountId = conversationData.getAccountId();
            conversationParcel.contactId = conversationData.getContactId();
            conversationParcel.deleted = conversationData.isDeleted();
            conversationParcel.displayName = conversationData.getDisplayName();
            conversationParcel.modTime = conversationData.getModTime();
            conversationParcel.type = conversationData.getType();

            // One blocking query per conversation.
            List<InstantMessageData> messages = getAllMessagesForConversation(conversationData.getId());
            for(InstantMessageData messageData: messages)
            {
                ImDbStorioMigrationHelper.ImStorioParcel messageParcel = new ImDbStorioMigrationHelper.ImStorioParcel();
                conversationParcel.messages.add(messageParcel);

                messageParcel.xmppThreadId = messageData.getXmppThreadId();
                messageParcel.time = messageData.getTime();
                messageParcel.syncRev = messageData.getSyncRev();
                messageParcel.serverId = messageData.getServerId();
                messageParcel.modTime = messageData.getModTime();
                messageParcel.message = messageData.getMessage();
                messageParcel.conversationId = messageData.getConversationId();
                messageParcel.status = messageData.getStatus();
                messageParcel.externalId = messageData.getExternalId();
                messageParcel.deleted = messageData.getDeleted();
                messageParcel.error = messageData.getError();
                messageParcel.remoteAddress = messageData.getRemoteAddress();
                messageParcel.fileTransferState = messageData.getFileTransferState();
                messageParcel.filePath = messageData.getFilePath();
                messageParcel.fileSize = messageData.getFileSize();
            }
        }
        Log.d(TAG, "migrationReadImSessions - end! time(ms): " + (System.currentTimeMillis() - startTime) + ", number of conversations: " + conversations.size());
        return importDataParcel;
    }


    /**
     * Returns false only for a null parcel or a null conversation list. Otherwise it returns true
     * as soon as the save starts, before any row is written. Conversations are saved in one batch
     * through addConversations, while their messages are parked in mMessagesWithoutConversation
     * until flushMessages saves them once conversation ids exist.
     */
    public boolean migrationWrite (ImDbStorioMigrationHelper.ImDbStorioParcel parcel)
    {
        if( parcel == null || parcel.conversationsParcels == null)
        {
            Log.w( TAG, "migrationWriteImDb - invalid params");
            return false;
        }

        Log.d(TAG, "migrationWriteImDb - start! No. of sessions for import: " + parcel.conversationsParcels.size() );
        final long startTime = System.currentTimeMillis();
        ArrayList<ImConversationData> imConversationDataList = new ArrayList<>();
        //add conversations
        for(ImDbStorioMigrationHelper.ImConversationStorioParcel conversation: parcel.conversationsParcels)
        {
            // Set inside the loop, so an empty parcel list never sets it and the later callback
            // does not flush.
            isMigrationStarted = true;
            ImConversationData imConversationData = new ImConversationData.ImConversationDataBuilder()
                    .setDisplayName(conversation.displayName)
                    .setAccountId(conversation.accountId)
                    .setContactId(conversation.contactId)
                    .setDeleted(conversation.deleted)
                    .setModTime(conversation.modTime)
                    .setParticipants(conversation.participants)
                    .setRemoteKey(conversation.remoteKey)
                    .setType(conversation.type)
                    .createImConversationData();
            // Migrated rows are stored with syncMe off, and so are their messages below.
            imConversationData.setSyncMe(false);

            imConversationDataList.add(imConversationData);
            //add message to particular conversation
            for(ImDbStorioMigrationHelper.ImStorioParcel message: conversation.messages)
            {
                // The conversation id is not known at this point; flushMessages sets it from the
                // saved conversation.
                InstantMessageData messageToBeAdded = new InstantMessageData.InstantMessageDataBuilder()
                        .setStatus(message.status)
                        .setConversationId(-1L)
                        .setDeleted(message.deleted)
                        .setError(message.error)
                        .setExternalId(message.externalId)
                        .setFilePath(message.filePath)
                        .setFileSize(message.fileSize)
                        .setFileTransferState(message.fileTransferState)
                        .setMessage(message.message)
                        .setModTime(message.modTime)
                        .setRemoteAddress(message.remoteAddress)
                        .setServerId(message.serverId)
                        .setSyncRev(message.syncRev)
                        .setTime(message.time)
                        .setXmppThreadId(message.xmppThreadId)
                        .createInstantMessageData();

                messageToBeAdded.setSyncMe(false);

                // Appends to the list for the remoteKey|type key and creates that list on first
                // use. Conversations that share the pair pool their messages into one list.
                if(mMessagesWithoutConversation.get(imConversationData.getRemoteKey() + "|" + imConversationData.getType()) != null) {
                    mMessagesWithoutConversation.get(imConversationData.getRemoteKey() + "|" + imConversationData.getType()).add(messageToBeAdded);
                } else {
                    ArrayList<InstantMessageData> newList = new ArrayList<>();
                    newList.add(messageToBeAdded);
                    mMessagesWithoutConversation.put(imConversationData.getRemoteKey() + "|" + imConversationData.getType(), newList);
                }

            }
        }
        // Starts the asynchronous batch, whose callback flushes the parked messages.
        addConversations(imConversationDataList);
        Log.d(TAG, "migrationWriteImDb - end! time(ms): " + (System.currentTimeMillis() - startTime));
        return true;
    }

    /**
     * Takes out the parked list of each saved conversation by its remoteKey|type key, stamps each
     * message with that conversation's row id, and hands them all to ImData in one call. Entries
     * whose key matches no saved conversation stay parked.
     */
    private void flushMessages(ArrayList<ImConversationData> imConversationDataList) {
        // Returns before isMigrationStarted is cleared, so an empty batch leaves the flag set.
        if (imConversationDataList.isEmpty()) {
            return;
        }

        Log.d(TAG, "flushing messages");
        ArrayList<InstantMessageData> messagesToBeAdded = new ArrayList<>();
        for (ImConversationData conversations : imConversationDataList) {
            // remove both reads and clears the entry, so a second flush for the same key finds
            // nothing.
            ArrayList<InstantMessageData> pendingMessages = mMessagesWithoutConversation.remove(conversations.getRemoteKey() + "|" + conversations.getType());
            // conversations without messages have no pending entry
            if (pendingMessages == null) {
                continue;
            }
            for (InstantMessageData message : pendingMessages) {
                // Null entries in a parked list are skipped.
                if (message != null) {
                    message.setConversationId(conversations.getId());
                    messagesToBeAdded.add(message);
                }
            }
        }
        // Cleared before the messages are handed on.
        isMigrationStarted = false;
        mImData.addMessages(messagesToBeAdded);
    }

}
