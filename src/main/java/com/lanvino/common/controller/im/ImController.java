package com.lanvino.common.controller.im;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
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

	public ImController(@NonNull Context context) {
		super(context);
	}

	@Override
	public void onStartCtrl(IController controller) {
		super.onStartCtrl(controller);
		String owner = Settings.get(getContext()).getOwner();
		ChatRoomRepoImpl chatRoomRepo = new ChatRoomRepoImpl(getContext());
		if (!TextUtils.isEmpty(owner)) {
			chatRoomRepo.changeOwner(owner);
		}
		// The StorIO database is named after its repository: one per owner.
		mImData = new ImData(getContext(), TextUtils.isEmpty(owner) ? "im_storio" : "im_storio_" + owner, chatRoomRepo);
		mChatApi = new ChatApi(getContext(), mImData, this::currentStackManager);
		Log.d(TAG, "IM data ready for owner '" + owner + "'");
	}

	@Override
	public void onReadyCtrl() {
		super.onReadyCtrl();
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
		return mImData;
	}

	@Override
	public IChatApi getChatApi() {
		return mChatApi;
	}

	@Override
	public IImCtrlEvents getEvents() {
		return this;
	}
}
