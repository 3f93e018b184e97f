/*
 * Drives one import session as a small state machine on a Handler. start sends the request intent
 * with a Messenger that wraps this Handler, so the exporter's replies arrive in handleMessage on
 * the given looper. Each reply moves the state on, writes IM data to local storage when present,
 * and reports through the Listener. A single timeout runnable is re-armed after every non-final
 * reply, so any silence of TIMEOUT_MS ends the session as RequestTimeout. Once a final state is
 * reached, later replies are only logged.
 */
package com.lanvino.common.controller.migrate;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.im.refactoring.IImLocalStorage;
import com.lanvino.common.controller.im.refactoring.migrate.ImDbStorioMigrationHelper;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;

/**
 * One import from another app. The request goes to that app's service as a "migrate" intent that
 * carries the wanted blocks and a Messenger; the exporting side answers on it with
 * {@link #MSG_DATA} (a Bundle with the blocks), {@link #MSG_DATA_SENT}, {@link #MSG_FILES_SENT} and
 * {@link #MSG_DONE}, or {@link #MSG_DENIED}. No answer within the timeout ends the import.
 */
public class MigrateImport implements Handler.Callback {
	private static final String TAG = "MigrateImport";

	public static final int MSG_DATA = 1;
	public static final int MSG_DENIED = 2;
	public static final int MSG_DATA_SENT = 3;
	public static final int MSG_DONE = 4;
	public static final int MSG_FILES_SENT = 5;

	public static final String ACTION_MIGRATE = "migrate";
	public static final String EXTRA_SOURCE = "EXTRA_INTENT_SOURCE";
	public static final String EXTRA_BLOCKS = "MIGRATE_BLOCKS";
	public static final String EXTRA_REPLY_TO = "MIGRATE_REPLY_TO";
	public static final String KEY_IM = "MIGRATE_IM";

	/**
	 * The 30 000 ms count from the request and again from each non-final reply; they are not a
	 * limit on the whole import.
	 */
	static final long TIMEOUT_MS = 30_000;

	/** The kinds of data an import can ask for. */
	public enum EImportBlock { Accounts, Settings, CallLog, Contacts, Im, CallRecordings }

	public enum EMigrateImportState {
		Idle(false), Requested(false), ReceivingData(false), DataReceived(false), FilesReceived(false),
		/**
		 * States built with true are final: no further messages are handled, and MigrateCtrl
		 * accepts a new import.
		 */
		ImportSuccess(true), RequestDenied(true), RequestTimeout(true), ImportFailed(true);

		private final boolean mFinal;

		EMigrateImportState(boolean isFinal) {
			mFinal = isFinal;
		}

		public boolean isFinalState() {
			return mFinal;
		}
	}

	interface Listener {
		void onStateChanged(MigrateImport session, EMigrateImportState state);
	}

	private final Context mContext;
	private final IMigrateCtrlActions.EMigrateApp mApp;
	private final Set<EImportBlock> mBlocks;
	private final IImLocalStorage mImStorage;
	private final Listener mListener;
	private final Handler mHandler;
	private EMigrateImportState mState = EMigrateImportState.Idle;
	/**
	 * The same instance is both posted and removed, so removeCallbacks cancels exactly the pending
	 * timeout.
	 */
	private final Runnable mTimeout = () -> setState(EMigrateImportState.RequestTimeout);

	MigrateImport(@NonNull Context context, @NonNull IMigrateCtrlActions.EMigrateApp app, @NonNull Set<EImportBlock> blocks,
				  IImLocalStorage imStorage, @NonNull Listener listener, @NonNull Looper looper) {
		mContext = context;
		mApp = app;
		// An empty request means every block; for example, migrateImport(app) with no blocks asks
		// for all six kinds.
		mBlocks = blocks.isEmpty() ? EnumSet.allOf(EImportBlock.class) : EnumSet.copyOf(blocks);
		mImStorage = imStorage;
		mListener = listener;
		mHandler = new Handler(looper, this);
	}

