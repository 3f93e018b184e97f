/*
 * Implements a registration channel that keeps one remote-sync websocket connection listing the
 * active accounts as "tel:" URIs. register and unregister first report a state to the observer,
 * then add or remove the account from an in-memory list. The first account opens and connects the
 * sync object. Later changes push the whole list with setAccounts, and removing the last account
 * disconnects. Every list and connection operation is skipped when RemoteSyncUtil.checkFeature is
 * false. The handler only logs the server events.
 */
package com.lanvino.common.controller.accounts_v2.core.registration.channels.sms_api;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts_v2.core.AccountData;
import com.lanvino.common.controller.accounts_v2.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts_v2.core.registration.actions.IRegistrationAction;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.AbstractRegistrationChannel;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannelObserver;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.remotesync.RemoteSyncUtil;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.counterpath.sdk.SipRemoteSync;
import com.counterpath.sdk.SipRemoteSyncApi;
import com.counterpath.sdk.android.SipPhoneAndroid;
import com.counterpath.sdk.handler.SipRemoteSyncHandler;
import com.counterpath.sdk.pb.Remotesync;
import com.counterpath.sdk.pb.WebSocketSettings;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SmsApiRegistrationChannelImpl extends AbstractRegistrationChannel
{
	private static final String TAG = "SmsApiRegistrationChannelImpl";
	/**
	 * Accounts registered through this channel, in registration order; that order is the order
	 * sent to setAccounts. add does not check for duplicates.
	 */
	private final List<AccountData> mActiveAccountsList = new ArrayList<>();
	private boolean mIsRemoteSyncConnectionCreated;
	private SipRemoteSync mRemoteSync;
	private SipRemoteSyncApi mRemoteSyncApi;
	/**
	 * Guards creation of the sync object with the handler and removal of that handler, so the two
	 * do not interleave across threads.
	 */
	private final Object mLockOnRemoveHandler = new Object();

	/**
	 * Connection states arrive as ints; getConnectionStateAsString maps 0 to 3 to names for
	 * logging.
	 */
	SipRemoteSyncHandler mSipRemoteSyncHandler = new SipRemoteSyncHandler.SipRemoteSyncAdapter()
	{
		@Override
		public void onConnectionState(SipRemoteSync sipSync, Remotesync.RemoteSyncEvents.ConnectionStateEvent args)
		{
			super.onConnectionState(sipSync, args);

			Log.d(TAG, "onConnectionState: new state:" + getConnectionStateAsString(args.getCurrentState())
							+ " prev state:" + getConnectionStateAsString(args.getPreviousState()));
			if (args.getCurrentState() == 2 || args.getCurrentState() == 1)
			{

			}
			else if (args.getCurrentState() == 0)
			{
				Log.d(TAG, "onConnectionState: connection was lost");
			}
			else
			{

			}
		}

		@Override
		public void onSetAccounts(SipRemoteSync sipRemoteSync, Remotesync.RemoteSyncEvents.SetAccountsEvent setAccountsEvent)
		{
			super.onSetAccounts(sipRemoteSync, setAccountsEvent);
			Log.d(TAG, "onSetAccounts - reqID:" + setAccountsEvent.getRequestID());
		}

		@Override
		public void onError(SipRemoteSync sipSync, Remotesync.RemoteSyncEvents.OnErrorEvent event)
		{
			super.onError(sipSync, event);
			Log.d(TAG, "onError - reqID:" + event.getRequestID() + " " + event.getErrorCode() + ": " + event.getErrorMessage());
		}

	};

	public SmsApiRegistrationChannelImpl(
		@NonNull Context context,
		@NonNull SipPhoneAndroid sipPhone,
		@NonNull AccountData account,
		@NonNull IRegistrationChannelObserver observer, IRegistrationChannelState channelState)
	{
		super(context, sipPhone, account, observer,channelState);
	}

	@Override
	public ERegistrationChannel getChannel()
	{
		return ERegistrationChannel.SmsApi;
	}

	@Override
	@NonNull
	public Map<ERegistrationChannelData, Object> getData()
	{
		return super.getData();
	}

	@Override
	@NonNull
	public Set<EAccountSetting> getAccountSettings()
	{
		return EnumSet.noneOf(EAccountSetting.class);
	}

	@Override
	@NonNull
	public Set<ESetting> getGlobalSettings()
	{
		return EnumSet.noneOf(ESetting.class);
	}

	@Override
	public void register()
	{
		// Registering is reported before any connection work and does not wait for the server;
		// unregister likewise reports Unregistered at once.
		mObserver.onStateChanged(
			ESmsApiRegistrationState.Registering,
			null);
		registerAccount(mAccountDataRef.get());
	}

	@Override
	public void unregister()
	{
		mObserver.onStateChanged(
			ESmsApiRegistrationState.Unregistered,
			null);
		unregisterAccount(mAccountDataRef.get());
	}

	@Override
	public void destroy()
	{
		// Only disconnects; mActiveAccountsList keeps its entries.
		disconnect();
	}

	/**
	 * Order matters: obtain the API for the phone, create the sync object with the handler, apply
	 * the settings, then Connect.
	 */
	private void openConnection(@NonNull final AccountData account)
	{
		Log.d(TAG, "openConnection acc: " + account.getStr(EAccountSetting.Nickname));
		mRemoteSyncApi = SipRemoteSyncApi.get(mSipPhoneAndroidRef.get());
		synchronized (mLockOnRemoveHandler)
		{
			mRemoteSync = mRemoteSyncApi.Create(mSipRemoteSyncHandler);
		}
		Remotesync.RemoteSyncSettings settings = configureSettings(account);
		mRemoteSync.ConfigureSettings(settings);
		mRemoteSync.Connect();
		mIsRemoteSyncConnectionCreated = true;
	}

	private Remotesync.RemoteSyncSettings configureSettings(AccountData account)
	{
		// The websocket URL and password come from the account; payload logging is turned off, and
		// only this one account's URI is added.
		String remoteSyncServer = account.getStr(EAccountSetting.RemoteSyncServer);
		String remoteSyncPassword = account.getStr(EAccountSetting.RemoteSyncPassword);
		Remotesync.RemoteSyncSettings settings = new Remotesync.RemoteSyncSettings();
		WebSocketSettings websocketSettings = new WebSocketSettings();
		websocketSettings.setWebSocketURL(remoteSyncServer);
		websocketSettings.setLogJSONPayload(false);
		settings.setWebSocketSettings(websocketSettings);
		settings.setPassword(remoteSyncPassword);
		settings.addAccount(createAccountSyncString(account));
		return settings;
	}

	private String createAccountSyncString(AccountData account)
	{
		// For example, user name "1001" gives "tel:1001".
		return "tel:" + account.getStr(EAccountSetting.UserName);
	}

	private void disconnect()
	{
		// With the feature off, nothing is disconnected and the handler stays attached.
		if (!RemoteSyncUtil.checkFeature())
		{
			Log.d(TAG, "feature disabled");
			return;
		}
		synchronized (mLockOnRemoveHandler)
		{
			if (mRemoteSyncApi != null)
			{
				mRemoteSyncApi.removeHandler(mSipRemoteSyncHandler);
			}
		}
		if (mRemoteSync != null)
		{
			mRemoteSync.Disconnect();
		}
		mIsRemoteSyncConnectionCreated = false;
	}

	private void registerAccount(AccountData account)
	{
		if (!RemoteSyncUtil.checkFeature())
		{
			return;
		}

		mActiveAccountsList.add(account);

		// Example: the first register makes the size 1, so openConnection runs for that account. A
		// second makes the size 2 with mRemoteSync set, so both URIs go to setAccounts. A size
		// above 1 with mRemoteSync null opens a connection configured with only the new account.
		if (mActiveAccountsList.size() > 1 && mRemoteSync != null)
		{
			List<String> accounts = new ArrayList<>(mActiveAccountsList.size());
			for (AccountData activeAccount : mActiveAccountsList)
			{
				accounts.add(createAccountSyncString(activeAccount));
			}
			mRemoteSync.setAccounts(accounts);
		}
		else  //new account
		{
			openConnection(account);
		}
	}

	private void unregisterAccount(AccountData account)
	{
		if (!RemoteSyncUtil.checkFeature())
		{
			return;
		}
		// remove uses AccountData equality and drops only the first match.
		mActiveAccountsList.remove(account);
		if (mRemoteSync != null)
		{
			// When the last account leaves, the connection is closed. mRemoteSync keeps its
			// reference, and a later first register opens a new one.
			if (mActiveAccountsList.isEmpty())
			{
				disconnect();
			}
			else
			{
				List<String> accounts = new ArrayList<>(mActiveAccountsList.size());
				for (AccountData activeAccount : mActiveAccountsList)
				{
					accounts.add(createAccountSyncString(activeAccount));
				}
				mRemoteSync.setAccounts(accounts);
			}
		}
	}

	private String getConnectionStateAsString(int state)
	{
		switch (state)
		{
			case 0:
				return "Disconnected";
			case 1:
				return "Connecting";
			case 2:
				return "Connected";
			case 3:
				return "Failed";
		}
		// Any state outside 0 to 3 is logged as "Unknown".
		return "Unknown";
	}

	@Override
	protected void createAction(IRegistrationAction action)
	{

	}

	@Override
	public void create()
	{

	}

	@Override
	protected void deleteAction(IRegistrationAction action)
	{

	}

	@Override
	public void delete()
	{

	}

	@Override
	protected void destroyAction(IRegistrationAction action)
	{

	}

	@Override
	protected ERegistrationState getState()
	{
		return null;
	}

	@Override
	protected void registerAction(IRegistrationAction action)
	{

	}

	@Override
	protected void stateChangeAction(IRegistrationAction action)
	{
	}

	@Override
	protected void unregisterAction(IRegistrationAction action)
	{

	}
}
