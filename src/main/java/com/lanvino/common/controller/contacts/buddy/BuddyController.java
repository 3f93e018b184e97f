/*
 * Keeps the app's buddy list: an in-memory map of XMPP roster entries and SIP contact extensions,
 * each with a presence. Entries are keyed by a buddy key built from the account nickname and the
 * remote address. XMPP buddies are created and changed by roster and vCard events from the XMPP
 * SDK. SIP buddies are rebuilt from the contacts database in the background by
 * loadSipBuddiesFromDB, which contacts, permission, account, settings and migration events
 * trigger. Presence and account-status callbacks update entries in place. Every list change goes
 * through fireOnBuddyListUpdated into a debounced subject, which refilters the data provider and
 * notifies observers; onStartCtrl, onReadyCtrl and onDestroyCtrl must run in that order.
 */
package com.lanvino.common.controller.contacts.buddy;

import android.Manifest;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.buddy.XmppBuddyObservables;
import com.lanvino.common.controller.contacts.buddy.v2.BuddyDataProvider;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contacts.local.data.ContactsDB;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.refactoring.BuddyKeyUtils;
import com.lanvino.common.controller.migrate.IMigrateCtrlObserver;
import com.lanvino.common.controller.migrate.MigrateImport;
import com.lanvino.common.controller.presence.BuddyPresence;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.OwnPresence;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.permission.PermissionsObservable;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.uireusable.datatypes.IPersonListItem;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.XmppApiRoster;
import com.counterpath.sdk.XmppApiVCard;
import com.counterpath.sdk.XmppRoster;
import com.counterpath.sdk.XmppVCard;
import com.counterpath.sdk.handler.XmppRosterHandler;
import com.counterpath.sdk.handler.XmppVCardHandler;
import com.counterpath.sdk.pb.Xmpproster;
import com.counterpath.sdk.pb.Xmppvcard;

import io.reactivex.Completable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Acts at once as the buddy controller's own events interface and as an observer of the accounts,
 * settings, presence, billing and migrate controllers. It is also the handler for XMPP roster and
 * vCard callbacks, which it registers per XMPP account in accountConnected and
 * onXmppRosterUpdateEvent.
 */
