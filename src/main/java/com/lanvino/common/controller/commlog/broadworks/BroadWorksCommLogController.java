package com.lanvino.common.controller.commlog.broadworks;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.broadworks.IBroadworksCtrlActions;
import com.lanvino.common.controller.bw.IBWServiceMgtCtrlActions;
import com.lanvino.common.controller.calllog.CallLogApi;
import com.lanvino.common.controller.calllog.CallLogApiImpl;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.commlog.CommLog;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.contacts.buddy.XmppBuddy;
import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.BroadWorksObjectConversion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Call log controller backed by the BroadWorks XSI server. It keeps an in-memory copy of the
 * server's entries and stores each missed call's read state in a settings map keyed by external
 * entry ID.
 */
public class BroadWorksCommLogController extends RCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents>
		implements ICommLogCtrlEvents, IAccountsCtrlObserver, ISettingsObserver
{
	private static final String TAG = "BroadWorksCommLogController";
	private IController mController = null;
	private ISettingsCtrlActions mSettingsCtrl = null;
	private CallLogApiImpl mCallLogApi;
	/**
	 * Written by the reload and delete paths, which run on worker threads, and read by callers,
	 * hence the synchronized wrapper.
	 */
	private List<CallLogDataObject> mAllData = Collections.synchronizedList(new ArrayList<CallLogDataObject>());
	/**
	 * Filled only while the filter is MISSED; getData() ignores it otherwise.
	 */
	private List<CallLogDataObject> mFilteredData = new ArrayList<>();
	private CallLogDataObject mCallLogDataObject = null;
	private LocalCallLogController.ECallLogFilterType mCallLogFilterType;

	private Thread mRunningDeleteCallLogByStatusThread = null;
	private Thread mRunningDeleteCallLogByIdThread = null;
	private Thread mRunningReloadCallLogDataThread = null;
	/**
	 * Set by each reload and used to pick the delete endpoint. While NONE, deletes only change
	 * local data and log a warning.
	 */
	private CallLogServiceAPI mCurrentCallLogServiceAPI = CallLogServiceAPI.NONE;
	/**
	 * Never reset here, so the degraded-service message appears at most once per controller
	 * instance.
	 */
	private boolean mIsServiceDegradedMessageShown = false;

	private enum CallLogServiceAPI
	{
		NONE,
		BASIC,
		ENHANCED
	}

	/**
	 * Only the BroadWorks on/off switch is observed; it drives attaching and detaching the
	 * accounts observer.
	 */
	private final Set<ESetting> mObservedSettings = EnumSet.of(ESetting.BroadWorksEnabled);

	public BroadWorksCommLogController(@NonNull Context context)
	{
		super(context);
		mCallLogFilterType = LocalCallLogController.ECallLogFilterType.ALL;
	}

	@Override
	public void onStartCtrl(IController aController)
	{
		super.onStartCtrl(aController);
		mCallLogApi = new CallLogApiImpl(getContext(), aController);
		mController = aController;
		// The settings observer is attached even when BroadWorks is off, so turning it on later is
		// noticed in onSettingsChanged.
		mSettingsCtrl = (ISettingsCtrlActions) mController.getSettingsCtrl().getEvents();
		((ISettingsCtrlActions) mController.getSettingsCtrl().getEvents()).attachObserver(this, mObservedSettings);

		boolean bwEnabled = ((IBroadworksCtrlActions) mController.getBroadworksCtrl().getEvents()).isBroadworksEnabled();
		if(bwEnabled)
		{
			mController.getAccountsCtrl().getObservable().attachObserver(this);
			setCallLogFilterType(LocalCallLogController.ECallLogFilterType.ALL);
		}
	}

	@Override
	public void onDestroyCtrl()
	{
		super.onDestroyCtrl();
		mCallLogApi.destroy();
		((ISettingsCtrlActions) mController.getSettingsCtrl().getEvents()).detachObserver(this);
		mController.getAccountsCtrl().getObservable().detachObserver(this);
	}

	@Override
	public CallLogDataObject getCommLogItemById(int aCallLogID)
	{
		CallLogDataObject callLog = null;
		if(mAllData != null)
		{
			// Searches every entry, whatever the current filter.
			synchronized(mAllData)
			{
				for(CallLogDataObject callLogDataObject : mAllData)
				{
					if(callLogDataObject.getId() == aCallLogID)
					{
						callLog = callLogDataObject;
						break;
					}
				}
			}
		}
		return callLog;
	}

	@Override
	public CallLogDataObject getCommLogItem(int aPosition)
	{
		// Returns null when the current view is empty. Otherwise aPosition must lie within the
		// current view's size.
		if(getListSize() == 0)
			return null;

		return getData().get(aPosition);
	}

	@Override
	public int getCommLogItemPositionByID(int aCallLogID)
	{
		// Positions are relative to the filtered view, so the same ID can have different positions
		// under MISSED and ALL.
		final List<CallLogDataObject> callLog = getData();

		if(callLog != null)
		{
			for(int i = 0; i < callLog.size(); i++)
			{
				final CallLogDataObject item = callLog.get(i);
				if(item.getId() == aCallLogID)
					return i;
			}
		}
		return -1;
	}

	public int getListSize()
	{
		if(getData() == null)
			return 0;

		return getData().size();
	}

	private List<CallLogDataObject> getData()
	{
		// Only MISSED has its own list; every other filter type shows all entries.
		return mCallLogFilterType == LocalCallLogController.ECallLogFilterType.MISSED ? mFilteredData : mAllData;
	}

	public void deleteAllLog()
	{
		// A status of -1 means delete every entry, whatever its status.
		deleteCallLogByStatus(-1);
	}

	public void deleteLog(final int aCallLogID, String phoneNumber, final int aCallLogStatus)
	{
		// Only one delete-by-ID runs at a time. A request made while one is running is dropped,
		// not queued.
		if(mRunningDeleteCallLogByIdThread != null)
			return;

		//localyDelete...
		CallLogDataObject callLogDataObject = null;
		synchronized(mAllData)
		{
			for(CallLogDataObject callLog : mAllData)
			{
				if(callLog.getId() == aCallLogID)
				{
					callLogDataObject = callLog;
					break;
				}
			}
		}

		if(callLogDataObject == null)
			return;

		// Read the server-side ID before the entry leaves the list; the worker thread needs it for
		// the remote delete.
		final String entryID = callLogDataObject.getExternalEntryId();
		// The entry is removed locally first so the UI updates at once. If the server delete
		// fails, the reload in the catch block restores the server's view.
		mAllData.remove(callLogDataObject);
		refreshCallList();

		// 2 = missed call status
		if(aCallLogStatus == 2)
			updateMissedCallsIdMap(mAllData);

		mRunningDeleteCallLogByIdThread = new Thread(
				() -> {
					try
					{
						Account account = getBroadWorksAccount();
						String userName = account.getStr(EAccountSetting.BwUserName);
						String passWord = account.getStr(EAccountSetting.BwPassword);
						String domain = account.getStr(EAccountSetting.Domain);
						String xsiServer = mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer);

						switch(mCurrentCallLogServiceAPI)
						{
							case BASIC:
								BroadWorksConnectionManager.deleteBasicCallLog(aCallLogStatus,
										entryID,
										userName,
										domain,
										passWord,
										xsiServer);
								break;
							case ENHANCED:
								BroadWorksConnectionManager.deleteEnhancedCallLog(aCallLogStatus,
										entryID,
										userName,
										domain,
										passWord,
										xsiServer);
								break;
							default:
								Log.w(TAG, "Failed to delete call log [" + aCallLogStatus + ", id=" + entryID + "] - service unavailable!");
						}
					}
					catch(BroadWorksException e)
					{
						showMessage(e.getMessage());
						// Reloading resyncs the local list with whatever the server still holds
						// after the failed delete.
						reloadCommLogData();
					}
					// Clearing the field lets the next delete request start a new thread.
					mRunningDeleteCallLogByIdThread = null;
				},
				"DeleteCallLogByIdThread");
		mRunningDeleteCallLogByIdThread.start();
	}

	public void deleteCallLogByStatus(final int aCallLogStatus)
	{
		if(mRunningDeleteCallLogByStatusThread != null)
			return;
		//do local delete first
		if(aCallLogStatus == -1)
		{
			// Deleting all entries removes any missed calls too, so the missed-call map is rebuilt
			// below.
			mAllData.clear();
		}
		else
		{
			synchronized(mAllData)
			{
				for(Iterator<CallLogDataObject> iterator = mAllData.iterator(); iterator.hasNext(); )
				{
					CallLogDataObject callLogDataObject = iterator.next();
					if(callLogDataObject.getCallStatus() == aCallLogStatus)
					{
						iterator.remove();
					}
				}
			}
		}
		refreshCallList();

		// The read-state map only tracks missed calls, so it needs a rebuild only when missed
		// entries may have gone.
		if(aCallLogStatus == -1 || aCallLogStatus == 2)
			updateMissedCallsIdMap(mAllData);

		mRunningDeleteCallLogByStatusThread = new Thread(
				() -> {
					try
					{
						Account account = getBroadWorksAccount();
						String userName = account.getStr(EAccountSetting.BwUserName);
						String passWord = account.getStr(EAccountSetting.BwPassword);
						String domain = account.getStr(EAccountSetting.Domain);
						String xsiServer = mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer);

						switch(mCurrentCallLogServiceAPI)
						{
							case BASIC:
								BroadWorksConnectionManager.deleteBasicCallLogs(aCallLogStatus,
										userName,
										domain,
										passWord,
										xsiServer);
								break;
							case ENHANCED:
								BroadWorksConnectionManager.deleteEnhancedCallLogs(aCallLogStatus,
										userName,
										domain,
										passWord,
										xsiServer);
								break;
							default:
								Log.w(TAG, "Failed to delete call logs [" + aCallLogStatus + "] - service unavailable!");
						}
					}
					catch(BroadWorksException e)
					{
						showMessage(e.getMessage());
						reloadCommLogData();
					}
					mRunningDeleteCallLogByStatusThread = null;
				},
				"DeleteCallLogByStatusThread");
		mRunningDeleteCallLogByStatusThread.start();
	}

	public int markAllRead()
	{
		// Observers are notified only if at least one missed call was unread. The return value is
		// always 0.
		if(markAllMissedCallsAsRead() > 0)
			fireOnLogListUpdated();
		return 0;
	}

	public int markRead(int aCallLogID)
	{
		return 0;
	}

	public int getMissedCallCount()
	{
		return getNumberOfUnreadMissedCalls();
	}

	@Override
	public void createNewLog(final ICommLog aCommLog)
	{
		if(!aCommLog.validateCallLog())
		{
			return;
		}

		//do not create broadworkslog item
		reloadCommLogData();
	}

	public synchronized void reloadCommLogData()
	{
		// At most one reload runs at a time. Overlapping requests are dropped, and the running
		// reload supplies the fresh data.
		if(mRunningReloadCallLogDataThread != null)
			return;

		mRunningReloadCallLogDataThread = new Thread(() ->
		{
			try
			{
				Account account = getBroadWorksAccount();
				String userName = account.getStr(EAccountSetting.BwUserName);
				String passWord = account.getStr(EAccountSetting.BwPassword);
				String domain = account.getStr(EAccountSetting.Domain);
				String xsiServer = mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer);
				List<CallLogDataObject> logDataObjects = new ArrayList<>();
				boolean enhancedServiceSupported = ((IBWServiceMgtCtrlActions) mController.getBWServiceMgtCtrl().getEvents()).isEnhancedCallLogsSupported();
				boolean basicServiceSupported = ((IBWServiceMgtCtrlActions) mController.getBWServiceMgtCtrl().getEvents()).isBasicCallLogsSupported();

				if(enhancedServiceSupported && basicServiceSupported)
				{
					// we have both enhanced and basic APIs, start with enhanced and if it fails to get data -
					// fall back to basic and inform user that service is degraded
					try
					{
						// Enhanced is tried first. Any exception from it, not only
						// BroadWorksException, falls through to the basic API.
						logDataObjects = BroadWorksObjectConversion.toDataObjects(BroadWorksConnectionManager.loadEnhancedCallLogs(userName,
								domain,
								passWord,
								xsiServer));
						mCurrentCallLogServiceAPI = CallLogServiceAPI.ENHANCED;
					}
					catch(Exception e)
					{
						Log.w(TAG, "Load Enhanced call logs failed [" + e.getMessage() + "], try to switch to Basic call logs");
						if(!mIsServiceDegradedMessageShown)
						{
							mIsServiceDegradedMessageShown = true;
							showMessage(getContext().getString(R.string.tBroadWorksServiceDegraded));
						}
						// A failure here is a BroadWorksException and goes to the outer catch,
						// which leaves the service API at NONE.
						logDataObjects = BroadWorksObjectConversion.toDataObjects(BroadWorksConnectionManager.loadBasicCallLogs(userName,
								domain,
								passWord,
								xsiServer));
						mCurrentCallLogServiceAPI = CallLogServiceAPI.BASIC;
					}
				}
				else if(enhancedServiceSupported)
				{
					logDataObjects = BroadWorksObjectConversion.toDataObjects(BroadWorksConnectionManager.loadEnhancedCallLogs(userName,
							domain,
							passWord,
							xsiServer));
					mCurrentCallLogServiceAPI = CallLogServiceAPI.ENHANCED;
				}
				else if(basicServiceSupported)
				{
					logDataObjects = BroadWorksObjectConversion.toDataObjects(BroadWorksConnectionManager.loadBasicCallLogs(userName,
							domain,
							passWord,
							xsiServer));
					mCurrentCallLogServiceAPI = CallLogServiceAPI.BASIC;
				}
				else
				{
					mCurrentCallLogServiceAPI = CallLogServiceAPI.NONE;
				}

				// Bare numbers are qualified with the account domain, so "1001" on domain "host"
				// becomes "1001@host". Entries that already contain "@" are kept as they are.
				for(CallLogDataObject callLogDataObject : logDataObjects)
				{
					callLogDataObject.setAccountDomain(domain);
					String phoneNumber = callLogDataObject.getNumber();
					if(!TextUtils.isEmpty(phoneNumber))
					{
						if(!phoneNumber.contains("@"))
						{
							callLogDataObject.setNumber(phoneNumber + "@" + domain);
						}
					}
				}
				// Clear and refill happen only after a successful load. On a BroadWorksException
				// the previous entries stay.
				synchronized(mAllData)
				{
					mAllData.clear();
					mAllData.addAll(logDataObjects);
					// Sorted by CallLogDataObject's natural order. The "last" lookups below return the
					// first match in this order.
					Collections.sort(mAllData);
				}
			}
			catch(BroadWorksException e)
			{
				showMessage(e.getMessage());
				mCurrentCallLogServiceAPI = CallLogServiceAPI.NONE;
			}

			// Observers are notified and the missed map is rebuilt even when the load failed, so
			// the UI leaves its loading state.
			refreshCallList();
			updateMissedCallsIdMap(mAllData);
			// Clearing the field lets the next reload start.
			mRunningReloadCallLogDataThread = null;
		}, "ReloadCallLogDataThread");
		mRunningReloadCallLogDataThread.start();
	}

	private void showMessage(String aMessage)
	{
		Log.w(TAG, aMessage);
		Bundle bundle = new Bundle(1);
		// The message goes out as a coordinated event under the toast key, so it is shown
		// elsewhere, not on this worker thread.
		bundle.putString("SHOW_TOAST_KEY", aMessage);
		sendCoordinatedEvent(7, bundle);
	}

	public void scheduleCallReminder(@NonNull String mobile, @NonNull String contactId, @NonNull String withMessage, long aCallBackReminterVal)
	{
		throw new IllegalStateException("Empty implementation, undefined: We should not have interfaces with this many methods");
	}

	private void fireOnLogListUpdated()
	{
		notifyObserver(aObserver -> aObserver.onLogListUpdated());
	}

	private void fireOnMissedCallListUpdated(final int aNumberOfUnread)
	{
		notifyObserver(aObserver -> aObserver.onMissedCallListUpdated(aNumberOfUnread));
	}

	@Override
	public void onVpnConnectionFailed(final int aServerId, final String aErrorStatus)
	{
	}

	@Override
	public void onAccountsChanged(AccountsChangeInfo changeInfo)
	{
	}

	@Override
	public void onPrimaryAccountChanged(Account aChangedAccount)
	{
	}

	@Override
	public void onOwnerChanged()
	{

	}

	@Override
	public void onAccountStatusChanged(Account aChangedAccount, boolean final_notification)
	{
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail aChangedAccount)
	{
	}

	private Account getBroadWorksAccount() throws BroadWorksException
	{
		return ((IBroadworksCtrlActions) mController.getBroadworksCtrl().getEvents()).getBroadWorksAccount();
	}

	@Override
	public int updateCommLog(String aContactName, String aNumber)
	{
		return 0;
	}

	@Override
	public ICommLogCtrlEvents getEvents()
	{
		return this;
	}

	@Override
	public CommLog generateCallLog(final Account aAccount, String aNumber)
	{
		return null;
	}

	@Override
	public CallLogApi getApi()
	{
		return null;
	}

	private Map<String, Boolean> getMissedCallsIdMap()
	{
		return mSettingsCtrl.getMap(ESetting.BroadWorksMissedCallsIdMap, String.class, Boolean.class);
	}

	private void setMissedCallsIdMap(Map<String, Boolean> map)
	{
		mSettingsCtrl.set(ESetting.BroadWorksMissedCallsIdMap, map);
		// Every write of the map also pushes the new unread count to observers.
		fireOnMissedCallListUpdated(getNumberOfUnreadMissedCalls());
	}

	private Map<String, Boolean> getNewMissedCallsIdMap(List<CallLogDataObject> callLogDataObjects)
	{
		Map<String, Boolean> idMap = new HashMap<>();
		synchronized(callLogDataObjects)
		{
			for(CallLogDataObject callLogDataObject : callLogDataObjects)
			{
				if(callLogDataObject.getCallStatus() == 2)
				{
					// New missed calls start unread (true) until the user reads them.
					idMap.put(callLogDataObject.getExternalEntryId(), true);
				}
			}
		}
		return idMap;
	}

	private int getNumberOfUnreadMissedCalls()
	{
		int resultCount = 0;
		Map<String, Boolean> missedCallsIdMap = getMissedCallsIdMap();
		if(missedCallsIdMap != null)
		{
			for(Boolean b : missedCallsIdMap.values())
			{
				if(b)
				{
					resultCount++;
				}
			}
		}
		return resultCount;
	}

	private int markAllMissedCallsAsRead()
	{
		int resultCount = 0;
		Map<String, Boolean> missedCallsIdMap = getMissedCallsIdMap();
		if(missedCallsIdMap != null)
		{
			// Counts the entries that were unread before marking every entry read, so the result
			// is the number that changed.
			for(Map.Entry<String, Boolean> entry : missedCallsIdMap.entrySet())
			{
				if(entry.getValue())
				{
					resultCount++;
				}
				entry.setValue(false);
			}
		}
		setMissedCallsIdMap(missedCallsIdMap);
		return resultCount;
	}

	/**
	 * Rebuilds the map from the given list. Known IDs keep their stored read flag, new missed IDs
	 * start unread, and IDs no longer in the list are dropped.
	 */
	private void updateMissedCallsIdMap(List<CallLogDataObject> callLogDataObjectList)
	{
		Map<String, Boolean> newMissedCallsIdMap = getNewMissedCallsIdMap(callLogDataObjectList);
		Map<String, Boolean> existingIdMap = getMissedCallsIdMap();
		// With no stored map, every missed call in the list counts as unread.
		if(existingIdMap != null && !existingIdMap.isEmpty())
		{
			for(Map.Entry<String, Boolean> entry : newMissedCallsIdMap.entrySet())
			{
				String key = entry.getKey();
				if(existingIdMap.containsKey(key))
				{
					entry.setValue(existingIdMap.get(key));
				}
			}
		}

		setMissedCallsIdMap(newMissedCallsIdMap);
	}

	@Override
	public void onSettingsChanged(Set<ESetting> aChangedSettings)
	{
		if(aChangedSettings.contains(ESetting.BroadWorksEnabled))
		{
			final boolean bwEnabled = ((IBroadworksCtrlActions) mController.getBroadworksCtrl().getEvents()).isBroadworksEnabled();
			if(bwEnabled)
			{
				// The missed-only view is emptied and the filter is reset to ALL whenever
				// BroadWorks is switched on.
				mFilteredData.clear();
				mController.getAccountsCtrl().getObservable().attachObserver(this);
				setCallLogFilterType(LocalCallLogController.ECallLogFilterType.ALL);
			}
			else
			{
				// While BroadWorks is off, account changes are no longer observed. The cached
				// entries stay in memory.
				mController.getAccountsCtrl().getObservable().detachObserver(this);
			}
		}
	}

	@Override
	public void setCallLogFilterType(final LocalCallLogController.ECallLogFilterType aType)
	{
		mCallLogFilterType = aType;
		refreshCallList();
	}

	@Override
	public LocalCallLogController.ECallLogFilterType getCallLogFilterType()
	{
		return mCallLogFilterType;
	}

	// rebuild the filtered list for the current filter type and notify observers
	@Override
	public void refreshCallList()
	{
		// For any filter other than MISSED the list is left empty, because getData() then reads
		// mAllData directly.
		synchronized(mAllData)
		{
			mFilteredData.clear();
			if(mCallLogFilterType == LocalCallLogController.ECallLogFilterType.MISSED)
			{
				for(CallLogDataObject callLogDataObject : mAllData)
				{
					if(callLogDataObject.getCallStatus() == 2)
					{
						mFilteredData.add(callLogDataObject);
					}
				}
			}
		}
		fireOnLogListUpdated();
	}

	@Override
	public List<GenbandFriendDataObject> checkGenbandOnly(CallLogDataObject aCallLogItem)
	{
		return new ArrayList<>();
	}

	@Override
	public ArrayList<XmppBuddy> checkXMPPBuddiesOnly(CallLogDataObject aCallLogItem)
	{
		return new ArrayList<>();
	}

	@Override
	public int updateGenericList(CallLogDataObject aCallLogObject)
	{
		return 0;
	}

	@Override
	public int updateXMPPBuddies(ArrayList<XmppBuddy> aBuddies, CallLogDataObject aObject)
	{
		return 0;
	}

	@Override
	public int updateGenband(List<GenbandFriendDataObject> aGenband, CallLogDataObject aObject)
	{
		return 0;
	}

	@Override
	public int updateCallLogNameByPhoneNumber(String aAddress, String aDisplayName)
	{
		return 0;
	}

	@Override
	public int updateContactNameById(String aContactId, @NonNull String aDisplayName)
	{
		return 0;
	}

	@Override
	public int updateContactIdByPhoneNumber(String aAddress, @NonNull String aContactId)
	{
		return 0;
	}

	@Override
	public int updateContactIdByPhoneNameAndNumber(String aPhoneNumber, String aPhoneType, @NonNull String aContactName)
	{
		return 0;
	}

	@Override
	public int updateNumberType(String aPhoneNumber, @NonNull String aNewType)
	{
		return 0;
	}

	@Override
	public int updateNumberTypeByNumberAndName(String aPhoneNumber, String aOldType, String aNewType)
	{
		return 0;
	}

	@Override
	public boolean deleteRecordingFile(int aLogId, String aRecordingPath)
	{
		return true;
	}

	public CallLogDataObject getLastMissedCall()
	{
		// Returns the first missed entry in list order, not by comparing times.
		synchronized(mAllData)
		{
			for(CallLogDataObject callLogDataObject : mAllData)
			{
				if(callLogDataObject.getCallStatus() == 2)
				{
					return callLogDataObject;
				}
			}
		}
		return null;
	}

	@Override
	public CallLogDataObject getLastDialedItem()
	{
		// Returns the first entry with call status 1 in list order.
		synchronized(mAllData)
		{
			for(CallLogDataObject callLogDataObject : mAllData)
			{
				if(callLogDataObject.getCallStatus() == 1)
				{
					return callLogDataObject;
				}
			}
		}
		return null;
	}

	@Override
	public String getNumberWithDomain(CallLogDataObject aCallLogItem)
	{
		String number = aCallLogItem.getNumber();
		if(!number.contains("@"))
		{
			// The remote host takes precedence over the account domain when the number has no
			// domain.
			if(!TextUtils.isEmpty(aCallLogItem.getRemoteHost()))
			{
				number += "@" + aCallLogItem.getRemoteHost();
			}
			else
			{
				number += "@" + aCallLogItem.getAccountDomain();
			}
		}
		return number;
	}

	@Override
	public String getSanitizedNumberWithDomain(CallLogDataObject aCallLogItem)
	{
		return null;
	}

	@Override
	public String getNumberWithoutDomain(CallLogDataObject aCallLogItem)
	{
		String number = aCallLogItem.getNumber();
		int idx = -1;
		// The index must be greater than 0, so a number starting with "@" is returned unchanged.
		// "1001@host" becomes "1001", and null stays null.
		if(number != null && (idx = number.indexOf("@")) > 0)
		{
			number = (String)number.subSequence(0, idx);
		}
		return number;
	}

	@Override
	public String getSanitizedNumberWithoutDomain(CallLogDataObject aCallLogItem)
	{
		return null;
	}

	@Override
	public void addContactTypeForNumber(String aNumber, Contact.Type aType)
	{

	}

	@Override
	public CallLogDataObject getCommLogDataObject()
	{
		return mCallLogDataObject;
	}

	@Override
	public void setCommLogDataObject(CallLogDataObject aCallLogDataObject)
	{
		mCallLogDataObject = aCallLogDataObject;
	}

	@Override
	public void removeContactTypeForNumber(String aPhoneNumber)
	{

	}

	@Override
	public List<CallLogDataObject> getAllCallLogs()
	{
		return new ArrayList<>();
	}
}
