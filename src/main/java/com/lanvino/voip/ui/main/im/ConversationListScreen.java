/*
 * Shows the user's conversations in a RecyclerView, split by a filter type (0 = IM, 1 = SMS, 2 =
 * chat rooms) that the presenter holds and the tab strip switches. The adapter reads rows straight
 * from the presenter's data provider, and presenter events drive refreshes, navigation and toasts.
 * Picker and account-selection results come back through onNewMessage and are turned into
 * arguments for the conversation screen. A long press records the row index in
 * mPopupConversationListIndex, which the popup menu, the confirmation dialogs and the
 * contact-picker result all read. Lifecycle order matters: onCreate builds the list, onStart
 * subscribes and restores scroll, onResume binds click streams, onPause clears them, onStop saves
 * scroll and unsubscribes.
 */
package com.lanvino.voip.ui.main.im;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.customelements.internal.views.Toolbar;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.branding.AbstractCustomizer;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemLongClickListener;
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uireusable.adapters.ConversationListAdapter;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.im.Participant;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;
import com.lanvino.voip.ui.shared.helpers.TabletListSelectionHelper;
import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@Layout(R.layout.conversation_list_screen)
@Menu(R.menu.conversation_list_menu)
public class ConversationListScreen<Presenter extends ConversationListPresenter> extends AbstractScreen<Presenter> {
	private static final String TAG = "ConversationListScreen";
    /**
     * Holds the throttled FAB click streams, the SMS-tab visibility subscription and the
     * new-conversation timer. onPause only clears it, so onResume can add to it again. onDestroy
     * disposes it, after which RxJava disposes anything added at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

	/**
	 * Created in onCreate; it never owns the rows, it reads them from the presenter's data
	 * provider and is refreshed on SESSIONS_UPDATED.
	 */
	private ConversationListAdapter mAdapter;
	/**
	 * Source of the scroll state that saveLayoutState and onSaveState store for the current filter
	 * type.
	 */
	private ScrollLinearLayoutManager mLayoutManager;
	@Inject(id = R.id.conversation_list_screen_recycler_view)
	private RecyclerView mRecyclerList;
	@Inject(id = R.id.conversation_list_screen_tabs)
	private TabLayout mTabWidget;
	/**
	 * The three FABs form a small menu in the chat-room tab: mNew toggles it, and mCreate and
	 * mJoin are shown only while mFabMenuVisible is true.
	 */
	@Inject(back = ESetting.ColorBrandDefault, id = R.id.conversation_list_new_fab)
	@Clickable
	private FloatingActionButton mNew;
	@Inject(back = ESetting.ColorBrandDefault, id = R.id.conversation_list_create)
	@Clickable
	private FloatingActionButton mCreate;
	@Inject(back = ESetting.ColorBrandDefault, id = R.id.conversation_list_join)
	@Clickable
	private FloatingActionButton mJoin;
	@Inject(id = R.id.screen_toolbar_left)
	private Toolbar mToolbar;
	@Inject(col=false, id = R.id.conversation_list_progress)
	private ProgressBar mSmsSyncProgress;
	@Inject(col=false, id = R.id.conversation_list_create_desc)
	private TextView mCreateDesc;
	@Inject(col=false, id = R.id.conversation_list_join_desc)
	private TextView mJoinDesc;
	/**
	 * Cleared when the toolbar item is used, and set back to true by a 500 ms timer, or by that
	 * timer's disposal if onPause clears the disposables first.
	 */
	private boolean mNewConversationEnabled = true; //this is here to protect from fast clicking on the new conversation

	/**
	 * True while the create/join buttons are out. hideFabMenu does nothing when it is false, and
	 * onBackPressed consumes back only while it is true.
	 */
	private boolean mFabMenuVisible = false;
	/**
	 * Gets the saved bundle in onCreate via checkForFlags and is released in onDestroy.
	 */
	private TabletListSelectionHelper mTabletListSelectionHelper = new TabletListSelectionHelper();

	/**
	 * Dialog ids passed to showDialog and matched in createDialog; any other id falls through to
	 * super.createDialog.
	 */
	private static final int CONTACT_EDIT_OVERLAY   = 851969;
	private static final int DELETE_DIALOG          = 851970;
	private static final int ARCHIVE_DIALOG         = 851973;
	private static final int LEAVE_DIALOG           = 851974;
	private static final int DIALOG_WIFI_WARNING    = 13631492;

	/**
	 * Keys for save/restore across onStop and onStart, one per filter type, so each tab keeps its
	 * own scroll position.
	 */
	private static final String IM_STATE             = "IM_STATE";
	private static final String SMS_STATE            = "SMS_STATE";
    private static final String CHAT_ROOMS_STATE     = "CHAT_ROOMS_STATE";

	/**
	 * Bundle keys used by onSaveState/onRestoreState. KEY_ACTIVE_ITEM_AT carries the row index
	 * into the delete, archive and leave dialogs.
	 */
	private static final String KEY_LAYOUT_STATE_IM_TAB = "IM_LAYOUT_STATE";
	private static final String KEY_LAYOUT_STATE_SMS_TAB = "SMS_LAYOUT_STATE";
	private static final String KEY_LAYOUT_STATE_CHAT_ROOMS_TAB = "CHAT_ROOMS_LAYOUT_STATE";
	private static final String KEY_ACTIVE_ITEM_AT = "KEY_ACTIVE_ITEM_AT";
	private static final String KEY_POPUP_INDEX = "POPUP_INDEX";
	private static final String KEY_ADAPTER_STATE = "ADAPTER_STATE";
	private static final String KEY_SELECTED_ITEM = "SELECTED_ITEM";