public class BuddyController extends RCtrlBase<IBuddyCtrlObserver, IBuddyCtrlEvents>
        implements IBuddyCtrlEvents, XmppRosterHandler, XmppVCardHandler, IAccountsCtrlObserver, ISettingsObserver, IPresenceCtrlObserver, IBillingCtrlObserver, IMigrateCtrlObserver {

    /**
     * Largest avatar height or width, in pixels, before onVCardFetched decodes the photo with a
     * sample size greater than 1.
     */
    private static final int DESIRED_AVATAR_DIM = 96;

    private static final String LOG_TAG = "BuddyController";

    /**
     * Main buddy store, keyed by ImpsUtils.getBuddyKey(nickname, address) and holding both XMPP
     * and SIP buddies. It is a concurrent map because the background SIP reload, SDK callbacks and
     * UI calls all read and write it.
     */
    private final ConcurrentHashMap<String, Buddy> mBuddyMap = new ConcurrentHashMap<>();
    /**
     * Buddies built from the account's own vCard, keyed by the account's UserName setting.
     * getBuddy(String) falls back to this map when a key is not in mBuddyMap.
     */
    private final ConcurrentHashMap<String, Buddy> mSelfInfo = new ConcurrentHashMap<>();
    private final SparseIntArray mVCardMap = new SparseIntArray();       // unique xmpp account handle (multi-acc): vCard (cpio) handle
    /**
     * Only changes to the ImPresence setting are delivered to onSettingsChanged.
     */
    private final Set<ESetting> mObservedSettings = EnumSet.of(ESetting.ImPresence);

    private EBuddyFilterType mBuddyFilterType;
    private EBuddyGroupType mBuddyGroupType;
    private IAccountsCtrlActions mAccountsCtrl;
    private IContactsCtrlEvents mContactsCtrl;
    private IPresenceCtrlEvents mPresenceController;

    /**
     * Subscription to the contacts API; each emission reloads SIP buddies. It is disposed in
     * onDestroyCtrl.
     */
    @Nullable
    private Disposable mContactsObserverDisposable;

    private IController mCtrl;
    /**
     * Main-thread handler used to create the data provider and to delay switchSipBuddies2NewAcc.
     * onDestroyCtrl clears every callback still queued on it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays null until the runnable posted in onStartCtrl has run on the main thread, so the
     * background paths check it for null before refiltering.
     */
    private BuddyDataProvider mDataProvider;

    /**
     * Holds the permission subscription and the debounced list-update subscription, so
     * onDestroyCtrl can end both with one dispose call.
     */
    private CompositeDisposable mSubscriptions = new CompositeDisposable();
    /**
     * Each value pushed here requests one list refresh; subscribeOnBuddyListChanged merges bursts
     * of them into one.
     */
    private Subject<Object> mBuddyListChangedSubject = PublishSubject.create();

    /**
     * The SIP reload that is running, if any. loadSipBuddiesFromDB disposes it before starting a
     * new one, so at most one reload is live.
     */
    @Nullable
    private Disposable mLoadSipBuddiesFromDbDisposable;

    public BuddyController(@NonNull Context ctx) {
        super(ctx);
    }

    /**
     * Turns a new-style buddy key into the old nickname-based key used by mBuddyMap. It reads the
     * account name and account type from the new key, finds the matching account and builds the
     * old key from that account's nickname and the key's IM address. It returns null when no such
     * account exists.
     */
    public static String getOldKeyByNew(String buddyKey) {
        String accountName = BuddyKeyUtils.getAccountFromNewBuddyKey(buddyKey);
        EAccountType accountType = BuddyKeyUtils.getAccountTypeFromBuddyKey(buddyKey);
        Account account = Controllers.get().accounts.getAccountForUserAtDomain(accountName, accountType);
        if (account != null) {
            String accountNickname = account.getStr(EAccountSetting.Nickname);
            String remoteAddress = BuddyKeyUtils.getImAdressFromNewBuddyKey(buddyKey);
            return ImpsUtils.getBuddyKey(accountNickname, remoteAddress);
        }
        return null;
    }

    @Override
    public void onStartCtrl(IController controller) {
        super.onStartCtrl(controller);
        mCtrl = controller;
        // The accounts, contacts and presence controllers are cached here; later methods use them
        // without checking for null, so they need onStartCtrl to have run first.
        mAccountsCtrl = (IAccountsCtrlActions) mCtrl.getAccountsCtrl().getEvents();
        mContactsCtrl = (IContactsCtrlEvents) mCtrl.getContactsCtrl().getEvents();
        mPresenceController = (IPresenceCtrlEvents) mCtrl.getPresenceCtrl().getEvents();
        mCtrl.getPresenceCtrl().getObservable().attachObserver(this);
        mCtrl.getAccountsCtrl().getObservable().attachObserver(this);
        ((ISettingsCtrlActions) mCtrl.getSettingsCtrl().getEvents()).attachObserver(this, mObservedSettings);
        mCtrl.getBillingCtrl().getObservable().attachObserver(this);
        mCtrl.getMigrateCtrl().getObservable().attachObserver(this);

        // Any change reported by the contacts API starts a full SIP reload; an error is only
        // logged, and after an error RxJava delivers no further changes on this subscription.
        mContactsObserverDisposable = mContactsCtrl.getContactsApi().getObservable()
                .subscribeOn(Schedulers.io())
                .subscribe(__ -> loadSipBuddiesFromDB(), e -> {
                    Log.e(LOG_TAG, "Error ", e);
                });
        // Both the filter and the grouping start at ALL, so every buddy is listed until a caller
        // narrows them.
        mBuddyFilterType = EBuddyFilterType.ALL;
        mBuddyGroupType = EBuddyGroupType.ALL;

        // The data provider is built on the main thread and not inline, so methods that use it
        // must tolerate null until this has run.
        mHandler.post(() -> {
            mDataProvider = new BuddyDataProvider();
        });
    }

    @Override
    public void onReadyCtrl() {
        super.onReadyCtrl();

        // The first SIP load happens only when the global ImPresence setting is on; otherwise
        // buddies are first loaded when a later event calls loadSipBuddiesFromDB.
        if (((ISettingsCtrlActions) mCtrl.getSettingsCtrl().getEvents()).getBool(ESetting.ImPresence)) {
            loadSipBuddiesFromDB();
        }
        // Nothing reaches observers through fireOnBuddyListUpdated until this subscription exists,
        // because a PublishSubject does not replay earlier items.
        subscribeOnBuddyListChanged();

        // Once READ_CONTACTS is granted, the contacts database can be read, so SIP buddies are
        // rebuilt; other permissions and denials are filtered out.
        mSubscriptions.add(
                PermissionsObservable.INSTANCE.getObservable()
                        .filter(permissionWrapper -> TextUtils.equals(permissionWrapper.getPermission(), Manifest.permission.READ_CONTACTS))
                        .filter(permissionWrapper -> permissionWrapper.getGranted())
                        .subscribe(__ -> loadSipBuddiesFromDB(), e -> {
                            Utils.crashInDebug(LOG_TAG, e);
                        })
        );
    }

    @Override
    public void onDestroyCtrl() {
        super.onDestroyCtrl();
        Log.d(LOG_TAG, "shutdown()");
        // Detaches from the same controllers that onStartCtrl attached to, so none of them calls
        // back into a destroyed controller.
        mCtrl.getPresenceCtrl().getObservable().detachObserver(this);
        mCtrl.getAccountsCtrl().getObservable().detachObserver(this);
        ((ISettingsCtrlActions) mCtrl.getSettingsCtrl().getEvents()).detachObserver(this);
        mCtrl.getBillingCtrl().getObservable().detachObserver(this);
        mCtrl.getMigrateCtrl().getObservable().detachObserver(this);
        dispose(mContactsObserverDisposable);
        dispose(mLoadSipBuddiesFromDbDisposable);
        // mBuddyMap and mVCardMap are emptied; the vCard handles cached per XMPP account are
        // forgotten, and new ones are created if roster events arrive again.
        mBuddyMap.clear();
        mVCardMap.clear();
        mSubscriptions.dispose();
        // Drops every queued main-thread callback, including a pending switchSipBuddies2NewAcc and
        // the data-provider creation if it has not run yet.
        mHandler.removeCallbacksAndMessages(null);
    }

    // **************************************
    // ************ IPresenceCtrl ***********
    // **************************************

    @Override
    public void onRemoteEndPresenceChanged(String accountName, String imAddress, EPresenceStatus status, String note) {
        // The address is normalised with unSipAddress first, so the key built next can match the
        // keys stored in mBuddyMap.
        imAddress = ImpsUtils.unSipAddress(imAddress);
        String buddyKey = ImpsUtils.getBuddyKey(accountName, imAddress);
        if (mBuddyMap.containsKey(buddyKey)) {
            // Only buddies already in the map are updated; presence for an unknown address is
            // dropped, and no buddy is created for it.
            Buddy buddy = mBuddyMap.get(buddyKey);
            BuddyPresence buddyPresence = buddy.getPresence();
            if (buddyPresence != null) {
                buddyPresence.setStatus(status);
                buddyPresence.setPresenceNote(note);
            } else {
                buddyPresence = new BuddyPresence();
                buddyPresence.setStatus(status);
                buddyPresence.setPresenceNote(note);
            }
            buddy.setPresence(buddyPresence);
            fireOnBuddyPresenceChanged(buddy);
        }

        // With the ONLINE filter, a status change can add a buddy to the visible list or take one
        // off it, so the whole list is refreshed. This happens even when the address was not in
        // the map.
        if (getBuddyFilterType() == EBuddyFilterType.ONLINE) {
            // if BUddy appears in list and all with Online filter mode - update buddy list
            fireOnBuddyListUpdated();
        }
    }

    // **************************************
    // ************ IBuddyCtrl ***********
    // **************************************

    @Override
    public boolean acknowledgeSubscriptionRequest(BuddyRequest request, IBuddyRequest.EXmppResponseType responseType) {
        // Answers an incoming XMPP subscription request. Accept adds or updates the roster entry
        // and then subscribes back; Block removes the buddy both locally and on the server before
        // rejecting the request. Any other response type does nothing. The method returns true in
        // every case, even when no roster exists for the account.
        Log.d(LOG_TAG, "acknowledgeSubscriptionRequest " + request + " " + responseType);
        boolean result = true;
        XmppRoster xmppRoaster = ImpsUtils.getXmppRoster(request.getAccountNickname());
        if (xmppRoaster != null) {
            String imAccount = request.getAccountNickname();
            String imAddress = request.getUri();
            String buddyName = request.getDisplayName();
            Buddy buddy = getBuddy(imAddress, imAccount);
            if (responseType == IBuddyRequest.EXmppResponseType.Accept) {
                xmppRoaster.acceptSubscriptionRequest(imAddress);
                // For a buddy that is already known, its current display name is kept on the
                // roster in place of the name sent with the request.
                if (buddy != null) {
                    buddyName = buddy.getDisplayName();
                    updateXmppRoster(imAccount, imAddress, buddyName);
                } else {
                    addXmppRoster(imAccount, imAddress, buddyName);
                }
                // Subscribing back after accepting lets this side receive the other user's
                // presence as well.
                mPresenceController.xmppSubscribe(imAccount, imAddress, buddyName, "");
            } else if (responseType == IBuddyRequest.EXmppResponseType.Block) {
                // The buddy is removed before the request is rejected, so the roster entry and
                // presence subscription are gone when the rejection goes out.
                removeBuddy(imAccount, imAddress, true);
                xmppRoaster.rejectSubscriptionRequest(imAddress);
            }
        } else {
            Log.e(LOG_TAG, "acknowledgeSubscriptionRequest - unexpected case, xmppRoaster is null!");
        }
        return result;
    }

    @Override
    public boolean addXmppBuddy(String accountName, String address, String displayName) {
        Log.d(LOG_TAG, "addNewBuddy(" + accountName + ", " + address + ", " + displayName);
        String firstName = "";
        String lastName = "";
        String contactId = "";
        if (!TextUtils.isEmpty(displayName) && displayName.contains(" ")) {
            String[] splitArray = displayName.split(" ");
            firstName = splitArray[0];
            for (int i = 1; i < splitArray.length; i++) {
                lastName += splitArray[i] + " ";
            }
            lastName = lastName.trim();
        } else {
            firstName = displayName != null ? displayName : "";
        }


        return addNewBuddyWithName(accountName, address, contactId, firstName, lastName, "", EAccountType.Xmpp);
    }

    @Override
    public boolean addNewBuddyWithName(String accountNickname, String imAddress, @NonNull String contactId,
                                       String firstName, String lastName, String requestNote, EAccountType accountType) {
        boolean result = false;
        String displayName = (firstName + " " + lastName).trim();
        String domain = null;
        Account account;
        if (TextUtils.isEmpty(accountNickname)) {
            account = getAccountFromImUri(imAddress);
            if (account != null) {
                accountNickname = account.getStr(EAccountSetting.Nickname);
                domain = account.getStr(EAccountSetting.Domain);
            }
        } else {
            account = mAccountsCtrl.getAccount(accountNickname);
            if (account != null) {
                domain = account.getStr(EAccountSetting.Domain);
            }
        }

        if (account != null) {
            if (accountType == EAccountType.Xmpp) {
                if (!imAddress.contains("@")) {
                    if (!TextUtils.isEmpty(domain)) {
                        imAddress = String.format("%s@%s", imAddress, domain);
                    } else {
                        Log.e(LOG_TAG, "addNewBuddyWithName - unexpected case, domain for: " + imAddress + " is NULL!");
                    }
                }
                if (account.isRegistered()) {

                    // This branch leaves mBuddyMap unchanged and fires no list update; XMPP
                    // buddies enter the map in onXmppRosterUpdateEvent.
                    addXmppRoster(accountNickname, imAddress, displayName);

                    // we should handle case when we already have subscribe request from this user - accept it
                    boolean isInBuddyRequest = false;
                    // If the other side has already asked to subscribe, accepting that pending
                    // request takes the place of sending a new subscription, and the loop stops at
                    // the first match.
                    for (BuddyRequest buddyRequest : mPresenceController.getBuddyRequestsList()) {
                        if (TextUtils.equals(buddyRequest.getAccountNickname(), accountNickname) &&
                                TextUtils.equals(buddyRequest.getUri(), imAddress)) {
                            isInBuddyRequest = true;
                            mPresenceController.handleXmppResponse(buddyRequest, IBuddyRequest.EXmppResponseType.Accept);
                            result = true;
                            break;
                        }
                    }

                    if (!isInBuddyRequest) {
                        // An empty display name is replaced by the address, so the subscription
                        // request always carries some name.
                        if (TextUtils.isEmpty(displayName)) {
                            displayName = imAddress;
                        }

                        result = mPresenceController.xmppSubscribe(accountNickname, imAddress, displayName, requestNote);
                    }
                }
            } else if (accountType == EAccountType.Sip) {
                // A SIP buddy is created in the map only after sipSubscribe succeeds; on failure
                // the map is left unchanged.
                result = mPresenceController.sipSubscribe(accountNickname, imAddress);
                if (result) {
                    SipBuddy sipBuddy = new SipBuddy();
                    String buddyKey = ImpsUtils.getBuddyKey(accountNickname, imAddress);
                    // Any existing entry under the same key is replaced. Its presence is carried
                    // over, and if it was a SipBuddy with a presence, its extension row is deleted
                    // from the contacts database before the new buddy is stored.
                    Buddy buddy = mBuddyMap.remove(buddyKey);
                    BuddyPresence buddyPresence = null;
                    if (buddy != null && buddy.getPresence() != null) {
                        buddyPresence = buddy.getPresence();
                        if (buddy instanceof SipBuddy) {
                            ContactsDB.get(getContext()).deleteExtension(((SipBuddy) buddy).getContactId());
                        }
                    } else {
                        buddyPresence = new BuddyPresence();
                    }
                    sipBuddy.setAccountNickname(accountNickname);
                    sipBuddy.setContactId(contactId);
                    sipBuddy.setFirstName(firstName);
                    sipBuddy.setLastName(lastName);
                    sipBuddy.setDisplayName(displayName);
                    sipBuddy.setImAddress(imAddress);

                    // This blocks the calling thread until the contact lookup finishes. When the
                    // contact exists, its photo and names replace the passed names, but the
                    // display name built from the passed first and last names stays.
                    Contact contact = mContactsCtrl.getContactsApi().getContact().byId(contactId).asMaybe().blockingGet();
                    if (contact != null) {
                        sipBuddy.setImage(contact.getPhotoAsMaybe(getContext()).blockingGet());
                        sipBuddy.setFirstName(contact.getFirstName());
                        sipBuddy.setLastName(contact.getLastName());
                    }
                    sipBuddy.setPresence(buddyPresence);
                    mBuddyMap.put(buddyKey, sipBuddy);
                }
                if (result) {
                    fireOnBuddyListUpdated();
                }
            }
        }
        return result;
    }

    @Override
    public void removeBuddy(String accountNickname, String imAddress, boolean removeFromServer) {
        Log.d(LOG_TAG, "removeBuddy " + accountNickname + " " + imAddress + " " + removeFromServer);

        if (TextUtils.isEmpty(accountNickname)) {
            Account account = getAccountFromImUri(imAddress);
            if (account != null) {
                accountNickname = account.getStr(EAccountSetting.Nickname);
            }
        }
        String buddyKey = ImpsUtils.getBuddyKey(accountNickname, imAddress);
        if (mBuddyMap.containsKey(buddyKey)) {
            List<Buddy> buddyList = new ArrayList<Buddy>();

            if (removeFromServer) {
                Buddy buddy = mBuddyMap.get(buddyKey);
                // For XMPP, the presence unsubscribe always goes out, but the local entry is
                // dropped only when a roster exists to remove the item from.
                if (buddy.getBuddyType() == Buddy.EBuddyType.XMPP) {
                    mPresenceController.xmppUnsubscribe(accountNickname, imAddress);
                    XmppRoster xmppRoaster = ImpsUtils.getXmppRoster(accountNickname);
                    if (xmppRoaster != null) {
                        xmppRoaster.removeRosterItem(imAddress);
                        mBuddyMap.remove(buddyKey);

                        // This assumes mDataProvider has been created by the runnable posted in
                        // onStartCtrl.
                        mDataProvider.refilter();
                    } else {
                        Log.e(LOG_TAG, "removeBuddy xmpp 1 - xmppRoaster is null!");
                    }
                } else if (buddy.getBuddyType() == Buddy.EBuddyType.SIP) {
                    mPresenceController.sipUnsubscribe(accountNickname, imAddress);
                    Buddy removedBuddy = mBuddyMap.remove(buddyKey);
                    if (removedBuddy instanceof SipBuddy) {
                        ContactsDB.get(getContext()).deleteExtension(((SipBuddy) removedBuddy).getContactId());
                    }
                    mDataProvider.refilter();
                }
                buddyList.add(buddy);
            }
        }
        fireOnBuddyListUpdated();
    }

    @Override
    public void editBuddyName(String accountNickname, String imAddress, String displayName) {
        String buddyKey = ImpsUtils.getBuddyKey(accountNickname, imAddress);
        if (mBuddyMap.containsKey(buddyKey)) {
            List<Buddy> buddyList = new ArrayList<Buddy>();
            Buddy buddy = mBuddyMap.get(buddyKey);
            buddy.setDisplayName(displayName);
            Account account = mAccountsCtrl.getAccount(accountNickname);
            if (account != null && account.isRegistered()) {
                updateXmppRoster(accountNickname, imAddress, displayName);
                fireOnBuddyListUpdated();
                buddyList.add(buddy);
            }
        }
    }

    @Override
    public Collection<Buddy> getAllBuddies() {
        return mBuddyMap.values();
    }

    @Override
    public ArrayList<Buddy> getListOfAllBuddies() {
        return getListOfBuddies(Buddy.EBuddyType.ALL, EBuddyGroupType.ALL, EBuddyFilterType.ALL, true);
    }

    @Override
    public ArrayList<Buddy> getListOfBuddies(Buddy.EBuddyType buddyType) {
        return getListOfBuddies(buddyType, EBuddyGroupType.ALL, mBuddyFilterType, true);
    }

    /**
     * Applies both the current grouping and the current filter type, the way the list screen shows
     * them.
     */
    ArrayList<Buddy> getListOfBuddies() {
        return getListOfBuddies(Buddy.EBuddyType.ALL, mBuddyGroupType, mBuddyFilterType, true);
    }

    @Override
    public List<Buddy> getListOfBuddies(@NonNull Buddy.EBuddyType buddyType,
                                        @NonNull EBuddyGroupType groupType,
                                        @NonNull EBuddyFilterType filterType) {
        return getListOfBuddies(buddyType, groupType, filterType, false);
    }

    @Override
    public List<IPersonListItem> getListOfBuddiesV2(@NonNull Buddy.EBuddyType buddyType,
                                                    @NonNull EBuddyGroupType groupType,
                                                    @NonNull EBuddyFilterType filterType) {
        return getListOfBuddiesNEW(buddyType, groupType, filterType);
    }

    @NonNull
    private ArrayList<Buddy> getListOfBuddies(@NonNull Buddy.EBuddyType buddyType,
                                              @NonNull EBuddyGroupType groupType,
                                              @NonNull EBuddyFilterType filterType,
                                              boolean sort) {
        ArrayList<Buddy> buddyList = new ArrayList<>();
        for (Buddy buddy : mBuddyMap.values()) {
            if (buddyType.applyFilter(buddy) && groupType.applyFilter(buddy) && filterType.applyFilter(buddy)) {
                buddyList.add(buddy);
            }
        }
        Collections.sort(buddyList);
        return buddyList;
    }

    @NonNull
    private ArrayList<IPersonListItem> getListOfBuddiesNEW(@NonNull Buddy.EBuddyType buddyType,
                                                           @NonNull EBuddyGroupType groupType,
                                                           @NonNull EBuddyFilterType filterType) {
        ArrayList<IPersonListItem> buddyList = new ArrayList<>();
        for (Buddy buddy : mBuddyMap.values()) {
            if (buddyType.applyFilter(buddy) && groupType.applyFilter(buddy) && filterType.applyFilter(buddy)) {
                buddyList.add(buddy);
            }
        }
        return buddyList;
    }


    @Override
    public Buddy getBuddy(String buddyKey) {
        Buddy buddy = mBuddyMap.get(buddyKey);
        if (buddy == null) {
            // Maybe trying to get self info
            String buddyName = ImpsUtils.getJidFromBuddyKey(buddyKey);
            buddy = mSelfInfo.get(buddyName);
        }
        return buddy;
    }

    @Override
    public Buddy getBuddyByNewKey(String buddyKey) {
        String oldBuddyKey = getOldKeyByNew(buddyKey);
        if (oldBuddyKey != null) {
            return getBuddy(oldBuddyKey);
        }
        return null;
    }

    @Override
    public Buddy getBuddy(String imAddress, String accountNickname) {
        if (TextUtils.isEmpty(accountNickname)) {
            Account account = getAccountFromImUri(imAddress);
            if (account != null) {
                accountNickname = account.getStr(EAccountSetting.Nickname);
            }
        }
        Buddy buddy = getBuddy(ImpsUtils.getBuddyKey(accountNickname, imAddress));

        if (buddy != null) {
            // For the "unknownAcc" placeholder nickname, a non-SIP match is accepted only when its
            // stored address equals the requested one. A SipBuddy is returned as it is, because
            // its key can be built from the bare number while its stored address carries a domain.
            if (TextUtils.equals(accountNickname, "unknownAcc")) {
                if (!TextUtils.equals(buddy.getImAddress(), imAddress) && !(buddy instanceof SipBuddy)) {
                    return null;
                }
            }
        }

        return buddy;
    }

    @Override
    @Nullable
    public Buddy getBuddy(@NonNull Buddy.EBuddyType type, @NonNull String phoneNumberOrName, @Nullable String contactName) {
        List<Buddy> buddies = getListOfBuddies(type);
        if (!buddies.isEmpty()) {
            List<Buddy> imAddressesBuddies = new ArrayList<>();
            List<Buddy> vCardsBuddies = new ArrayList<>();
            for (Buddy buddy : buddies) {
                if (TextUtils.equals(buddy.getImAddress(), phoneNumberOrName)) {
                    imAddressesBuddies.add(buddy);
                } else {
                    if (matchVCardNumber(phoneNumberOrName, buddy)) {
                        vCardsBuddies.add(buddy);
                    }
                }
            }
            for (Buddy buddy : imAddressesBuddies) {
                if (TextUtils.isEmpty(contactName) || TextUtils.equals(buddy.getDisplayName(), contactName)) {
                    return buddy;
                }
            }

            // Every entry here passed matchVCardNumber, which accepts only XmppBuddy instances, so
            // the cast cannot fail.
            for (Buddy buddy : vCardsBuddies) {
                String buddyName = buddy.getDisplayName();
                XmppBuddy xmppBuddy = (XmppBuddy) buddy;
                VCard vCard = xmppBuddy.getVCard();
                if (vCard != null && !TextUtils.isEmpty(vCard.getFormattedName())) {
                    buddyName = vCard.getFormattedName();
                }
                if (TextUtils.isEmpty(contactName) || TextUtils.equals(buddyName, contactName)) {
                    return buddy;
                }
            }
        }
        return null;
    }

    /**
     * True when any phone number on the buddy's vCard matches; non-XMPP buddies and buddies
     * without a vCard never match.
     */
    private static boolean matchVCardNumber(@NonNull String phoneNumber, @Nullable Buddy buddy) {
        if (buddy instanceof XmppBuddy) {
            XmppBuddy xmppBuddy = (XmppBuddy) buddy;
            VCard vCard = xmppBuddy.getVCard();
            if (vCard != null) {
                // Has a vCard, look at all numbers
                for (VCard.PhoneNumberType phoneNumberType : vCard.getPhoneList()) {
                    if (matchNumbers(phoneNumber, Validator.getSanitizedPhoneNumber(phoneNumberType.number))) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Matches either the raw input or the input with its domain removed and then sanitised. For
     * example, "1234@host" becomes "1234" before sanitising, so it can equal a vCard number that
     * sanitises to the same string.
     */
    private static boolean matchNumbers(@NonNull String phoneNumber, @Nullable String buddyNumber) {
        return phoneNumber.equals(buddyNumber) ||
                Validator.getSanitizedPhoneNumber(ImpsUtils.removeDomainFromAddress(phoneNumber)).equals(buddyNumber);
    }

    @Override
    public XmppBuddy getXmppBuddyByPhoneNumber(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            Log.e(LOG_TAG, "getXmppBuddyByPhoneNumber number is null/empty");
            return null;
        }

        phoneNumber = Validator.getSanitizedPhoneNumber(phoneNumber);
        for (Buddy buddy : mBuddyMap.values()) {
            if (buddy.getBuddyType() == Buddy.EBuddyType.XMPP) {
                XmppBuddy xmppBuddy = (XmppBuddy) buddy;
                VCard vCard = xmppBuddy.getVCard();
                if (vCard != null) {
                    for (VCard.PhoneNumberType phoneNumberType : vCard.getPhoneList()) {
                        if (phoneNumber.equals(Validator.getSanitizedPhoneNumber(phoneNumberType.number))) {
                            return xmppBuddy;
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public ArrayList<XmppBuddy> getXmppBuddiesByPhoneNumber(String phoneNumber) {
        ArrayList<XmppBuddy> xmppBuddies = new ArrayList<XmppBuddy>();
        if (TextUtils.isEmpty(phoneNumber)) {
            return xmppBuddies;
        }

        phoneNumber = Validator.getSanitizedPhoneNumber(phoneNumber);
        for (Buddy buddy : mBuddyMap.values()) {
            if (buddy.getBuddyType() == Buddy.EBuddyType.XMPP) {
                XmppBuddy xmppBuddy = (XmppBuddy) buddy;
                VCard vCard = xmppBuddy.getVCard();
                if (vCard != null) {
                    for (VCard.PhoneNumberType phoneNumberType : vCard.getPhoneList()) {
                        // The break stops at the first matching number, so a buddy whose vCard
                        // lists the same number twice is added only once.
                        if (phoneNumber.equals(Validator.getSanitizedPhoneNumber(phoneNumberType.number))) {
                            xmppBuddies.add(xmppBuddy);
                            break;
                        }
                    }
                }
            }
        }

        return xmppBuddies;
    }

    @Override
    public Buddy getSelfInfo(Account account) {
        // Reads by the account's UserName, the same key onVCardFetched uses when it stores self
        // info.
        return mSelfInfo.get(account.getStr(EAccountSetting.UserName));
    }

    @Override
    public IFilterableDataProvider<Buddy> getDataProvider() {
        return mDataProvider;
    }

    @Override
    public EBuddyFilterType getBuddyFilterType() {
        return mBuddyFilterType;
    }

    @Override
    public void setBuddyFilterType(EBuddyFilterType buddyFilterType) {
        mBuddyFilterType = buddyFilterType;
        mDataProvider.refilter();
        fireOnBuddyFilterChanged();
    }

    @Override
    public EBuddyGroupType getBuddyGroupType() {
        return mBuddyGroupType;
    }

    @Override
    public void setBuddyGroupType(EBuddyGroupType aBuddyGroupType) {
        mBuddyGroupType = aBuddyGroupType;
        mDataProvider.refilter();
    }

    @Override
    public int getNumberOfContactsWithPresence() {
        return mBuddyMap.size();
    }


    // **************************************
    // ********** XmppRosterHandler *********
    // **************************************

    @Override
    public void onXmppRosterUpdateEvent(final XmppRoster xmppRoster, final Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent event) {
        // The body runs through offloadLightWork. Within it, the vCard handler is registered, the
        // own vCard is fetched, and the added, removed and updated items are applied in that
        // order, followed by one list update.
        offloadLightWork(() -> {
            int addedCount = event.getAddedCount();
            int removedCount = event.getRemovedCount();
            int updatedCount = event.getUpdatedCount();
            Log.d(LOG_TAG, "onXmppRosterUpdateEvent - added: " + addedCount + ", removed: " + removedCount + ", updated: " + updatedCount);

            XmppAccount account = xmppRoster.getApi().getAccount();
            XmppApiVCard xmppApiVCard = XmppApiVCard.get(account);
            if (!xmppApiVCard.getHandlers().contains(this)) {
                xmppApiVCard.addHandler(this);
            }

            // mVCardMap is searched for this account's handle, so each XMPP account reuses one
            // vCard object and does not create a new one on every roster event.
            Integer xmppVCardHandle = null;
            for (int i = 0; i < mVCardMap.size(); i++) {
                if (mVCardMap.keyAt(i) == account.handle().get()) {
                    xmppVCardHandle = mVCardMap.valueAt(i);
                    break;
                }
            }

            XmppVCard vCard = null;
            if (xmppVCardHandle == null) {
                vCard = xmppApiVCard.newVCard();
                xmppVCardHandle = vCard.handle();
                mVCardMap.put(account.handle().get(), xmppVCardHandle);
            } else {
                vCard = xmppApiVCard.getVCard(xmppVCardHandle);
            }

            // An early return here happens after the vCard object is cached but before any buddy
            // change, so no list update is fired.
            SipStackManager sipMgr = getStackManager();
            if (sipMgr == null)
                return;
            String fullImAddress = "";
            Account imAcc = sipMgr.getRegistrationManager().getAccount(account);
            if (imAcc == null) {
                return;
            }
            String imAccountNickname = imAcc.getStr(EAccountSetting.Nickname);
            fullImAddress = ImpsUtils.getAddressWithDomain(imAcc);

            // The account's own vCard is fetched as well; onVCardFetched tells it apart by its JID
            // and passes it to the presence controller.
            vCard.fetchVCard(fullImAddress);

            for (int i = 0; i < addedCount; i++) {
                Xmpproster.RosterItem rosterItem = event.getAdded(i).getItem();
                String remoteAddress = ImpsUtils.getRemoteAddress(rosterItem.getAddress());
                // Each added item replaces any buddy under the same key. Its starting presence is
                // Offline when subscribed and Blocked otherwise.
                Buddy buddy = new XmppBuddy();
                buddy.setSubscription(rosterItem.getSubscription());
                buddy.setAccountNickname(imAccountNickname);
                buddy.setImAddress(remoteAddress);
                buddy.setDisplayName(rosterItem.getDisplayName());
                BuddyPresence presence = new BuddyPresence();
                presence.setStatus(buddy.isSubscribed() ? EPresenceStatus.Offline : EPresenceStatus.Blocked);
                buddy.setPresence(presence);
                String buddyKey = ImpsUtils.getBuddyKey(buddy);
                mBuddyMap.put(buddyKey, buddy);
                // A vCard is fetched only for a non-empty address with a non-zero subscription
                // value.
                if (!TextUtils.isEmpty(remoteAddress) && buddy.getSubscription() != 0) {
                    vCard.fetchVCard(remoteAddress);
                }

                XmppBuddyObservables.INSTANCE.notifyNewBuddy((XmppBuddy) buddy);

                Log.d(LOG_TAG, "onXmppRosterUpdateEvent - added " + remoteAddress + ", subscription: " + buddy.getSubscription());
            }
            for (int i = 0; i < removedCount; i++) {
                String remoteAddress = ImpsUtils.getRemoteAddress(event.getRemoved(i).getAddress());
                Log.d(LOG_TAG, "onXmppRosterUpdateEvent - removed " + remoteAddress);
                if (!TextUtils.isEmpty(remoteAddress)) {
                    // A removal of an address that is not in the map is only logged.
                    if (mBuddyMap.remove(ImpsUtils.getBuddyKey(imAccountNickname, remoteAddress)) == null) {
                        Log.e(LOG_TAG, "onXmppRosterUpdateEvent - unexpected case, " + remoteAddress + " NOT in buddy list!");
                    }
                }
            }
            for (int i = 0; i < updatedCount; i++) {
                Xmpproster.RosterItem rosterItem = event.getUpdated(i).getItem();
                String remoteAddress = ImpsUtils.getRemoteAddress(rosterItem.getAddress());
                int subscription = rosterItem.getSubscription();
                // An updated item changes the subscription and name of a buddy that is already in
                // the map; a vCard is still fetched when the address is non-empty and the
                // subscription is non-zero, even if the buddy is not in the map.
                Buddy buddy = mBuddyMap.get(ImpsUtils.getBuddyKey(imAccountNickname, remoteAddress));
                if (buddy != null) {
                    buddy.setSubscription(subscription);
                    buddy.setDisplayName(rosterItem.getDisplayName());
                    BuddyPresence presence = buddy.getPresence();
                    if (presence == null) {
                        presence = new BuddyPresence();
                    }
                    if (!buddy.isSubscribed()) {
                        presence.setStatus(EPresenceStatus.Blocked);
                    }
                }
                if (!TextUtils.isEmpty(remoteAddress) && subscription != 0) {
                    vCard.fetchVCard(remoteAddress);
                }

                Log.d(LOG_TAG, "onXmppRosterUpdateEvent - updated " + remoteAddress + ", subsription: " + subscription);
            }
            fireOnBuddyListUpdated();
        });
    }

    @Override
    public void onXmppRosterUpdateFailedEvent(final XmppRoster xmppRoster, Xmpproster.XmppRosterEvents.XmppRosterUpdateFailedEvent event) {
        Log.d(LOG_TAG, "onXmppRosterUpdateFailedEvent");
    }

    /**
     * Presence for roster entries is not read here; in this class, buddy presence changes through
     * onRemoteEndPresenceChanged.
     */
    @Override
    public void onXmppRosterPresenceEvent(final XmppRoster xmppRoster, Xmpproster.XmppRosterEvents.XmppRosterPresenceEvent event) {
    }

    @Override
    public void onXmppRosterErrorEvent(final XmppRoster xmppRoster, Xmpproster.XmppRosterEvents.XmppRosterErrorEvent event) {
        Log.d(LOG_TAG, "onXmppRosterErrorEvent: " + event.getErrorText());
    }

    @Override
    public void onXmppRosterSubscriptionRequestEvent(final XmppRoster xmppRoster, Xmpproster.XmppRosterEvents.XmppRosterSubscriptionRequestEvent event) {
        Log.d(LOG_TAG, "onXmppRosterSubscriptionRequestEvent " + event.getAddress());
        // Turns an incoming XMPP subscription request into a BuddyRequest for the presence
        // controller. Without a stack manager or a matching app account, the request is dropped.
        SipStackManager sipMgr = getStackManager();
        if (sipMgr == null) {
            return;
        }

        String remoteAddress = ImpsUtils.getRemoteAddress(event.getAddress());

        XmppAccount account = xmppRoster.getApi().getAccount();
        Account imAcc = sipMgr.getRegistrationManager().getAccount(account);
        if (imAcc == null) {
            return;
        }
        String impsAccNickname = imAcc.getStr(EAccountSetting.Nickname);

        String buddyKey = ImpsUtils.getBuddyKey(impsAccNickname, remoteAddress);
        Buddy buddy = mBuddyMap.get(buddyKey);
        // An unknown sender gets a temporary XmppBuddy that only supplies the display name for the
        // request; it is not put into mBuddyMap.
        if (buddy == null) {
            buddy = new XmppBuddy();
            buddy.setAccountNickname(impsAccNickname);
            buddy.setImAddress(remoteAddress);
        }

        if (buddy.getPresence() == null) {
            BuddyPresence presence = new BuddyPresence();
            presence.setStatus(EPresenceStatus.Blocked);
            buddy.setPresence(presence);
        }
        BuddyRequest buddyRequest = new BuddyRequest(remoteAddress, buddy.getDisplayName(), impsAccNickname, IBuddyRequest.EBuddyRequestType.Xmpp, true);

        mPresenceController.addNewBuddyRequest(buddyRequest, true);

        fireOnBuddyListUpdated();
    }

    @Override
    public void onXmppRosterUnsubscriptionRequestEvent(final XmppRoster xmppRoster, Xmpproster.XmppRosterEvents.XmppRosterUnsubscriptionRequestEvent event) {
    }


    // **************************************
    // ************ XmppVCardHandler ********
    // **************************************

    @Override
    public void onVCardFetched(XmppVCard vCard, Xmppvcard.XmppVCardEvents.VCardFetchedEvent event) {
        // Three guards come first: nothing is done after shutdown, while the global ImPresence
        // setting is off, or when the SDK account has no matching registered app account.
        if (getStackManager() == null) {
            Log.e(LOG_TAG, "onVCardFetched - after shutdown");
            return;
        }

        if (!((ISettingsCtrlActions) mCtrl.getSettingsCtrl().getEvents()).getBool(ESetting.ImPresence)) {
            Log.e(LOG_TAG, "onVCardFetched - global IMPS disabled");
            return;
        }

        Account acc = getRegisteredXmppAcc(vCard.getApi().getAccount());
        if (acc == null) {
            Log.d(LOG_TAG, "onVCardFetched - acc is null or not registered, skip operation");
            return;
        }
        String accName = acc.getStr(EAccountSetting.Nickname);
        Log.d(LOG_TAG, "onVCardFetched - jid: " + event.getJid() + ", acc: " + accName);

        Xmppvcard.XmppVCardDetail vCardDetail = event.getDetail();

        VCard myVCard = new VCard();
        myVCard.setAccount(accName);
        myVCard.setJid(event.getJid());
        myVCard.setOrganization(vCardDetail.getOrganization().getName());
        myVCard.setFormattedName(vCardDetail.getFormattedname());
        myVCard.setFamilyName(vCardDetail.getName().getFamily());
        myVCard.setUrl(vCardDetail.getUrl());

        // When the vCard has no family name, the text after the first space of the formatted name
        // is used; for example, "Jane Q Public" gives "Q Public".
        if (TextUtils.isEmpty(myVCard.getFamilyName())) {
            // Fall back to the part of the formatted name after the first space
            String vCardName = myVCard.getFormattedName();
            if (vCardName.contains(" ")) {
                myVCard.setFamilyName(vCardName.substring(vCardName.indexOf(" ") + 1, vCardName.length()));
            }
        }
        myVCard.setGivenName(vCardDetail.getName().getGiven());
        // When the vCard has no given name, the text before the first space is used ("Jane" in the
        // same example), or the whole formatted name when it has no space.
        if (TextUtils.isEmpty(myVCard.getGivenName())) {
            // Fall back to the part of the formatted name before the first space
            String vCardName = myVCard.getFormattedName();
            if (vCardName.contains(" ")) {
                myVCard.setGivenName(vCardName.substring(0, vCardName.indexOf(" ")));
            } else {
                myVCard.setGivenName(vCardName);
            }
        }

        myVCard.setCollab(vCardDetail.getCpCollab());
        myVCard.setSoftphone(vCardDetail.getNano().cpsoftphone);

        // Empty numbers are skipped. A number's type is the first matching flag in this fixed
        // order, so a number flagged both cell and home is stored as Cell, and a number with none
        // of these flags is not stored.
        for (Xmppvcard.XmppVCardDetail.Telephone xmppPhoneNumber : vCardDetail.getTelephoneListList()) {
            String phoneNumber = xmppPhoneNumber.getNumber();

            if (TextUtils.isEmpty(phoneNumber)) {
                continue;
            }
            if (xmppPhoneNumber.getFax()) {
                myVCard.insertPhoneNumber(VCard.EPhoneType.Fax, phoneNumber, xmppPhoneNumber.getPref());
            } else if (xmppPhoneNumber.getPager()) {
                myVCard.insertPhoneNumber(VCard.EPhoneType.PagerVCard, phoneNumber, xmppPhoneNumber.getPref());
            } else if (xmppPhoneNumber.getCell()) {
                myVCard.insertPhoneNumber(VCard.EPhoneType.Cell, phoneNumber, xmppPhoneNumber.getPref());
            } else if (xmppPhoneNumber.getVideo()) {
                myVCard.insertPhoneNumber(VCard.EPhoneType.Video, phoneNumber, xmppPhoneNumber.getPref());
            } else if (xmppPhoneNumber.getBbs()) {
                myVCard.insertPhoneNumber(VCard.EPhoneType.Bbs, phoneNumber, xmppPhoneNumber.getPref());
            } else if (xmppPhoneNumber.getModem()) {
                myVCard.insertPhoneNumber(VCard.EPhoneType.Modem, phoneNumber, xmppPhoneNumber.getPref());
            } else if (xmppPhoneNumber.getIsdn()) {
                myVCard.insertPhoneNumber(VCard.EPhoneType.Isdn, phoneNumber, xmppPhoneNumber.getPref());
            } else if (xmppPhoneNumber.getPcs()) {
                myVCard.insertPhoneNumber(VCard.EPhoneType.Pcs, phoneNumber, xmppPhoneNumber.getPref());
            } else if (xmppPhoneNumber.getHome()) {
                myVCard.insertPhoneNumber(VCard.EPhoneType.Home, phoneNumber, xmppPhoneNumber.getPref());
            } else if (xmppPhoneNumber.getWork()) {
                myVCard.insertPhoneNumber(VCard.EPhoneType.Work, phoneNumber, xmppPhoneNumber.getPref());
            } else if (xmppPhoneNumber.getVoice()) {
                myVCard.insertPhoneNumber(VCard.EPhoneType.Voice, phoneNumber, xmppPhoneNumber.getPref());
            }
        }

        // Each email with a non-empty user id and at least one of the listed flags is passed to
        // setEmail, in list order.
        for (Xmppvcard.XmppVCardDetail.Email xmppEmail : vCardDetail.getEmailListList()) {
            String emailAddress = xmppEmail.getUserid();
            if (!TextUtils.isEmpty(emailAddress) && (xmppEmail.getX400() || xmppEmail.getPref() || xmppEmail.getInternet() || xmppEmail.getWork() || xmppEmail.getHome())) {
                myVCard.setEmail(emailAddress);
            }
        }

        // The raw bytes are stored even when empty; decoding is attempted only when photo data
        // exists, and any decoding exception is logged without stopping the vCard update.
        try {
            byte[] rawAvatar = vCardDetail.getPhoto().getBinval();
            myVCard.setRawAvatar(rawAvatar);
            if (rawAvatar.length > 0) {
                BitmapFactory.Options o = new BitmapFactory.Options();
                int scale = 1;
                o.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, this call only fills in outWidth and outHeight; it
                // does not allocate a bitmap.
                BitmapFactory.decodeByteArray(rawAvatar, 0, rawAvatar.length, o);
                if (o.outHeight > DESIRED_AVATAR_DIM || o.outWidth > DESIRED_AVATAR_DIM) {
                    // The scale is the rounded-up ratio of each side to 96, and the larger one is
                    // used. For example, height 200 gives 2+1=3 and width 150 gives 1+1=2, so the
                    // scale is 3.
                    scale = o.outHeight / DESIRED_AVATAR_DIM + (0 < o.outHeight % DESIRED_AVATAR_DIM ? 1 : 0);
                    int sw = o.outWidth / DESIRED_AVATAR_DIM + (0 < o.outWidth % DESIRED_AVATAR_DIM ? 1 : 0);
                    if (scale <= sw)
                        scale = sw;
                    Log.i(LOG_TAG, "xmpp avatar dimensions are too large w:" + o.outWidth + ", h:" + o.outHeight + "; new scale" + scale);
                }
                o.inSampleSize = scale;
                o.inJustDecodeBounds = false;
                myVCard.setAvatar(BitmapFactory.decodeByteArray(rawAvatar, 0, rawAvatar.length, o));
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Avatar decode problem " + ex);
        }

        // The account's own JID goes to the presence controller as its own data and fires no
        // buddy-list update.
        if (TextUtils.equals(event.getJid(), ImpsUtils.getAddressWithDomain(acc))) {
            mPresenceController.setMyXmppData(myVCard);
        } else {
            String buddyKey = ImpsUtils.getBuddyKey(accName, myVCard.getJid());
            // A known buddy gets the new vCard and, if the photo decoded, the new avatar as its
            // image.
            if (mBuddyMap.containsKey(buddyKey)) {
                XmppBuddy buddy = (XmppBuddy) mBuddyMap.get(buddyKey);
                if (myVCard.getAvatar() != null) {
                    buddy.setImage(myVCard.getAvatar());
                }
                buddy.setVCard(myVCard);
            } else {
                // An unknown JID containing the account's user name is stored as self info with
                // Offline presence, under the UserName key that getSelfInfo reads.
                if (myVCard.getJid().contains(acc.getStr(EAccountSetting.UserName))) {
                    Buddy selfInfoBuddy = new XmppBuddy();
                    selfInfoBuddy.setAccountNickname(accName);
                    selfInfoBuddy.setImAddress(ImpsUtils.getAddressWithDomain(acc));
                    selfInfoBuddy.setDisplayName(myVCard.getFormattedName());
                    BuddyPresence presence = new BuddyPresence();
                    presence.setStatus(EPresenceStatus.Offline);
                    selfInfoBuddy.setPresence(presence);
                    if (myVCard.getAvatar() != null) {
                        selfInfoBuddy.setImage(myVCard.getAvatar());
                    }
                    mSelfInfo.put(acc.getStr(EAccountSetting.UserName), selfInfoBuddy);
                }
            }
            fireOnBuddyListUpdated();
        }
    }

    @Override
    public void onVCardOperationResult(XmppVCard xmppVCard, Xmppvcard.XmppVCardEvents.VCardOperationResultEvent event) {
        Log.d(LOG_TAG, "onVCardOperationResult");
    }

    @Override
    public void onError(XmppVCard xmppVCard, Xmppvcard.XmppVCardEvents.ErrorEvent event) {
        Log.d(LOG_TAG, "onError");
    }

    // **************************************
    // ************ IAccountsCtrl ***********
    // **************************************

    @Override
    public void onAccountStatusChanged(Account acc, boolean accPrimaryChanged) {
        // Any registered status connects the account. The four listed failure or off statuses
        // disconnect it and reset SIP presence, and Disabled also moves its SIP buddies to another
        // account. Every other status is ignored.
        EAccountStatus status = acc.getAccountStatus();
        if (status.isRegistered()) {
            accountConnected(acc);
        } else if (status == EAccountStatus.Unregistered || status == EAccountStatus.Disabled
                || status == EAccountStatus.Deregistered || status == EAccountStatus.RegistrationFailed) {
            accountDisconnected(acc);
            removeAccountPresenceChange(acc);
            if (status == EAccountStatus.Disabled) {
                switchSipBuddies2NewAcc(acc);
            }
        }
    }

    @Override
    public void onAccountsChanged(AccountsChangeInfo changeAggregation) {
        // Added or changed SIP accounts lead to a single reload after the loops, not one reload
        // per account.
        boolean isAddedSipNoImpsAcc = false;
        for (Account addedAcc : changeAggregation.getAddedAccounts()) {
            if (addedAcc.getType() == EAccountType.Sip) {
                isAddedSipNoImpsAcc = true;
            }
        }
        // A removed SIP account has its buddies' presence reset and its buddies moved to another
        // account on the same domain; a removed XMPP account has its buddies taken out of the map.
        if (!changeAggregation.getRemovedAccounts().isEmpty()) {
            for (Account removedAcc : changeAggregation.getRemovedAccounts()) {
                if (removedAcc.getType() == EAccountType.Sip) {
                    removeAccountPresenceChange(removedAcc);
                    switchSipBuddies2NewAcc(removedAcc);
                } else if (removedAcc.getType() == EAccountType.Xmpp) {
                    removeXmppBuddies4Acc(removedAcc);
                }
            }
        }
        for (Account changedAcc : changeAggregation.getChangedAccounts()) {
            if (changedAcc.getType() == EAccountType.Sip) {
                isAddedSipNoImpsAcc = true;
            }
        }
        if (isAddedSipNoImpsAcc) {
            loadSipBuddiesFromDB();
        }
    }

    // **************************************
    // ************ ISettingsCtrl ***********
    // **************************************

    @Override
    public void onSettingsChanged(Set<ESetting> missingSettings) {
        refreshBuddyStuff(missingSettings, false);
    }

    /**
     * With refreshAnyway false, a null settings set does nothing. When ImPresence is off, every
     * buddy's presence becomes Unknown and one update fires if anything changed. When it is on,
     * the whole map, XMPP buddies included, is cleared and SIP buddies are reloaded.
     */
    private void refreshBuddyStuff(Set<ESetting> settings, boolean refreshAnyway) {

        if (!refreshAnyway && settings == null)
            return;

        Log.d(LOG_TAG, "onSettingsChanged()");
        if (refreshAnyway || settings.contains(ESetting.ImPresence)) {
            if (!((ISettingsCtrlActions) mCtrl.getSettingsCtrl().getEvents()).getBool(ESetting.ImPresence)) {
                boolean changed = false;
                for (Buddy buddy : mBuddyMap.values()) {
                    BuddyPresence presence = buddy.getPresence();
                    if (presence != null && presence.getStatus() != EPresenceStatus.Unknown) {
                        presence.setStatus(EPresenceStatus.Unknown);
                        changed = true;
                    }
                }
                if (changed) {
                    fireOnBuddyListUpdated();
                }
            } else {
                mBuddyMap.clear();
                loadSipBuddiesFromDB();
            }
        }
    }

    // **************************************
    // ************ IBillingCtrl ************
    // **************************************

    @Override
    public void onBillingNotificationPending() {
    }

    @Override
    public void onItemPurchasedStateChange(EBillingItem eBillingItem, boolean purchased) {
        try {
            Log.v(LOG_TAG, "onItemPurchasedStateChange");
            if (eBillingItem == EBillingItem.IMPSFeature) {
                Log.v(LOG_TAG, "IMPS");
                // A purchase change for the IMPS feature forces the same refresh as an ImPresence
                // setting change.
                refreshBuddyStuff(null, true);
            }
        } catch (Exception e) {
            Log.v(LOG_TAG, "e: " + e);
        }
    }

    // **************************************
    // ************ IMigrateCtrl ************
    // **************************************

    @Override
    public void onImportStateChanged(MigrateImport.EMigrateImportState newState) {
        // Only a successful import reloads SIP buddies, because the import may have changed the
        // contacts database.
        if (newState == MigrateImport.EMigrateImportState.ImportSuccess) {
            loadSipBuddiesFromDB();
        }
    }


    // **************************************
    // ******** Private Impl Methods ********
    // **************************************

    private void accountConnected(Account acc) {
        Log.d(LOG_TAG, "accountConnected " + acc.getStr(EAccountSetting.Nickname));
        SipStackManager sipMgr = getStackManager();
        if (sipMgr == null) {
            return;
        }

        // For XMPP, the roster and vCard handlers are added only if missing, so each SDK event is
        // handled once per account.
        if (acc.getType() == EAccountType.Xmpp) {
            XmppAccount account = sipMgr.getRegistrationManager().getXmppAccount(acc);
            if (account != null) {
                XmppApiVCard xmppApiVCard = XmppApiVCard.get(account);
                if (!xmppApiVCard.getHandlers().contains(this)) {
                    xmppApiVCard.addHandler(this);
                }
                XmppApiRoster xmppApiRoster = XmppApiRoster.get(account);
                if (!xmppApiRoster.getHandlers().contains(this)) {
                    xmppApiRoster.addHandler(this);
                }
            }
        } else if (acc.getType() == EAccountType.Sip) {
            // A SIP account with presence triggers a reload only when the contacts database holds
            // extensions for its domain with no account yet, so those extensions can be linked to
            // it.
            if (acc.getBool(EAccountSetting.IsIMPresence)) {
                if (ContactsDB.get(getContext()).hasExtensionsWithUnknownAccount(acc.getStr(EAccountSetting.Domain)))
                    loadSipBuddiesFromDB();
            }
        }
    }


    private void accountDisconnected(Account acc) {
        if (acc == null)
            return;

        SipStackManager sipMgr = getStackManager();
        if (sipMgr == null) {
            return;
        }

        // For XMPP, the SDK handlers are removed and the account's buddies dropped, with a list
        // update only when at least one buddy was removed.
        if (acc.getType() == EAccountType.Xmpp) {
            XmppAccount xmppAccount = sipMgr.getRegistrationManager().getXmppAccount(acc);
            if (xmppAccount != null) {
                XmppApiVCard xmppApiVCard = XmppApiVCard.get(xmppAccount);
                if (xmppApiVCard != null) {
                    if (xmppApiVCard.getHandlers().contains(this)) {
                        xmppApiVCard.removeHandler(this);
                    }
                }
                XmppApiRoster xmppApiRoster = XmppApiRoster.get(xmppAccount);
                if (xmppApiRoster != null) {
                    if (xmppApiRoster.getHandlers().contains(this)) {
                        xmppApiRoster.removeHandler(this);
                    }
                }
            }

            int removeNo = removeXmppBuddies4Acc(acc);
            if (removeNo > 0) {
                fireOnBuddyListUpdated();
            }
        }
    }


    /**
     * Removes every buddy whose nickname equals the account's nickname and returns how many were
     * removed. Removing through the values iterator is allowed on a ConcurrentHashMap. A non-XMPP
     * account removes nothing and returns 0.
     */
    private int removeXmppBuddies4Acc(@NonNull Account acc) {
        String accountName = acc.getStr(EAccountSetting.Nickname);
        if (acc.getType() != EAccountType.Xmpp) {
            Log.w(LOG_TAG, "removeXmppBuddies4Acc, acc " + accountName + " is not XMPP type");
            return 0;
        }
        int noOfRemoved = 0;
        Iterator<Buddy> iterator = mBuddyMap.values().iterator();
        while (iterator.hasNext()) {
            Buddy buddy = iterator.next();
            if (buddy.getAccountNickname().equals(accountName)) {
                iterator.remove();
                noOfRemoved++;
            }
        }
        return noOfRemoved;
    }

    // Rebuilds the SIP buddies from the contacts DB in the background; a new call cancels the running one
    private synchronized void loadSipBuddiesFromDB() {
        Log.d(LOG_TAG, "loadSipBuddiesFromDB called");
        BuddyController that = this;

        // Cancels any reload still running; its e.isDisposed() checks make it stop at the next
        // checkpoint.
        dispose(mLoadSipBuddiesFromDbDisposable);

        mLoadSipBuddiesFromDbDisposable = Completable.create(e -> {
            Log.d(LOG_TAG, "loadSipBuddiesFromDB asyncTask started");

            HashMap<String, Account> imAccMap = getSipImAccMap();
            if (e.isDisposed()) return;

            ArrayList<ContactsDB.Extension> sipFriends = ContactsDB.get(getContext()).getAllExtensionsData();
            if (e.isDisposed()) return;

            Contact kindaContact;

            // Every SIP buddy is taken out of the map first. Entries that still have an extension
            // are put back below, and those left in oldSipBuddies are unsubscribed at the end.
            HashMap<String, Buddy> oldSipBuddies = removeBuddies(Buddy.EBuddyType.SIP);
            for (ContactsDB.Extension extension : sipFriends) {

                if (e.isDisposed()) return;

                // Extensions missing a number or a domain, or whose contact no longer exists, are
                // skipped.
                if (TextUtils.isEmpty(extension.number) || TextUtils.isEmpty(extension.domain)) {
                    continue;
                }

                String imAddress = ImpsUtils.getAddressWithDomain(extension.number, extension.domain);

                kindaContact = mContactsCtrl.getContactsApi().getContact().byId(extension.contactId).asMaybe().blockingGet();
                if (kindaContact == null)
                    continue;

                if (e.isDisposed()) return;

                // Without a matching enabled presence account, the buddy is filed under the
                // "unknownAcc" nickname with presence off.
                Account acc = getAccForBuddy(extension, imAccMap);
                if (e.isDisposed()) return;

                boolean isImPres = false;
                String accNick = "unknownAcc";
                if (acc != null) {
                    accNick = acc.getStr(EAccountSetting.Nickname);
                    isImPres = acc.getBool(EAccountSetting.IsIMPresence);
                }

                if (e.isDisposed()) return;

                // The key uses the bare extension number, while the stored address is number plus
                // domain. SIP buddies were already removed, so getBuddy here finds only what
                // remains in mBuddyMap or mSelfInfo.
                String buddyKeyImp = ImpsUtils.getBuddyKey(accNick, extension.number);
                Buddy impBuddy = getBuddy(buddyKeyImp);
                BuddyPresence impBuddyPresence = null;
                if (impBuddy != null && impBuddy.getPresence() != null) {
                    impBuddyPresence = impBuddy.getPresence();
                }

                SipBuddy sipBuddy;
                boolean alreadyInAction = false;
                if (oldSipBuddies.containsKey(buddyKeyImp)) {
                    sipBuddy = (SipBuddy) oldSipBuddies.remove(buddyKeyImp);
                    alreadyInAction = true;
                } else {
                    sipBuddy = new SipBuddy();
                }

                if (e.isDisposed()) return;

                sipBuddy.setContactId(extension.contactId);
                sipBuddy.setImAddress(imAddress);
                sipBuddy.setAccountNickname(accNick);
                sipBuddy.setFirstName(kindaContact.getFirstName());
                sipBuddy.setLastName(kindaContact.getLastName());
                sipBuddy.setDisplayName(kindaContact.getDisplayName());
                // A buddy that existed before keeps its presence and subscription. Its photo is
                // reloaded only when it has a presence.
                if (alreadyInAction) {
                    if (sipBuddy.getPresence() != null) {
                        sipBuddy.setImage(kindaContact.getPhotoAsMaybe(getContext()).blockingGet());
                    }
                    mBuddyMap.put(buddyKeyImp, sipBuddy);
                } else {

                    if (e.isDisposed()) return;

                    // isImPres is true only when acc is non-null, so acc.isEnabled() cannot be
                    // called on null here. Without IM presence, the presence is set to Unknown.
                    if (isImPres) {
                        if (impBuddyPresence == null) {
                            impBuddyPresence = new BuddyPresence();
                            if (!acc.isEnabled()) {
                                impBuddyPresence.setStatus(EPresenceStatus.Unknown);
                            }
                        }
                    } else {
                        impBuddyPresence = new BuddyPresence();
                        impBuddyPresence.setStatus(EPresenceStatus.Unknown);
                    }
                    sipBuddy.setPresence(impBuddyPresence);
                    sipBuddy.setImage(kindaContact.getPhotoAsMaybe(getContext()).blockingGet());
                    // A new buddy enters the map only when sipSubscribe succeeds.
                    if (mPresenceController.sipSubscribe(accNick, imAddress))
                        mBuddyMap.put(buddyKeyImp, sipBuddy);
                }
            }

            // Old buddies whose extensions are gone from the database are unsubscribed; they are
            // already out of the map.
            for (Buddy buddy : oldSipBuddies.values()) {
                if (e.isDisposed()) return;

                mPresenceController.sipUnsubscribe(buddy.getAccountNickname(), buddy.getImAddress());
            }

            if (e.isDisposed()) return;

            if (mDataProvider != null) {
                mDataProvider.refilter();
            }

            Log.d(LOG_TAG, "loadSipBuddiesFromDB asyncTask ended");
            if (!e.isDisposed()) {
                e.onComplete();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    that.fireOnBuddyListUpdated();
                }, e -> {
                    Log.e(LOG_TAG, "Error ", e);
                });
    }

    /**
     * Maps nickname to account for enabled SIP accounts with IM presence turned on. The result is
     * empty, never null, when none qualify.
     */
    private HashMap<String, Account> getSipImAccMap() {
        IAccountsFilter sipImPresFilter = new IAccountsFilter() {
            @Override
            public boolean pass(@NonNull Account pAcc) {
                return (pAcc.getType() == EAccountType.Sip &&
                        pAcc.getBool(EAccountSetting.IsIMPresence) &&
                        pAcc.isEnabled());
            }
        };
        List<Account> listOfAcc = mAccountsCtrl.getAccounts(sipImPresFilter);
        HashMap<String, Account> imAccMap = new HashMap<String, Account>();
        if (listOfAcc != null && !listOfAcc.isEmpty()) {
            for (Account pAcc : listOfAcc) {
                String pAccNick = pAcc.getStr(EAccountSetting.Nickname);
                imAccMap.put(pAccNick, pAcc);
            }
        }
        return imAccMap;
    }

    /**
     * Uses the extension's stored account id when it is real. Otherwise it takes the first account
     * on the same domain, in HashMap order. A match is written back to the extension in the
     * database; for example, an "unknownAcc" extension on a domain served by account "Work" is
     * saved with accountId "Work".
     */
    private Account getAccForBuddy(ContactsDB.Extension extension, HashMap<String, Account> imAccMap) {
        Account acc = null;
        String accNick = extension.accountId;
        if (!TextUtils.isEmpty(accNick) && !TextUtils.equals(accNick, "unknownAcc"))
            acc = imAccMap.get(accNick);

        if (acc == null) {
            for (Account sAcc : imAccMap.values()) {
                if (TextUtils.equals(extension.domain, sAcc.getStr(EAccountSetting.Domain))) {
                    acc = sAcc;
                    break;
                }
            }
        }

        if (acc != null && !TextUtils.equals(acc.getStr(EAccountSetting.Nickname), "unknownAcc")) {
            extension.accountId = acc.getStr(EAccountSetting.Nickname);
            ContactsDB.get(getContext()).updateExtension(extension);
        }
        return acc;
    }

    @Override
    public Account getAccountFromImUri(String imUri) {
        IImCtrlEvents.SplittedAddress splittedAddress = new IImCtrlEvents.SplittedAddress(imUri);

        if (!splittedAddress.hasDomain()) {
            return null;
        }
        String domainFull = splittedAddress.Domain;

        List<Account> accounts = mAccountsCtrl.getAccounts();
        for (Account acc : accounts) {
            if (TextUtils.equals(ImpsUtils.removePortFromDomain(acc.getStr(EAccountSetting.Domain)), ImpsUtils.removePortFromDomain(domainFull))) {
                // Only an account with the same domain that already holds this buddy matches
                String buddyKey = ImpsUtils.getBuddyKey(acc.getStr(EAccountSetting.Nickname), imUri);
                if (mBuddyMap.containsKey(buddyKey)) {
                    return acc;
                }
            }
        }
        return null;
    }

    @Override
    @Nullable
    public Account getFirstImAccount() {
        // Returns the first active XMPP account, or null when there are none.
        List<Account> activeImAccounts = mAccountsCtrl.getAccounts(IAccountsFilter.ACTIVE_XMPP);
        return activeImAccounts.isEmpty() ? null : activeImAccounts.get(0);
    }

    /**
     * Only SIP accounts are handled. Each buddy of the account gets Unknown presence and an empty
     * note, with a presence event per buddy and one list update at the end.
     */
    private void removeAccountPresenceChange(Account removedAcc) {
        if (removedAcc.getType() == EAccountType.Sip) {
            boolean changed = false;
            for (Buddy buddy : mBuddyMap.values()) {
                if (buddy.getAccountNickname().equals(removedAcc.getStr(EAccountSetting.Nickname))) {
                    BuddyPresence presence = buddy.getPresence();
                    if (presence != null) {
                        presence.setStatus(EPresenceStatus.Unknown);
                        presence.setPresenceNote("");
                        fireOnBuddyPresenceChanged(buddy);
                        changed = true;
                    }
                }
            }
            if (changed) {
                fireOnBuddyListUpdated();
            }
        }
    }

    /**
     * A null display name becomes "", and the item is added with no groups. Nothing happens when
     * the account has no roster.
     */
    private void addXmppRoster(String accNick, String imAddress, String displayName) {

        if (displayName == null)
            displayName = "";

        XmppRoster xmppRoaster = ImpsUtils.getXmppRoster(accNick);
        if (xmppRoaster != null) {
            xmppRoaster.addRosterItem(imAddress, displayName, new ArrayList<>());
        }
    }

    /**
     * Same defaults as addXmppRoster, but updates an existing roster item in place.
     */
    private void updateXmppRoster(String accNick, String imAddress, String displayName) {

        if (displayName == null)
            displayName = "";

        XmppRoster xmppRoaster = ImpsUtils.getXmppRoster(accNick);
        if (xmppRoaster != null) {
            xmppRoaster.updateRosterItem(imAddress, displayName, new ArrayList<>());
        }
    }

    /**
     * Moves every buddy of the given type out of mBuddyMap into the returned map, re-keyed with
     * getBuddyKey(buddy).
     */
    private HashMap<String, Buddy> removeBuddies(Buddy.EBuddyType type) {
        HashMap<String, Buddy> preSipBuddies = new HashMap<String, Buddy>();
        Iterator<Buddy> buddyIterator = mBuddyMap.values().iterator();
        while (buddyIterator.hasNext()) {
            Buddy buddy = buddyIterator.next();
            if (buddy.getBuddyType() == type) {
                preSipBuddies.put(ImpsUtils.getBuddyKey(buddy), buddy);
                buddyIterator.remove();
            }
        }
        return preSipBuddies;
    }

    /**
     * Moves the SIP buddies of a removed or disabled account to the first other account on the
     * same domain, or to "unknownAcc" if there is none. The work runs on the main thread 200 ms
     * later, and onDestroyCtrl cancels it if it is still pending.
     */
    private void switchSipBuddies2NewAcc(final Account oldAcc) {
        if (oldAcc == null || oldAcc.getType() != EAccountType.Sip) {
            return;
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<Account> oldImpsAccList = ImpsUtils.getAccListWithSameDomain(mAccountsCtrl, oldAcc);
                Account newAcc = null;
                String newAccName = "unknownAcc";
                if (oldImpsAccList != null && !oldImpsAccList.isEmpty()) {
                    newAcc = oldImpsAccList.get(0);
                    newAccName = newAcc.getStr(EAccountSetting.Nickname);
                }
                StringBuilder message = new StringBuilder("newAcc:" + newAccName);
                String oldAccName = oldAcc.getStr(EAccountSetting.Nickname);
                int changedExtension = 0;
                boolean buddyListChanged = false;

                ArrayList<Buddy> sipBuddyList = getListOfBuddies(Buddy.EBuddyType.SIP, EBuddyGroupType.ALL, EBuddyFilterType.ALL, true);
                if (sipBuddyList != null && !sipBuddyList.isEmpty()) {
                    for (Buddy buddy : sipBuddyList) {
                        if (buddy.getBuddyType() == Buddy.EBuddyType.SIP && buddy.getAccountNickname().equals(oldAccName)) {
                            // The buddy must be removed under its old key before the nickname
                            // changes, because the key is derived from the nickname.
                            String key1 = ImpsUtils.getBuddyKey(buddy);
                            mPresenceController.sipUnsubscribe(buddy.getAccountNickname(), buddy.getImAddress());
                            mBuddyMap.remove(key1);
                            buddy.setAccountNickname(newAccName);

                            // The buddy gets a fresh presence, which is Unknown when no account
                            // takes it over. It is subscribed again only under a real account.
                            BuddyPresence presence = new BuddyPresence();
                            if (newAcc == null) {
                                presence.setStatus(EPresenceStatus.Unknown);
                            }
                            buddy.setPresence(presence);
                            String key = ImpsUtils.getBuddyKey(buddy);
                            mBuddyMap.put(key, buddy);

                            if (!newAccName.equals("unknownAcc")) {
                                mPresenceController.sipSubscribe(newAccName, buddy.getImAddress());
                            }

                            buddyListChanged = true;
                        }
                    }
                    // The contacts-database extensions are moved to the new account id as well, so
                    // a later loadSipBuddiesFromDB files them under the same account.
                    changedExtension = ContactsDB.get(getContext()).replaceExtensionsAccountId(oldAccName, newAccName);

                }
                Log.d(LOG_TAG, "switchSipBuddies2NewAcc - " + message + " noOfExtensionsChanged:" + changedExtension);
                if (buddyListChanged) {
                    fireOnBuddyListUpdated();
                }
            }
        }, 200);
    }


    /**
     * Maps an SDK XMPP account to the app account, then reloads that account by nickname and
     * requires it to be registered. It returns null if any step fails.
     */
    private Account getRegisteredXmppAcc(XmppAccount acc) {
        SipStackManager sipMgr = getStackManager();
        if (sipMgr == null)
            return null;
        if (acc == null) {
            return null;
        }

        Account impcAccount = sipMgr.getRegistrationManager().getAccount(acc);
        if (impcAccount == null) {
            return null;
        }
        Account registeredAcc = mAccountsCtrl.getAccount(impcAccount.getStr(EAccountSetting.Nickname));
        if (registeredAcc == null || !registeredAcc.isRegistered()) {
            return null;
        }
        return registeredAcc;
    }

    private void fireOnBuddyListUpdated() {
        Log.d(LOG_TAG, "fireOnBuddyListUpdated: internally");
        // A new object is pushed on every call; the debounce in subscribeOnBuddyListChanged
        // decides when observers actually hear about it.
        mBuddyListChangedSubject.onNext(new Object());
    }

    private void subscribeOnBuddyListChanged() {
        // debounce waits until 50 ms pass with no new request, so a burst of calls becomes one
        // refilter and one notification. debounce emits on RxJava's computation scheduler. Every
        // item is a new Object that differs from the last, so distinctUntilChanged lets each one
        // through.
        mBuddyListChangedSubject
                .debounce(50, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // The subscription is added to mSubscriptions so that onDestroyCtrl
                        // disposes it.
                        mSubscriptions.add(d);
                    }

                    @Override
                    public void onNext(Object __) {
                        Log.d(LOG_TAG, "fireOnBuddyListUpdated: ");
                        if (mDataProvider != null) {
                            mDataProvider.refilter();
                        }
                        notifyObserver(IBuddyCtrlObserver::onBuddyListUpdated);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Notifies observers at once for one buddy, without the debounce that list updates go through.
     */
    private void fireOnBuddyPresenceChanged(final Buddy buddy) {
        notifyObserver(new INotificationAction<IBuddyCtrlObserver>() {
            @Override
            public void execute(IBuddyCtrlObserver observer) {
                observer.onBuddyPresenceChanged(buddy);
            }
        });
    }

    /**
     * Gives classes in this package direct access to the list-change subject, so they can request
     * refreshes or observe them.
     */
    Subject<Object> getBuddyListChangedSubject() {
        return mBuddyListChangedSubject;
    }

    void fireOnBuddyFilterChanged() {
        notifyObserver(new INotificationAction<IBuddyCtrlObserver>() {
            @Override
            public void execute(IBuddyCtrlObserver observer) {
                observer.onBuddyFilterChanged(mBuddyFilterType);
            }
        });
    }

    /**
     * Notifies observers of a list update at once, without the refilter and the debounce that
     * fireOnBuddyListUpdated uses.
     */
    void fireOnBuddyListResult() {
        notifyObserver(new INotificationAction<IBuddyCtrlObserver>() {
            @Override
            public void execute(IBuddyCtrlObserver observer) {
                observer.onBuddyListUpdated();
            }
        });
    }

    @Override
    public IBuddyCtrlEvents getEvents() {
        return this;
    }

    /**
     * This and the following callbacks come from the observer interfaces; each is empty, so these
     * events change no buddy state.
     */
    @Override
    public void onInitialisationFinished() {

    }

    @Override
    public void onVpnConnectionFailed(int errorCode, String message) {

    }

    @Override
    public void onPrimaryAccountChanged(Account pPrimaryAccount) {

    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail pVoiceMail) {

    }


    @Override
    public void onOwnerChanged() {

    }

    @Override
    public void onPresenceUpdate(OwnPresence oldPresenceInfo, OwnPresence newPresenceInfo) {

    }

    @Override
    public void onSubscriptionRequest() {

    }

    @Override
    public void onSubscriptionStateChanged() {

    }

    @Override
    public void onBuddyRequestNumberChanged(int contactRequestNumber, int changeCount) {
    }


}
