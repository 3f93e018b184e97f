/*
 * Runs both sides of moving data between apps of the family. For imports, migrateImport creates
 * one MigrateImport session at a time on the main looper and passes each of its states to
 * observers; a success is stored in settings so that the import stops being offered. For exports,
 * migrateExport checks the reply channel and the requester's package, then a heavy worker reads
 * the IM store and sends one data message and three status codes back. Both directions get their
 * IM store from the IM controller's data, and only when that data is an ImData.
 */
package com.lanvino.common.controller.migrate;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.im.refactoring.IImData;
import com.lanvino.common.controller.im.refactoring.IImLocalStorage;
import com.lanvino.common.controller.im.refactoring.ImData;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Migration between the apps of the family. Import: {@link #migrateImport} asks another app's
 * service for data and follows its answers (MigrateImport). Export: the service hands a "migrate"
 * request to {@link #migrateExport}, which answers the requester's Messenger with this app's data.
 */
public class MigrateCtrl extends RCtrlBase<IMigrateCtrlObserver, IMigrateCtrlActions> implements IMigrateCtrlActions {
	private static final String TAG = "MigrateCtrl";

	@Nullable
	private MigrateImport mImport;

	public MigrateCtrl(@NonNull Context context) {
		super(context);
	}

	@Override
	public boolean isImportEligible() {
		Settings settings = Settings.get(getContext());
		// A stored success, or any stored decision name such as NOT_IMPORTED, ends eligibility
		// before any package lookup runs.
		if (settings.getBool(ESetting.ImportCompleted) || !TextUtils.isEmpty(settings.getStr(ESetting.ImportDecision))) {
			return false;
		}
		return !getInstalledApps().isEmpty();
	}

	/** The apps of the family installed beside this one. */
	@NonNull
	public List<EMigrateApp> getInstalledApps() {
		List<EMigrateApp> installed = new ArrayList<>();
		PackageManager pm = getContext().getPackageManager();
		for (EMigrateApp app : EMigrateApp.values()) {
			try {
				// getPackageInfo throws NameNotFoundException for a package that is not installed,
				// so reaching the add means the app is present.
				pm.getPackageInfo(app.getPackageName(), 0);
				installed.add(app);
			} catch (PackageManager.NameNotFoundException e) {
				// not installed
			}
		}
		return installed;
	}

	@Override
	public void migrateImport(@NonNull EMigrateApp app, MigrateImport.EImportBlock... blocks) {
		// A session that has reached a final state may be replaced. While one is still running, it
		// keeps ownership and the new request is dropped.
		if (mImport != null && !mImport.getState().isFinalState()) {
			Log.w(TAG, "migrateImport: an import is already running (" + mImport.getState() + ")");
			return;
		}
		Set<MigrateImport.EImportBlock> wanted = EnumSet.noneOf(MigrateImport.EImportBlock.class);
		// Null or empty varargs leave the set empty, and MigrateImport turns an empty set into
		// every block.
		if (blocks != null) {
			wanted.addAll(Arrays.asList(blocks));
		}
		mImport = new MigrateImport(getContext(), app, wanted, getImStorage(), this::onImportStateChanged, Looper.getMainLooper());
		mImport.start();
	}

	private void onImportStateChanged(MigrateImport session, MigrateImport.EMigrateImportState state) {
		if (state == MigrateImport.EMigrateImportState.ImportSuccess) {
			// Storing success here is what makes isImportEligible return false from now on.
			Settings.get(getContext()).set(ESetting.ImportCompleted, true);
		}
		notifyObserver(observer -> observer.onImportStateChanged(state));
	}

	/**
	 * Answers a "migrate" request of another app of the family: the requested blocks this app
	 * holds go back in one data message, followed by the end-of-data, end-of-files and done codes.
	 * A request from an app signed otherwise, or without a reply Messenger, is denied or dropped.
	 */
	public void migrateExport(@NonNull Intent intent) {
		final Messenger replyTo = intent.getParcelableExtra(MigrateImport.EXTRA_REPLY_TO);
		final String source = intent.getStringExtra(MigrateImport.EXTRA_SOURCE);
		if (replyTo == null) {
			Log.w(TAG, "migrateExport: request without a reply channel from " + source);
			return;
		}
		// A requester passes only with a non-empty package name that is this app's own or is
		// signed with the same certificate. Any other requester gets MSG_DENIED, so its session
		// ends at once instead of at its timeout.
		if (!isTrustedRequester(source)) {
			Log.w(TAG, "migrateExport: request from " + source + " denied");
			send(replyTo, MigrateImport.MSG_DENIED, null);
			return;
		}
		final ArrayList<String> blocks = intent.getStringArrayListExtra(MigrateImport.EXTRA_BLOCKS);
		// If no worker takes the export, nothing is sent and the requester's session ends by its
		// own timeout.
		if (!offloadHeavyWork(() -> export(replyTo, blocks))) {
			Log.e(TAG, "migrateExport: export could not be scheduled");
		}
	}

	private void export(Messenger replyTo, @Nullable List<String> blocks) {
		Bundle data = new Bundle();
		IImLocalStorage imStorage = getImStorage();
		// A null list means every block. Only the IM block is ever filled, and only when IM
		// storage exists; any other request produces an empty data bundle.
		if ((blocks == null || blocks.contains(MigrateImport.EImportBlock.Im.name())) && imStorage != null) {
			data.putSerializable(MigrateImport.KEY_IM, imStorage.migrationRead());
		}
		// The && chain stops at the first failed send, so a requester that has gone away receives
		// nothing further.
		if (send(replyTo, MigrateImport.MSG_DATA, data)
				&& send(replyTo, MigrateImport.MSG_DATA_SENT, null)
				&& send(replyTo, MigrateImport.MSG_FILES_SENT, null)) {
			send(replyTo, MigrateImport.MSG_DONE, null);
		}
	}

	private boolean isTrustedRequester(@Nullable String source) {
		if (TextUtils.isEmpty(source)) {
			return false;
		}
		String own = getContext().getPackageName();
		return own.equals(source)
				|| getContext().getPackageManager().checkSignatures(own, source) == PackageManager.SIGNATURE_MATCH;
	}

	private static boolean send(Messenger replyTo, int what, @Nullable Bundle data) {
		Message message = Message.obtain(null, what);
		if (data != null) {
			message.setData(data);
		}
		try {
			replyTo.send(message);
			return true;
		} catch (RemoteException e) {
			// A RemoteException means the receiving process is gone; returning false lets export
			// stop its chain.
			Log.e(TAG, "send: requester is gone", e);
			return false;
		}
	}

	@Nullable
	private IImLocalStorage getImStorage() {
		IController controller = getController();
		IImData imData = controller == null ? null : controller.getImCtrl().getEvents().getImData();
		// Storage comes only from an ImData. Any other IImData, or no controller at all, yields
		// null: export then skips the IM block, and an import that receives IM data treats it as a
		// failed write.
		return imData instanceof ImData ? ((ImData) imData).getLocalStorage() : null;
	}

	@Override
	public IMigrateCtrlActions getEvents() {
		return this;
	}
}