	private static final int BUDDIES_POPUP = 10;

	/**
	 * Adapter position of the long-pressed row, or -1 when there is none. It is reset to -1 after
	 * delete, archive, leave, view and add-to-existing, and it survives recreation through
	 * KEY_POPUP_INDEX.
	 */
	private int mPopupConversationListIndex = -1;

	/**
	 * Tab tags are the filter types set in setupTabs. Moving to IM or SMS collapses the chat-room
	 * FAB menu, while the rooms tab leaves it as it is.
	 */
	private TabLayout.OnTabSelectedListener mTabListener = new TabLayout.OnTabSelectedListener() {
		@Override
		public void onTabSelected(TabLayout.Tab tab) {
			switch ((int) tab.getTag()) {
				case 0:
					hideFabMenu();
					getPresenter().setCurrentFilterType(0);
					break;
				case 1:
					hideFabMenu();
					getPresenter().setCurrentFilterType(1);
					break;
				case 2:
					getPresenter().setCurrentFilterType(2);
					break;
			}
		}

		@Override
		public void onTabUnselected(TabLayout.Tab tab) {
		}

		@Override
		public void onTabReselected(TabLayout.Tab tab) {

		}
	};

	@Override
	@NonNull
	public Class<Presenter> getPresenterClass() {
		// Unchecked cast: the base presenter class is returned for any Presenter type argument.
		return (Class<Presenter>) ConversationListPresenter.class;
	}

