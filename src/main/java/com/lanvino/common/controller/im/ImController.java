package com.lanvino.common.controller.im;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.im.refactoring.ChatApi;
import com.lanvino.common.controller.im.refactoring.IChatApi;
import com.lanvino.common.controller.im.refactoring.IImData;
import com.lanvino.common.controller.im.refactoring.ImData;
import com.lanvino.common.controller.im.refactoring.roomdb.ChatRoomRepoImpl;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.Log;

/**
 * The IM controller: owns the IM data hub of the current owner (StorIO conversations and messages,
 * Room chat rooms) and the chat API that sends through the stack.
 */
public class ImController extends RCtrlBase<IImCtrlObserver, IImCtrlEvents> implements IImCtrlEvents {
	private static final String TAG = "ImController";

	private ImData mImData;
	private ChatApi mChatApi;
	private String mOwner;

	public ImController(@NonNull Context context) {
		super(context);
	}

	/**
	 * The IM data is opened on first use, once the controller hub is up: the IM storage asks the migrate
	 * controller through Controllers whether the legacy database is to be converted.
	 */
	private synchronized void openImData() {
		String owner = Settings.get(getContext()).getOwner();
		if (mImData != null && owner.equals(mOwner)) {
			return;
		}
		// Provisioning login and logout change the owner: the former owner's IM data closes, the new owner's opens.
		boolean reopen = mImData != null;
		if (reopen) {
			mChatApi.destroy();
			mImData.destroy();
		}
		mOwner = owner;
		ChatRoomRepoImpl chatRoomRepo = new ChatRoomRepoImpl(getContext());
		// Room 1 deadlocks when a database is closed while its first open runs (the repository's constructor starts
		// a query on it), so each one is opened here, before anything can close it.
		chatRoomRepo.getImDb().getOpenHelper().getWritableDatabase();
		if (!TextUtils.isEmpty(owner)) {
			chatRoomRepo.changeOwner(owner);
			chatRoomRepo.getImDb().getOpenHelper().getWritableDatabase();
		}
		// The StorIO database is named after its repository: one per owner.
		mImData = new ImData(getContext(), TextUtils.isEmpty(owner) ? "im_storio" : "im_storio_" + owner, chatRoomRepo);
		mChatApi = new ChatApi(getContext(), mImData, this::currentStackManager);
		Log.d(TAG, "IM data ready for owner '" + owner + "'");
		if (reopen && isControllerReady()) {
			mChatApi.start();
		}
	}

	@Override
	public void onReadyCtrl() {
		super.onReadyCtrl();
		openImData();
		mChatApi.start();
	}

	@Override
	public void onDestroyCtrl() {
		if (mChatApi != null) {
			mChatApi.destroy();
		}
		if (mImData != null) {
			mImData.destroy();
		}
		super.onDestroyCtrl();
	}

	private SipStackManager currentStackManager() {
		return getStackManager();
	}

	@Override
	public IImData getImData() {
		openImData();
		return mImData;
	}

	@Override
	public IChatApi getChatApi() {
		openImData();
		return mChatApi;
	}

	@Override
	public IImCtrlEvents getEvents() {
		return this;
	}
}
