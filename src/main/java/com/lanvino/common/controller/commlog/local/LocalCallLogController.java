/*
 * Serves the comm-log interface from the local call-log store. onStartCtrl builds the store API
 * and subscribes to its full list. Each emission replaces the in-memory snapshot and notifies
 * observers, and every read (positions, counts, lookups by id or by number) works on that
 * snapshot. Writes go to the store through blocking calls; the snapshot itself changes only
 * through onEntities. Positions follow the current filter, either all entries or missed ones only,
 * while id lookups, last-missed and last-dialed use the whole snapshot. Changes are applied to
 * copies of entries and written back through store.
 */
package com.lanvino.common.controller.commlog.local;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Size;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.calllog.CallLogApi;
import com.lanvino.common.controller.calllog.CallLogApiImpl;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.calllog.db.CallType;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.commlog.CommLog;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.contacts.buddy.XmppBuddy;
import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Validator;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The local call log: the Room store behind {@link CallLogApi}, with the comm-log view of it
 * (positions, missed-call count and read marks, filter, number forms) kept from the store's stream.
 */
public class LocalCallLogController extends RCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents>
		implements ICommLogCtrlEvents {

	private static final String TAG = "LocalCallLogController";

	/** Which entries the list positions run over. */
	public enum ECallLogFilterType {
		ALL,
		MISSED
	}

	/**
	 * Set in onStartCtrl; the methods that use it expect the controller to have been started.
	 */
	private CallLogApi mApi;
	/**
	 * Handle to the current store subscription, disposed before each resubscribe and on destroy.
	 */
	private Disposable mSubscription;
	/** The stored entries, newest first, as the store last emitted them. */
	private volatile List<CallLogEntity> mEntities = Collections.emptyList();
	/**
	 * Selects what getData returns, and so what every position-based method runs over.
	 */
	private ECallLogFilterType mFilterType = ECallLogFilterType.ALL;
	private CallLogDataObject mCommLogDataObject;
	/**
	 * Keyed by the number string exactly as given, with no sanitizing.
	 */
	private final Map<String, Contact.Type> mContactTypes = new HashMap<>();

	public LocalCallLogController(@NonNull Context context) {
		super(context);
	}

	@Override
	public ICommLogCtrlEvents getEvents() {
		return this;
	}

	@Override
	public void onStartCtrl(IController controller) {
		super.onStartCtrl(controller);
		// The API must exist before reloadCommLogData, which subscribes to it.
		mApi = new CallLogApiImpl(getContext(), controller);
		reloadCommLogData();
	}

	@Override
	public void onDestroyCtrl() {
		// Stops onEntities before the API it listens to is torn down; mApi is null here if the
		// controller was never started.
		dispose(mSubscription);
		if (mApi != null) {
			mApi.destroy();
		}
		super.onDestroyCtrl();
	}

	@Override
	public CallLogApi getApi() {
		return mApi;
	}

	//region List

	/** (Re)subscribes to the store; every change replaces the list and tells the observers. */
	@Override
	public void reloadCommLogData() {
		// Disposing first keeps at most one live subscription, so repeated reloads do not deliver
		// each emission twice.
		dispose(mSubscription);
		try {
			// The subscription is made on the io scheduler; a stream error is only logged, and the
			// last snapshot stays in place.
			mSubscription = mApi.getAll()
					.subscribeOn(Schedulers.io())
					.subscribe(this::onEntities, e -> Log.e(TAG, "call log stream failed", e));
		} catch (Throwable t) {
			// The BroadWorks enterprise DAO has no local list
			Log.w(TAG, "no local call log: " + t);
		}
	}

	private void onEntities(List<CallLogEntity> entities) {
		// The list reference is swapped whole through a volatile field, so a reader on another
		// thread sees either the old list or the new one.
		mEntities = entities;
		refreshCallList();
	}

	@Override
	public void refreshCallList() {
		// The count is taken once before notifying, so all observers receive the same number.
		final int missed = getMissedCallCount();
		// Each observer hears the list update, the cursor refresh and the missed count, in that
		// order.
		notifyObserver(o -> {
			o.onLogListUpdated();
			o.onCallLogCursorRefreshed();
			o.onMissedCallListUpdated(missed);
		});
	}

	/**
	 * Reads mEntities once so one call works on a single snapshot. Under MISSED a new list is
	 * built on each call. Example: for entries [missed, incoming, missed], positions 0 and 1 are
	 * the two missed entries.
	 */
	private List<CallLogEntity> getData() {
		List<CallLogEntity> all = mEntities;
		if (mFilterType != ECallLogFilterType.MISSED) {
			return all;
		}
		List<CallLogEntity> missed = new ArrayList<>();
		for (CallLogEntity e : all) {
			if (e.getCallType() == CallType.MISSED) {
				missed.add(e);
			}
		}
		return missed;
	}

	@Override
	public void setCallLogFilterType(ECallLogFilterType filterType) {
		mFilterType = filterType;
		// Observers are told so that lists re-read positions under the new filter.
		refreshCallList();
	}

	@Override
	public ECallLogFilterType getCallLogFilterType() {
		return mFilterType;
	}

	@Override
	public int getListSize() {
		return getData().size();
	}

	@Override
	public CallLogDataObject getCommLogItem(int position) {
		List<CallLogEntity> data = getData();
		// A position out of range, -1 included, gives null rather than an exception.
		return position >= 0 && position < data.size() ? toDataObject(data.get(position)) : null;
	}

	@Override
	public CallLogDataObject getCommLogItemById(int itemID) {
		// Searches the whole snapshot, so an entry hidden by the MISSED filter is still found.
		CallLogEntity e = findById(itemID);
		return e == null ? null : toDataObject(e);
	}

	@Override
	public int getCommLogItemPositionByID(int itemID) {
		// The position is within the filtered list, so an entry hidden by the MISSED filter gives
		// -1.
		List<CallLogEntity> data = getData();
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).getId() == itemID) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public List<CallLogDataObject> getAllCallLogs() {
		List<CallLogDataObject> all = new ArrayList<>();
		// Ignores the filter and returns every entry in snapshot order.
		for (CallLogEntity e : mEntities) {
			all.add(toDataObject(e));
		}
		return all;
	}

	@Override
	public CallLogDataObject getLastMissedCall() {
		// The snapshot is newest first, so the first missed entry is the latest one.
		for (CallLogEntity e : mEntities) {
			if (e.getCallType() == CallType.MISSED) {
				return toDataObject(e);
			}
		}
		return null;
	}

	@Override
	public CallLogDataObject getLastDialedItem() {
		for (CallLogEntity e : mEntities) {
			// Status 1 covers every type except INCOMING and MISSED, so this is the newest such
			// entry.
			if (getCallStatus(e.getCallType()) == 1) {
				return toDataObject(e);
			}
		}
		return null;
	}

	/**
	 * Null when no entry in the whole snapshot has the id.
	 */
	private CallLogEntity findById(long id) {
		for (CallLogEntity e : mEntities) {
			if (e.getId() == id) {
				return e;
			}
		}
		return null;
	}

	/** 0 received, 1 placed, 2 missed. */
	private static int getCallStatus(CallType type) {
		// Every type except INCOMING and MISSED, OUTGOING included, counts as placed.
		switch (type) {
			case INCOMING:
				return 0;
			case MISSED:
				return 2;
			default:
				return 1;
		}
	}

	private CallLogDataObject toDataObject(CallLogEntity e) {
		// action gets the CallType ordinal, and transfer is 1 when a forwarded-to value exists.
		// Example: an outgoing entry with a forwarded-to number gets status 1 and transfer 1.
		CallLogDataObject o = new CallLogDataObject((int) e.getId(), e.getNumber(), e.getContactId(), e.getDisplayName(),
				e.getAccountNickname(), e.getNumberType(), e.getDate(), e.getCallType().ordinal(), getCallStatus(e.getCallType()),
				TextUtils.isEmpty(e.getForwardedTo()) ? 0 : 1, e.getDurationSeconds(), e.getRecordPath(), e.getForwardedTo(),
				e.getAccountDomain(), e.getAccountUsername(), e.getRemoteDomain(), e.getProvisioningUser(), e.getRemoteName());
		// The constructor has no parameter for this flag, so it is set afterwards.
		o.setHostedCollab(e.getHostedCollab());
		return o;
	}

	//endregion List

	//region Missed calls

	@Override
	public int getMissedCallCount() {
		// Counts over the whole snapshot, not the filtered list, and only missed entries still
		// flagged new.
		int count = 0;
		for (CallLogEntity e : mEntities) {
			if (e.getCallType() == CallType.MISSED && e.getNew()) {
				count++;
			}
		}
		return count;
	}

	@Override
	public int markRead(int position) {
		List<CallLogEntity> data = getData();
		// A bad position or an entry that is already read writes nothing and returns 0.
		if (position < 0 || position >= data.size() || !data.get(position).getNew()) {
			return 0;
		}
		// The position is looked up in the filtered list, so it refers to the same row the screen
		// shows.
		return store(Collections.singletonList(data.get(position)), e -> e.setNew(false));
	}

	@Override
	public int markAllRead() {
		// Every entry still flagged new is cleared, whatever its call type.
		List<CallLogEntity> unread = new ArrayList<>();
		for (CallLogEntity e : mEntities) {
			if (e.getNew()) {
				unread.add(e);
			}
		}
		return store(unread, e -> e.setNew(false));
	}

	//endregion Missed calls

	//region Changes

	private interface IEntityChange {
		void apply(CallLogEntity entity);
	}

	/** Applies the change to copies of the entries (same ids) and writes them back; returns their count. */
	private int store(List<CallLogEntity> entities, IEntityChange change) {
		for (CallLogEntity e : entities) {
			// The change is applied to a copy, so the entries in the current snapshot stay as they
			// are.
			CallLogEntity copy = e.copy(e.getNumber(), e.getNumberType(), e.getCallType(), e.getDate(), e.getDurationSeconds(),
					e.getContactId(), e.getDisplayName(), e.getProvisioningUser(), e.getAccountNickname(), e.getAccountUsername(),
					e.getAccountDomain(), e.getRemoteDomain(), e.getRemoteName(), e.getRecordPath(), e.getForwardedTo(),
					e.getHostedCollab(), e.getNew());
			// copy() takes no id, so the old id is set back on the copy to make the write target
			// the same entry.
			copy.setId(e.getId());
			change.apply(copy);
			// Each write blocks the caller's thread until it completes; the returned count is the
			// list size, not a count of confirmed writes.
			mApi.put(copy).blockingGet();
		}
		return entities.size();
	}

	private List<CallLogEntity> byNumber(String number) {
		List<CallLogEntity> found = new ArrayList<>();
		// An entry matches on the exact string or on equal sanitized forms; when the given number
		// sanitizes to empty, only an exact match counts.
		String sanitized = Validator.getSanitizedPhoneNumber(number);
		for (CallLogEntity e : mEntities) {
			if (TextUtils.equals(e.getNumber(), number)
					|| (!TextUtils.isEmpty(sanitized) && sanitized.equals(Validator.getSanitizedPhoneNumber(e.getNumber())))) {
				found.add(e);
			}
		}
		return found;
	}

	@Override
	public void deleteAllLog() {
		mApi.deleteAll().blockingGet();
	}

	/** -1 deletes all; otherwise the entries of that status (0 received, 1 placed, 2 missed). */
	@Override
	public void deleteCallLogByStatus(int status) {
		// -1 is the value for deleting everything.
		if (status == -1) {
			deleteAllLog();
			return;
		}
		List<CallLogEntity> doomed = new ArrayList<>();
		for (CallLogEntity e : mEntities) {
			if (getCallStatus(e.getCallType()) == status) {
				doomed.add(e);
			}
		}
		// One delete call covers all matching entries; with no matches the array is empty.
		mApi.delete(doomed.toArray(new CallLogEntity[0])).blockingGet();
	}

	@Override
	public void deleteLog(int itemID, String location, int logType) {
		CallLogEntity e = findById(itemID);
		if (e != null) {
			// The recording file is removed while the entry, and with it the file's path, is still
			// at hand.
			if (!TextUtils.isEmpty(e.getRecordPath())) {
				RecordingUtils.deleteFile(getContext(), e.getRecordPath());
			}
			mApi.delete(e).blockingGet();
		}
	}

	@Override
	public boolean deleteRecordingFile(int callLogId, String filename) {
		// The file goes first; if that fails, the entry keeps its path and false is returned.
		if (!RecordingUtils.deleteFile(getContext(), filename)) {
			return false;
		}
		CallLogEntity e = findById(callLogId);
		if (e != null) {
			// The path is cleared to an empty string. When no entry has that id, the result is
			// still true.
			store(Collections.singletonList(e), c -> c.setRecordPath(""));
		}
		return true;
	}

	@Override
	public CommLog generateCallLog(Account acc, String nNumber) {
		// With no account the nickname is empty, which makes validateCallLog fail later in
		// createNewLog.
		return new CommLog(acc == null ? "" : acc.getStr(EAccountSetting.Nickname), nNumber);
	}

	/** A placed call from the given record: stored as an outgoing entry of that account. */
	@Override
	public void createNewLog(ICommLog commLog) {
		// Only CommLog records are accepted, and only when both the account nickname and the
		// number are non-empty.
		if (!(commLog instanceof CommLog) || !commLog.validateCallLog()) {
			Log.w(TAG, "createNewLog: invalid record");
			return;
		}
		CommLog log = (CommLog) commLog;
		// Only number, type, account and read flag are set, and the rest keep the entity's
		// defaults. The entry is stored as already read.
		CallLogEntity entity = new CallLogEntity();
		entity.setNumber(log.getNumber());
		entity.setCallType(CallType.OUTGOING);
		entity.setAccountNickname(log.getAccountNickname());
		entity.setNew(false);
		mApi.put(entity).blockingGet();
	}

	@Override
	public int updateContactIdByPhoneNameAndNumber(String phoneName, String phoneNumber, @NonNull String contactId) {
		// Keeps the number matches whose display name equals the given name exactly;
		// TextUtils.equals treats two nulls as equal.
		List<CallLogEntity> found = new ArrayList<>();
		for (CallLogEntity e : byNumber(phoneNumber)) {
			if (TextUtils.equals(e.getDisplayName(), phoneName)) {
				found.add(e);
			}
		}
		return store(found, e -> e.setContactId(contactId));
	}

	@Override
	public int updateCommLog(String phoneNumber, String number) {
		// Every entry matching the old number, exactly or by sanitized form, gets the new number.
		return store(byNumber(phoneNumber), e -> e.setNumber(number));
	}

	@Override
	public int updateContactIdByPhoneNumber(String phoneNumber, @NonNull String contactId) {
		return store(byNumber(phoneNumber), e -> e.setContactId(contactId));
	}

	@Override
	public int updateContactNameById(String phoneName, @NonNull String contactId) {
		List<CallLogEntity> found = new ArrayList<>();
		for (CallLogEntity e : mEntities) {
			// contactId is non-null, so calling equals on it is fine even for entries with no
			// contact id.
			if (contactId.equals(e.getContactId())) {
				found.add(e);
			}
		}
		return store(found, e -> e.setDisplayName(phoneName));
	}

	@Override
	public int updateCallLogNameByPhoneNumber(String phoneNumber, String phoneName) {
		return store(byNumber(phoneNumber), e -> e.setDisplayName(phoneName));
	}

	@Override
	public int updateNumberTypeByNumberAndName(String sanitizedNumber, String phoneName, String type) {
		List<CallLogEntity> found = new ArrayList<>();
		for (CallLogEntity e : byNumber(sanitizedNumber)) {
			if (TextUtils.equals(e.getDisplayName(), phoneName)) {
				found.add(e);
			}
		}
		return store(found, e -> e.setNumberType(type));
	}

	@Override
	public int updateNumberType(String phoneNumber, @NonNull String type) {
		return store(byNumber(phoneNumber), e -> e.setNumberType(type));
	}

	/** Entries of this number with no contact yet get the item's contact id and name. */
	@Override
	public int updateGenericList(CallLogDataObject newData) {
		// With no contact id there is nothing to assign, so nothing is written and 0 is returned.
		if (TextUtils.isEmpty(newData.getContactId())) {
			return 0;
		}
		List<CallLogEntity> found = new ArrayList<>();
		for (CallLogEntity e : byNumber(newData.getNumber())) {
			// Entries already linked to a contact keep their id and name.
			if (TextUtils.isEmpty(e.getContactId())) {
				found.add(e);
			}
		}
		return store(found, e -> {
			e.setContactId(newData.getContactId());
			e.setDisplayName(newData.getName());
		});
	}

	/** No XMPP buddy lookup for local entries: the buddy list is matched by the buddy controller. */
	@Override
	public ArrayList<XmppBuddy> checkXMPPBuddiesOnly(CallLogDataObject newData) {
		return new ArrayList<>();
	}

	@Override
	public List<GenbandFriendDataObject> checkGenbandOnly(CallLogDataObject newData) {
		return new ArrayList<>();
	}

	/** Entries of the item's number are marked as a buddy's ("-5"). */
	@Override
	public int updateXMPPBuddies(ArrayList<XmppBuddy> xmppBuddies, CallLogDataObject newData) {
		// A null or empty list changes nothing. Otherwise every entry of the number gets the
		// marker, replacing any contact id it had.
		if (xmppBuddies == null || xmppBuddies.isEmpty()) {
			return 0;
		}
		return store(byNumber(newData.getNumber()), e -> e.setContactId("-5"));
	}

	/** Entries of the item's number are marked as a Genband friend's ("-3"). */
	@Override
	public int updateGenband(List<GenbandFriendDataObject> genBandFriends, CallLogDataObject newData) {
		if (genBandFriends == null || genBandFriends.isEmpty()) {
			return 0;
		}
		return store(byNumber(newData.getNumber()), e -> e.setContactId("-3"));
	}

	@Override
	public void addContactTypeForNumber(String number, Contact.Type contactType) {
		// Keyed by the raw number; a later call for the same number replaces the stored type.
		mContactTypes.put(number, contactType);
	}

	@Override
	public void removeContactTypeForNumber(String number) {
		mContactTypes.remove(number);
	}

	@Deprecated
	@Override
	public void setCommLogDataObject(CallLogDataObject dto) {
		mCommLogDataObject = dto;
	}

	@Deprecated
	@Override
	public CallLogDataObject getCommLogDataObject() {
		return mCommLogDataObject;
	}

	//endregion Changes

	//region Numbers

	@Override
	public String getNumberWithoutDomain(CallLogDataObject item) {
		String number = item.getNumber();
		int idx;
		// idx > 0 leaves a number that starts with '@' unchanged. Example: "1001@host" gives
		// "1001".
		if (number != null && (idx = number.indexOf('@')) > 0) {
			number = number.substring(0, idx);
		}
		return number;
	}

	@Override
	public String getNumberWithDomain(CallLogDataObject item) {
		String number = item.getNumber();
		// A number that already contains '@' is returned as is.
		if (number != null && !number.contains("@")) {
			// The remote host wins over the account domain; with neither, the number comes back
			// without a domain. Example: "1001" with remote host "h" gives "1001@h".
			String domain = TextUtils.isEmpty(item.getRemoteHost()) ? item.getAccountDomain() : item.getRemoteHost();
			if (!TextUtils.isEmpty(domain)) {
				number += "@" + domain;
			}
		}
		return number;
	}

	@Override
	public String getSanitizedNumberWithoutDomain(CallLogDataObject item) {
		return Validator.getSanitizedPhoneNumber(getNumberWithoutDomain(item));
	}

	@Override
	public String getSanitizedNumberWithDomain(CallLogDataObject item) {
		String number = getNumberWithDomain(item);
		int idx = number == null ? -1 : number.indexOf('@');
		// Only the user part is sanitized and the "@domain" suffix is kept unchanged. A number
		// with no '@' after its first character is sanitized whole.
		return idx > 0 ? Validator.getSanitizedPhoneNumber(number.substring(0, idx)) + number.substring(idx)
				: Validator.getSanitizedPhoneNumber(number);
	}

	//endregion Numbers

	/** No reminder scheduler exists for local entries: the request is only logged. */
	@Override
	public void scheduleCallReminder(@NonNull String reminderId, @NonNull String reminderTime, @NonNull String phoneNumber,
									 @Size(min = 1000) long millisSinceEpoch) {
		Log.d(TAG, "scheduleCallReminder " + reminderId + " at " + reminderTime + " for " + phoneNumber);
	}
}