	@MainThread
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		// When the restored bundle carries the shortcut key, the buddy picker opens straight away,
		// before the list is built.
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null && savedInstanceState.containsKey("FAST_SHORTCUT_ACTION_MESSAGE")) {
			showBuddyPicker();
		}
		Log.d(TAG, "toolbar is null: " + (mToolbar == null));
		mAdapter = new ConversationListAdapter(mRecyclerList, R.layout.v2_im_session_item);
		mAdapter.setDataProvider(getPresenter().getDataProvider());
		mAdapter.setOnItemClickListener(new OnItemClickListener());
		mAdapter.setOnItemLongClickListener(new OnItemLongClickListener());
		// In tablet mode the adapter is switched into a selection mode, which the
		// SELECT_ACTIVE_CONVERSATION and DESELECT_ALL_CONVERSATIONS results of onNewMessage then
		// drive.
		if(isInTabletMode()) {
			mAdapter.setSelectionMode(1);
		}
		mLayoutManager = new ScrollLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		mRecyclerList.setAdapter(mAdapter);
		mRecyclerList.setLayoutManager(mLayoutManager);
		mRecyclerList.setHasFixedSize(true);
		// Every scroll reports the last visible adapter position to the presenter.
		mRecyclerList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
				getPresenter().updateLastVisibleItem(lastVisibleItem);
			}
		});

		mTabletListSelectionHelper.checkForFlags(savedInstanceState);
		// Phones use mNew; in tablet mode this FAB is hidden and the toolbar's
		// conversation_list_new item, which updateMenuItems keeps only in tablet mode, takes its
		// place.
		mNew.setVisibility(isInTabletMode() ? View.GONE : View.VISIBLE);
		setupTabs();
		getPresenter().updateConversations();
	}

	@MainThread
	@Override
	public void onNewConfig(@Nullable Bundle savedInstanceState) {
		super.onNewConfig(savedInstanceState);
		if (savedInstanceState != null && savedInstanceState.containsKey("FAST_SHORTCUT_ACTION_MESSAGE")) {
			showBuddyPicker();
		}
	}

	@MainThread
	@Override
	public void onStart(@Nullable Bundle savedInstanceState) {
		Log.d(TAG, "onStart");
		super.onStart(savedInstanceState);
		getPresenter().subscribe(this);
		restoreLayoutState();
	}

	@MainThread
	@Override
	public void onStop(boolean forConfig) {
		super.onStop(forConfig);
		saveLayoutState();
		getPresenter().unsubscribe();
	}

	@MainThread
	@SuppressLint("RxSubscribeOnError")
	@Override
	public void onResume() {
		super.onResume();
		disposables.add(RxView.clicks(mNew)
				.throttleFirst(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
				.subscribe(v -> this.newImAction()));
		disposables.add(RxView.clicks(mCreate)
				.throttleFirst(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
				.subscribe(v -> {
					mCoordinator.flow().goTo(EScreenList.CHAT_ROOM_CONF_SCREEN);
					hideFabMenu();
				}));
		disposables.add(RxView.clicks(mJoin)
				.throttleFirst(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
				.subscribe(v -> {
					mCoordinator.flow().goTo(EScreenList.JOIN_CHAT_ROOM_SCREEN);
					hideFabMenu();
				}));
        disposables.add(getPresenter().getIsSmsTabVisibleObservable()
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(isSmsTabVisible -> setupTabs(),
                        throwable -> Utils.crashInDebug(TAG, throwable)));

		getPresenter().updateConversations();
		updateToolbarAndFilter();
		if(getPresenter().isWifiOnlyRegistration() && getPresenter().noWiFiConnectivity()) {
			showDialog(DIALOG_WIFI_WARNING);
		}
	}

	@MainThread
	@Override
	public void onDestroy(boolean forConfig) {
		super.onDestroy(forConfig);
		disposables.dispose();
		mTabletListSelectionHelper.destroy();
	}

	@MainThread
	@Override
	public void onPause(boolean forConfig) {
		super.onPause(forConfig);
		// clear rather than dispose, so the same composite can take new subscriptions in the next
		// onResume.
		disposables.clear();
	}


	/**
	 * Stores the layout manager state under the key of the current filter type. In the SMS tab
	 * (1), for example, it goes to SMS_STATE, and IM_STATE keeps whatever it held before. Any
	 * other filter value stores nothing.
	 */
	protected void saveLayoutState() {
		Parcelable _recyclerState = mLayoutManager.onSaveInstanceState();

		switch (getPresenter().getCurrentFilterType()) {
			case 0:
				save(IM_STATE, _recyclerState);
				break;
			case 1:
				save(SMS_STATE, _recyclerState);
				break;
			case 2:
				save(CHAT_ROOMS_STATE, _recyclerState);
				break;
		}
	}

	/**
	 * Reads the slot for the current filter type. A null result means nothing was saved, and the
	 * list then keeps its present position.
	 */
	protected void restoreLayoutState() {
		Parcelable stateToRestore = null;
		switch (getPresenter().getCurrentFilterType()) {
			case 0:
				stateToRestore = (Parcelable) restore(IM_STATE);
				break;
			case 1:
				stateToRestore = (Parcelable) restore(SMS_STATE);
				break;
            case 2:
                stateToRestore = (Parcelable) restore(CHAT_ROOMS_STATE);
                break;
			default:
				break;
		}

		if (stateToRestore != null) {
			mLayoutManager.onRestoreInstanceState(stateToRestore);
		}
	}

	@Override
	public String getTitle() {
		// Tablet mode always shows the fixed messaging title; phones take the title from the
		// presenter.
		if(isInTabletMode())
			return getString(R.string.tMessaging);

		return getPresenter().getTitle();
	}

	@Nullable
	@Override
	protected Dialog createDialog(int id, @Nullable final Bundle args) {
		// The three confirmation dialogs cannot be cancelled, so the user must choose Yes or No.
		// Archive and leave both call leaveSession and differ only in their message text.
		switch (id) {
			case DELETE_DIALOG:
				return new AlertDialog.Builder(getActivity())
						.setMessage(R.string.tAreYouSureDialog)
						.setCancelable(false)
						.setPositiveButton(R.string.tYes, (dialog, which) -> {
							// The index comes from the dialog's arguments, not from the field,
							// because onMenuItemClick resets mPopupConversationListIndex to -1
							// right after showDialog.
							int idx = args.getInt(KEY_ACTIVE_ITEM_AT);
							getPresenter().deleteSession(idx);
						})
						.setNegativeButton(R.string.tNo,  (dialog, which) -> {
							dismissDialog(DELETE_DIALOG);
						})
						.create();
			case ARCHIVE_DIALOG:
				return new AlertDialog.Builder(getActivity())
						.setMessage(R.string.tAreYouSureArchiveChatRoomDialog)
						.setCancelable(false)
						.setPositiveButton(R.string.tYes, (dialog, which) -> {
							int idx = args.getInt(KEY_ACTIVE_ITEM_AT);
							getPresenter().leaveSession(idx);
						})
						.setNegativeButton(R.string.tNo,  (dialog, which) -> {
							dismissDialog(ARCHIVE_DIALOG);
						})
						.create();
			case LEAVE_DIALOG:
				return new AlertDialog.Builder(getActivity())
						.setMessage(R.string.tAreYouSureLeaveChatRoomDialog)
						.setCancelable(false)
						.setPositiveButton(R.string.tYes, (dialog, which) -> {
							int idx = args.getInt(KEY_ACTIVE_ITEM_AT);
							getPresenter().leaveSession(idx);
						})
						.setNegativeButton(R.string.tNo,  (dialog, which) -> {
							dismissDialog(LEAVE_DIALOG);
						})
						.create();
			case CONTACT_EDIT_OVERLAY:
				return ScreenHolderDialog.builder(getActivity())
						.screen(EScreenList.CONTACT_EDIT)
						.style(4)
						.bundle(args)
						.build();
            // Unlike the confirmation dialogs, this warning can be dismissed with back or an
            // outside tap.
            case DIALOG_WIFI_WARNING:
                AlertDialog.Builder wifiWarningBuilder = new AlertDialog.Builder(getActivity());
                wifiWarningBuilder.setTitle(getString(R.string.tNotConnectedToWiFi))
                        .setMessage(LocalString.getBrandedString(getActivity(), getString(R.string.tWiFiWarning)))
                        .setCancelable(true)
                        .setPositiveButton(R.string.tOk, (dialog, id1) -> dialog.dismiss());
                return wifiWarningBuilder.create();
            default:
				break;
		}
		return super.createDialog(id, args);
	}

	@Override
	protected ScreenHolderDialog createDialogForResult(@NonNull IScreenEnum screen, @NonNull Bundle args) {
		// Both pickers open as a full dialog (style 4) on phones. In tablet mode they open as a
		// popup anchored below the toolbar's new-conversation item, with arrow and background in
		// the decoded toolbar color.
		if(screen == EScreenList.SMS_PICKER) {
			if(!isInTabletMode()) {
				return ScreenHolderDialog.builder(getActivity())
						.screen(screen)
						.style(4)
						.bundle(args)
						.build();
			} else {
				int color = Coloring.get().decodeColor(getPresenter().getToolbarColor());
				return ScreenHolderDialog.builder(getActivity())
						.screen(screen)
						.anchorView(getToolbar().findViewById(R.id.conversation_list_new))
						.gravity(Gravity.BOTTOM)
						.arrowColor(color)
						.backgroundColor(color)
						.bundle(args)
						.build();
			}
		} else if(screen == EScreenList.BUDDY_PICKER) {
			if(!isInTabletMode()) {
				return ScreenHolderDialog.builder(getActivity()).
						screen(screen).
						style(4).
						bundle(args).
						build();
			} else {
				int color = Coloring.get().decodeColor(getPresenter().getToolbarColor());
				return ScreenHolderDialog.builder(getActivity())
						.screen(EScreenList.BUDDY_PICKER)
						.anchorView(getToolbar().findViewById(R.id.conversation_list_new))
						.gravity(Gravity.BOTTOM)
						.arrowColor(color)
						.backgroundColor(color)
						.bundle(args)
						.build();
			}
		}
		// Any other screen gets the default dialog from the base class.
		return super.createDialogForResult(screen, args);
	}

	@Override
	public void onPresenterEvent(@NonNull IPresenterEvent event) {
		// The cast assumes every event delivered here carries a ConversationListPresenter.Events
		// type.
		ConversationListPresenter.Events eventType = (ConversationListPresenter.Events) event.getType();
		Log.d(TAG, "onPresenterEvent: " + eventType.toString());
		switch (eventType) {
			case MESSAGE_RECEIVED:
				// Scrolls to the top only when the list has rows.
				if (mAdapter.getItemCount() > 0) {
					mLayoutManager.scrollToPosition(0);
				}
				break;
			case GO_TO_ADD_XMPP_BUDDY_SCREEN:
				if(event.getData() != null) {
					mCoordinator.flow((Bundle) event.getData()).goTo(EScreenList.XMPP_BUDDY_ADD);
				}
				break;
			case GO_TO_CONTACT_EDIT_SCREEN:
				if(event.getData() != null)
					goToAddSipBuddy((Bundle) event.getData());
				break;
			case OPEN_PRESENCE_CHANGE_SCR:
				mCoordinator.flow().goTo(EScreenList.PRESENCE_CHANGE);
				break;
			case PRESENCE_UPDATE:
				updateToolbarAndFilter();
				break;
			case SESSIONS_UPDATED:
				// Besides refreshing the rows, closes any open long-press popup.
				mAdapter.notifyDataChanged();
				dismissPopup();
				break;
			case SHOW_ERROR:
				Toast errorToast = Toast.makeText(getActivity(), (String) event.getData(), Toast.LENGTH_SHORT);
				errorToast.show();

				// When this time is positive, the same toast is shown again through a
				// CountDownTimer at one-second intervals. For 3000 ms it fires about once a second
				// and once more on finish, which keeps the message on screen longer than
				// LENGTH_SHORT.
				int messageDelFailedErrorTime = getPresenter().getMessageDelFailedErrorTime();
				if (messageDelFailedErrorTime > 0) {
					new CountDownTimer(messageDelFailedErrorTime, 1000) {
						@Override
						public void onTick(long millisUntilFinished) {
							errorToast.show();
						}

						@Override
						public void onFinish() {
							errorToast.show();
						}
					}.start();
				}
				break;

			case GO_TO_SESSION_DETAILS:
				mCoordinator.flow((Bundle) event.getData()).goTo(EScreenList.CONVERSATION);
				break;
			case SHOW_CONTACT_DISPLAY:
				mCoordinator.flow((Bundle) event.getData()).goTo(EScreenList.CONTACT_DISPLAY);
				break;
			case SHOW_CONTACT_SELECTOR:
				showSMSPicker();
				break;
			case SHOW_XMPP_BUDDY_DISPLAY:
				mCoordinator.flow((Bundle) event.getData()).goTo(EScreenList.BUDDY_DISPLAY);
				break;
			// Accepts either literal text or a string resource id; data of any other type shows
			// nothing.
			case SHOW_TOAST:
				if (event.getData() instanceof String) {
					toastLong((String) event.getData());
				} else if (event.getData() instanceof Integer) {
					toastLong(getString((Integer) event.getData()));
				}
				break;
		}
	}

	protected void newImAction() {
		// The FAB and toolbar action depend on the tab. IM opens the buddy picker. SMS first
		// checks Wi-Fi, then looks at the number of SMS accounts: with none it shows a toast, with
		// one it needs READ_CONTACTS, and with several it opens account selection with request
		// code 8, whose ACCOUNT_SELECT result reaches finishAccountSelection. Chat rooms toggle
		// the FAB menu.
		switch (getPresenter().getCurrentFilterType()) {
			case 0:
				showBuddyPicker();
				break;
			case 1:
				if (getPresenter().isWifiOnlyRegistration() && getPresenter().noWiFiConnectivity()) {
					showDialog(DIALOG_WIFI_WARNING);
					return;
				}
				int numOfAccs = getPresenter().getNoOfSMSAccounts();
				if (numOfAccs == 0) {
					Toast.makeText(getActivity(), R.string.tNoActiveSmsAccount, Toast.LENGTH_LONG).show();
				} else if (numOfAccs == 1) {
					if (!checkPermission(Manifest.permission.READ_CONTACTS)) {
						// Request code 116 is matched in onRequestPermissionsResult, which opens
						// the SMS picker once the permission is granted.
						requestPermission(Manifest.permission.READ_CONTACTS, 116, getActivity().getString(R.string.tPermissionContacts));
					} else {
						showSMSPicker();
					}
				} else {
					showScreenForResult(EScreenList.ACCOUNT_SELECT, 8, getPresenter().getSelectSMSAccountData());
				}
				break;
			case 2:
				if (mFabMenuVisible) {
					hideFabMenu();
				} else {
					mFabMenuVisible = true;
					showFabMenu();
				}
				break;
		}
	}

	/**
	 * Moves mJoin up by one list-item height. The buttons swap when the animation starts, and the
	 * labels appear only when it ends, so they are not drawn while mJoin is moving.
	 */
	private void showFabMenu() {
		mFabMenuVisible = true;
		mJoin.animate().translationY(-getResources().getDimension(R.dimen.list_item_size))
				.setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animator) {
						mNew.setVisibility(View.GONE);
						mJoin.setVisibility(View.VISIBLE);
						mCreate.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationEnd(Animator animator) {
						mJoinDesc.setVisibility(View.VISIBLE);
						mCreateDesc.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationCancel(Animator animator) {
					}

					@Override
					public void onAnimationRepeat(Animator animator) {

					}
				});
	}

	private void hideFabMenu() {
		// Runs the showFabMenu steps in reverse: labels hide at the start, and the buttons swap
		// back to mNew only when mJoin has returned to its resting place.
		if (mFabMenuVisible) {
			mFabMenuVisible = false;
			mJoin.animate().translationY(0f).setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) {
					mJoinDesc.setVisibility(View.GONE);
					mCreateDesc.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationEnd(Animator animator) {
					mJoin.setVisibility(View.GONE);
					mCreate.setVisibility(View.GONE);
					mNew.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationCancel(Animator animator) {
				}

				@Override
				public void onAnimationRepeat(Animator animator) {

				}
			});
		}
	}

	@MainThread
	@Override
	public void onNewMessage(@NonNull Bundle args, @NonNull IScreenEnum screen) {
		super.onNewMessage(args, screen);
		// The conversation type comes from the first recipient's participant type and the
		// recipient count. One SIP id gives 2, and two ids whose first is XMPP give 11. A type
		// that is neither SIP nor XMPP leaves -1, while a null type aborts.
		if (screen.equals(EScreenList.BUDDY_PICKER)) {
			final ArrayList<String> recipients = args.getStringArrayList("chosen");
			if(!getPresenter().isBuddyListValid(recipients)) {
				Toast.makeText(getActivity(), R.string.tUnableToCreateSessionForBuddies, Toast.LENGTH_SHORT).show();
				return;
			}
			Bundle sessionArguments = new Bundle();
			sessionArguments.putStringArrayList("BUDDY_IDS", recipients);

			if (recipients == null || recipients.isEmpty()) {
				return;
			}
			// conversation type: 2 = SIP IM, 1 = XMPP, 12 = SIP group, 11 = XMPP group, -1 = unknown
			int type = -1;
			Participant.EParticipantType participantType = new Participant(recipients.get(0)).getType();
			if (participantType == null) {
				return;
			}
			if (recipients.size() == 1) {
				if (participantType == Participant.EParticipantType.SIP) {
					type = 2;
				} else if (participantType == Participant.EParticipantType.XMPP) {
					type = 1;
				}
			} else {
				if (participantType == Participant.EParticipantType.SIP) {
					type = 12;
					Log.e(TAG, "SIP Group chat not supported");  //unsupported currently
				} else if (participantType == Participant.EParticipantType.XMPP) {
					type = 11;
				}
			}
			sessionArguments.putSerializable("CONVERSATION_TYPE", type);
			mCoordinator.flow(sessionArguments).goTo(EScreenList.CONVERSATION);

		} else if (screen.equals(EScreenList.SMS_PICKER)) {
			// The conversation type is 4 for an SmsApi account and 3 for any other, and the
			// account's nickname goes along as KEY_ACCOUNT together with the picked contact ids
			// and raw numbers.
			if (getPresenter().getNoOfSMSAccounts() > 0) {
				Bundle sessionArguments = new Bundle();
				if (getPresenter().getSMSAccount().getType() == EAccountType.SmsApi) {
					sessionArguments.putInt("CONVERSATION_TYPE", 4);
				} else {
					sessionArguments.putInt("CONVERSATION_TYPE", 3);
				}
				sessionArguments.putString("KEY_ACCOUNT", getPresenter().getSMSAccount().getStr(EAccountSetting.Nickname));
				sessionArguments.putStringArrayList("SMS_CONTACT_IDS", args.getStringArrayList("contacts_ids"));
				sessionArguments.putParcelableArrayList("RAW_SMS_NUMBERS", args.getParcelableArrayList("selected_numbers"));
				mCoordinator.flow(sessionArguments).goTo(EScreenList.CONVERSATION);
			} else {
				toastLong(getString(R.string.tNoActiveSmsAccount));
			}
		} else if (screen == EScreenList.ACCOUNT_SELECT) {
			// When the result carries no id, -1 is passed to the presenter.
			int accountId = args.getInt("ACCOUNT_ID", -1);
			getPresenter().finishAccountSelection(accountId);
		} else if (screen == EScreenList.CONVERSATION) {
			// Selects the tab that matches the returned session type unless the presenter already
			// shows that type. The selection fires mTabListener, which updates the presenter's
			// filter.
			if (args.containsKey("SESSION_TYPE")) {
				if (!getPresenter().isSessionTypeIM() && args.getInt("SESSION_TYPE") == 0) {
					mTabWidget.getTabAt(0).select();
				} else if (!getPresenter().isSessionTypeSMS() && args.getInt("SESSION_TYPE") == 1) {
					mTabWidget.getTabAt(1).select();
				} else if (!getPresenter().isSessionTypeChatRoom() && args.getInt("SESSION_TYPE") == 2) {
					mTabWidget.getTabAt(2).select();
				}
			}

			// These actions keep the tablet selection in step with the open conversation. The long
			// id is turned into a String to match the adapter's ids.
			if (args.containsKey("ACTION")) {
				if (args.getString("ACTION").equals("SELECT_ACTIVE_CONVERSATION")) {
					long id = args.getLong("CONVERSATION_ID");
					Log.d(TAG, "selectById: " + id);
					mAdapter.selectById(String.valueOf(id));
				} else if (args.getString("ACTION").equals("DESELECT_ALL_CONVERSATIONS")) {
					mAdapter.clearSelections();
					Log.d(TAG, "clear all conversations");
				}
			}

		} else if (screen.equals(EScreenList.CONTACT_PICKER)) {
			// Only the first chosen contact is used; it is added to the conversation recorded by
			// the long press, and the index is then cleared.
			ArrayList<String> recipients = args.getStringArrayList("contacts_ids");
			if (recipients == null || recipients.isEmpty()) {
				return;
			}

			getPresenter().handleAddToExisting(recipients.get(0), mPopupConversationListIndex);
			mPopupConversationListIndex = -1;
		}
	}

	@Override
	public void updateMenuItems(@NonNull final android.view.Menu menu, final String menuId) {
		super.updateMenuItems(menu, menuId);
		// A null or empty menuId counts as a normal inflation, the same as the two explicit ids.
		boolean usesNewLayoutUpdateMechanism = (TextUtils.isEmpty(menuId) || "MENU_INFLATION_NORMAL".equals(menuId) || "MENU_INFLATION_UPDATE".equals(menuId));

		if(usesNewLayoutUpdateMechanism) {
			//the new conversation menu item is only kept in tablet mode
			if(!isInTabletMode()) {
				menu.removeItem(R.id.conversation_list_new);
			}
		}

		// Popup path: view is always removed, and each delete entry stays only for its own session
		// type. For a chat room that is not left, archive is kept for the owner and leave for
		// anyone else. An owner of an active room, for example, sees delete and archive but not
		// leave. With no recorded row (-1), every conditional entry is removed.
		if ("MENU_INFLATION_POPUP".equals(menuId)) {
			menu.removeItem(R.id.chat_option_view);
			boolean correctAdapter = mPopupConversationListIndex != -1 && getPresenter().isSessionTypeIM();
			if(!correctAdapter)
				menu.removeItem(R.id.chat_option_delete_im);
			correctAdapter = mPopupConversationListIndex != -1 && getPresenter().isSessionTypeSMS();
			if(!correctAdapter)
				menu.removeItem(R.id.chat_option_delete_sms);
			correctAdapter = mPopupConversationListIndex != -1 && getPresenter().isSessionTypeChatRoom();
			if(!correctAdapter)
				menu.removeItem(R.id.chat_option_delete_chat_room);

			correctAdapter = mPopupConversationListIndex != -1 && getPresenter().isSessionTypeChatRoom() && getPresenter().isUserChatRoomOwner(mPopupConversationListIndex) && !getPresenter().isChatRoomLeft(mPopupConversationListIndex);
			boolean correctAdapter2 = mPopupConversationListIndex != -1 && getPresenter().isSessionTypeChatRoom() && !getPresenter().isUserChatRoomOwner(mPopupConversationListIndex) && !getPresenter().isChatRoomLeft(mPopupConversationListIndex);

			if(!correctAdapter)
				menu.removeItem(R.id.chat_option_archive_chat_room);
			if(!correctAdapter2)
				menu.removeItem(R.id.chat_option_leave_chat_room);
			if (mPopupConversationListIndex == -1 || !getPresenter().canSaveBuddy(mPopupConversationListIndex)) {
				menu.removeItem(R.id.chat_option_add_buddy);
			}

			if (mPopupConversationListIndex == -1 || !getPresenter().canSaveContact(mPopupConversationListIndex)) {
				menu.removeItem(R.id.chat_option_add_contact);
			}
			if (mPopupConversationListIndex == -1 || !getPresenter().canAddToExisting(mPopupConversationListIndex)) {
				menu.removeItem(R.id.chat_option_add_to_existing);
			}
		}
	}

	@MainThread
    @SuppressLint("RxSubscribeOnError")
    @Override
	public boolean onMenuItemClick(MenuItem item) {
		Bundle args;
		if(item.getItemId() == R.id.chat_option_delete_im
				|| item.getItemId() == R.id.chat_option_delete_sms
				|| item.getItemId() == R.id.chat_option_delete_chat_room) {
			// The index travels in the dialog arguments, so the field can be reset to -1 at once.
			args = new Bundle(1);
			args.putInt(KEY_ACTIVE_ITEM_AT, mPopupConversationListIndex);
			showDialog(DELETE_DIALOG, args);
			mPopupConversationListIndex = -1;
			return true;
		} else if(item.getItemId() == R.id.chat_option_archive_chat_room) {
			args = new Bundle(1);
			args.putInt(KEY_ACTIVE_ITEM_AT, mPopupConversationListIndex);
			showDialog(ARCHIVE_DIALOG, args);
			mPopupConversationListIndex = -1;
			return true;
		} else if(item.getItemId() == R.id.chat_option_leave_chat_room) {
			args = new Bundle(1);
			args.putInt(KEY_ACTIVE_ITEM_AT, mPopupConversationListIndex);
			showDialog(LEAVE_DIALOG, args);
			mPopupConversationListIndex = -1;
			return true;
		} else if(item.getItemId() == R.id.chat_option_view) {
			getPresenter().viewContactForSession(mPopupConversationListIndex);
			mPopupConversationListIndex = -1;
			return true;
		} else if(item.getItemId() == R.id.conversation_list_new) {
			// The flag blocks repeat taps for 500 ms. doOnDispose re-enables it if onPause clears
			// the disposables before the timer fires, so the item cannot stay locked.
			if (mNewConversationEnabled) {
				mNewConversationEnabled = false;
				disposables.add(Observable
                        .timer(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
						.doOnDispose(() -> mNewConversationEnabled = true)
						.subscribe(v -> mNewConversationEnabled = true));
				newImAction();
			}
		} else if(item.getItemId() == R.id.chat_option_add_buddy) {
			getPresenter().handleSaveBuddy(mPopupConversationListIndex);
		} else if(item.getItemId() == R.id.chat_option_add_contact) {
			getPresenter().handleSaveContact(mPopupConversationListIndex);
		} else if(item.getItemId() == R.id.chat_option_add_to_existing) {
			// When the permission is missing, the request uses code 115, and
			// onRequestPermissionsResult opens the contact picker once it is granted.
			if (checkOrRequestContactsPermission(115)) {
				showContactPicker();
			}
		}
		// Branches that do not return above also fall through to the base class handling.
		return super.onMenuItemClick(item);
	}

	private void goToAddSipBuddy(Bundle args) {
		// Tablet mode shows contact editing as an overlay dialog over the list; phones navigate to
		// it.
		if(isInTabletMode()) {
			showDialog(CONTACT_EDIT_OVERLAY, args);
		} else {
			mCoordinator.flow(args).goTo(EScreenList.CONTACT_EDIT);
		}
	}

	/**
	 * Returns true only when WRITE_CONTACTS is already granted. Otherwise it starts the request
	 * and returns false, and the flow resumes in onRequestPermissionsResult.
	 */
	private boolean checkOrRequestContactsPermission(int requestCode) {
		if (checkPermission(Manifest.permission.WRITE_CONTACTS)) {
			return true;
		}
		requestPermission(Manifest.permission.WRITE_CONTACTS, requestCode, getString(R.string.tPermissionContacts));
		return false;
	}

	private void showContactPicker() {
		// Limits the pick to one contact; the result is handled by the CONTACT_PICKER branch of
		// onNewMessage.
		Bundle bundle = new Bundle(1);
		bundle.putInt("max", 1);
		showScreenForResult(EScreenList.CONTACT_PICKER, 4, bundle);
	}

	class OnItemClickListener implements OnRecyclerItemClickListener {
		@Override
		public void onItemClick(View view, final int adapterPosition) {
			// Passes the adapter position to the presenter.
			getPresenter().listItemClicked(adapterPosition);
		}
	}

	class OnItemLongClickListener implements OnRecyclerItemLongClickListener {

		@Override
		public void onItemLongClick(View view, final int adapterPosition) {
			// Phones only. The index is recorded before the popup opens because the popup branch
			// of updateMenuItems reads it.
			if (!isInTabletMode()) {
				mPopupConversationListIndex = adapterPosition;
				showPopupMenu(R.menu.chat_list_operations, false, view, Gravity.BOTTOM | Gravity.CENTER);
			}
		}
	}

	private void updateToolbarAndFilter() {
		Log.d(TAG, "updateToolbarAndFilter");
		// A presence icon of 0 means there is none, and tablet mode never shows one. The toolbar
		// is then retitled and recolored.
		mTabWidget.setVisibility(getPresenter().isFilterBarVisible() ? View.VISIBLE : View.GONE);
		int presenceIcon = getPresenter().getPresenceIcon();
		if (presenceIcon == 0 || isInTabletMode()) {
			hidePresenceIcon();
		} else {
			showPresenceIcon(presenceIcon);
		}
		updateTitle();
		recolorToolbar();
	}

	/**
	 * Always returns the same listener instance, so setupTabs can remove it and add it back.
	 */
	TabLayout.OnTabSelectedListener getTabListener() {
		return mTabListener;
	}

	protected void setupTabs() {
		// Rebuilds the tabs from the presenter's visibility flags, tagging each with its filter
		// type. The listener is detached before any tab is added or selected, so selecting the
		// current filter's tab here does not call setCurrentFilterType. It is attached again at
		// the end.
		getTabWidget().removeAllTabs();
		getTabWidget().removeOnTabSelectedListener(getTabListener());
		if (getPresenter().isImTabVisible()) {
			TabLayout.Tab imTab = getTabWidget().newTab().setText(getString(R.string.tIM)).setTag(0);
			getTabWidget().addTab(imTab);
			if (getPresenter().getCurrentFilterType() == 0) {
				imTab.select();
			}
		}
		if (getPresenter().isSMSTabVisible()) {
            TabLayout.Tab smsTab = getTabWidget().newTab().setText(getString(R.string.tSMS)).setTag(1);
            getTabWidget().addTab(smsTab);
            if (getPresenter().getCurrentFilterType() == 1) {
                smsTab.select();
            }
		}
		if (getPresenter().isChatRoomTabVisible()) {
			TabLayout.Tab tabChatRooms = getTabWidget().newTab().setText(getString(R.string.tRooms)).setTag(2);
			getTabWidget().addTab(tabChatRooms);
			if (getPresenter().getCurrentFilterType() == 2) {
				tabChatRooms.select();
			}
		}
		recolorTabs();
		getTabWidget().addOnTabSelectedListener(getTabListener());
	}

	void recolorTabs() {
		// Applies the branding customizer registered for TabLayout to this tab strip.
		AbstractCustomizer tabCustomizer = Coloring.get().getCustomizer(TabLayout.class);
		tabCustomizer.setTarget(getTabWidget());
		tabCustomizer.applyChanges();
	}

	TabLayout getTabWidget() {
		return mTabWidget;
	}

	protected void showSMSPicker() {
		// Limits the pick to one entry; the SMS_PICKER result is handled in onNewMessage.
		Bundle bundle = new Bundle();
		bundle.putInt("max", 1);
		showScreenForResult(EScreenList.SMS_PICKER, bundle);
	}

	protected void showBuddyPicker() {
		showScreenForResult(EScreenList.BUDDY_PICKER);
	}

	private void hidePresenceIcon() {
		Log.d(TAG, "hidePresenceIcon");
		// Clears the icon, the up affordance and the click listener together, so no hidden
		// navigation action stays active.
		mToolbar.setNavigationIcon(null);
		if (getActivity().getSupportActionBar() != null)
			getActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		mToolbar.setNavigationOnClickListener(null);
	}

	@Override
	public boolean onBackPressed(boolean canceledByUser) {
		// While the FAB menu is open, back only collapses it and is consumed.
		if (!mFabMenuVisible) {
			return super.onBackPressed(canceledByUser);
		}
		hideFabMenu();
		return true;
	}

	private void showPresenceIcon(int resId) {
		Log.d(TAG, "showPresenceIcon");
		if (getActivity().getSupportActionBar() != null) {
			getActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// Tapping the presence icon is passed to the presenter.
		mToolbar.setNavigationOnClickListener(v -> getPresenter().presenceIconClicked());
		mToolbar.setNavigationIcon(resId);
	}

	@MainThread
	@Override
	public void onSaveState(@NonNull Bundle state) {
		// Only the IM and SMS tabs write scroll state here; adapter state and the popup index are
		// always saved.
		Parcelable recyclerState = null;
		switch (getPresenter().getCurrentFilterType()) {
			case 0:
				recyclerState = mLayoutManager.onSaveInstanceState();
				state.putParcelable(KEY_LAYOUT_STATE_IM_TAB, recyclerState);
				break;
			case 1:
				recyclerState = mLayoutManager.onSaveInstanceState();
				state.putParcelable(KEY_LAYOUT_STATE_SMS_TAB, recyclerState);
				break;
			default:
				break;
		}
		Bundle adapterState = mAdapter.saveState();
		state.putBundle(KEY_ADAPTER_STATE, adapterState);
		state.putInt(KEY_POPUP_INDEX, mPopupConversationListIndex);
		super.onSaveState(state);
	}

	@MainThread
	@Override
	public void onRestoreState(@NonNull Bundle state) {
		// Runs after super. Missing keys give null and leave the layout and adapter as they are,
		// and the popup index falls back to -1.
		super.onRestoreState(state);
		Parcelable recyclerState = null;
		switch (getPresenter().getCurrentFilterType()) {
			case 0:
				recyclerState = state.getParcelable(KEY_LAYOUT_STATE_IM_TAB);
				break;
			case 1:
				recyclerState = state.getParcelable(KEY_LAYOUT_STATE_SMS_TAB);
				break;
			default:
				break;
		}
		if (recyclerState != null) {
			mLayoutManager.onRestoreInstanceState(recyclerState);
		}
		Bundle adapterState = state.getBundle(KEY_ADAPTER_STATE);
		if(adapterState != null) {
			mAdapter.restoreState(adapterState);
		}
		mPopupConversationListIndex = state.getInt(KEY_POPUP_INDEX, -1);
	}

	@MainThread
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty result array means the request was cancelled; only the first result is checked.
		// Code 116 (READ_CONTACTS) opens the SMS picker, and 115 (WRITE_CONTACTS) opens the
		// contact picker.
		if (grantResults.length == 0) {
			return; // canceled
		}
		if (grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 116) {
			showSMSPicker();
		}
		if (grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 115) {
			showContactPicker();
		}
	}
}