	public Handler getHandler() {
		return mHandler;
	}

	public EMigrateImportState getState() {
		return mState;
	}

	/** Sends the request to the exporting app's service and starts the timeout. */
	void start() {
		ArrayList<String> blocks = new ArrayList<>();
		for (EImportBlock block : mBlocks) {
			blocks.add(block.name());
		}
		Intent request = new Intent(ACTION_MIGRATE)
				.setPackage(mApp.getPackageName())
				.putExtra(EXTRA_SOURCE, mContext.getPackageName())
				.putStringArrayListExtra(EXTRA_BLOCKS, blocks)
				.putExtra(EXTRA_REPLY_TO, new Messenger(mHandler));
		// The state and the timeout are set before startService, so a service that is missing or
		// throws still ends the session, as RequestTimeout once the timeout runs out.
		setState(EMigrateImportState.Requested);
		mHandler.postDelayed(mTimeout, TIMEOUT_MS);
		ComponentName started = null;
		try {
			started = mContext.startService(request);
		} catch (RuntimeException e) {
			Log.e(TAG, "start: cannot reach " + mApp.getPackageName(), e);
		}
		if (started == null) {
			Log.w(TAG, "start: no export service in " + mApp.getPackageName() + ", waiting for the timeout");
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// This also covers a reply that arrives after the timeout has already fired.
		if (mState.isFinalState()) {
			Log.w(TAG, "handleMessage: " + msg.what + " after the import ended in " + mState);
			return true;
		}
		// The timeout is cancelled before dispatch so that a final state leaves none pending; the
		// non-final cases re-arm it at the end.
		mHandler.removeCallbacks(mTimeout);
		switch (msg.what) {
			case MSG_DATA:
				setState(EMigrateImportState.ReceivingData);
				// A missing bundle or a failed IM write ends the session as ImportFailed without
				// waiting for MSG_DONE.
				if (!importData(msg.getData())) {
					setState(EMigrateImportState.ImportFailed);
					return true;
				}
				break;
			case MSG_DENIED:
				setState(EMigrateImportState.RequestDenied);
				return true;
			case MSG_DATA_SENT:
				setState(EMigrateImportState.DataReceived);
				break;
			case MSG_FILES_SENT:
				setState(EMigrateImportState.FilesReceived);
				break;
			case MSG_DONE:
				setState(EMigrateImportState.ImportSuccess);
				return true;
			default:
				// An unknown code still counts as a sign of life and re-arms the timeout below.
				Log.w(TAG, "handleMessage: unknown code " + msg.what);
				break;
		}
		mHandler.postDelayed(mTimeout, TIMEOUT_MS);
		return true;
	}

	private boolean importData(Bundle data) {
		if (data == null) {
			return false;
		}
		// The parcel classes belong to this app, so the bundle needs this class loader to unparcel
		// them.
		data.setClassLoader(ImDbStorioMigrationHelper.class.getClassLoader());
		Object im = data.getSerializable(KEY_IM);
		// Data without an IM parcel, or with IM not among the wanted blocks, is accepted with
		// nothing written.
		if (im instanceof ImDbStorioMigrationHelper.ImDbStorioParcel && mBlocks.contains(EImportBlock.Im)) {
			if (mImStorage == null || !mImStorage.migrationWrite((ImDbStorioMigrationHelper.ImDbStorioParcel) im)) {
				Log.e(TAG, "importData: IM data could not be written");
				return false;
			}
			Log.i(TAG, "importData: IM conversations imported: "
					+ ((ImDbStorioMigrationHelper.ImDbStorioParcel) im).conversationsParcels.size());
		}
		return true;
	}

	private void setState(EMigrateImportState state) {
		mState = state;
		Log.d(TAG, "import from " + mApp.getTitle() + ": " + state);
		// The listener runs synchronously inside setState, on whichever thread changed the state:
		// the caller of start, or the handler's looper for replies and the timeout.
		mListener.onStateChanged(this, state);
	}
}
