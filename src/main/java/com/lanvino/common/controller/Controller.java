/*
 * Builds the application's controller set: it creates each class listed in CONTROLLERS by
 * reflection through its Context constructor, starts them in list order, then sets up the shared
 * coloring and registry helpers and reports progress through ComponentLifecycle. Callers go
 * through create(), which runs the constructor and then this object's own onReadyCtrl; the
 * children get onStackManagerInitialized and onReadyCtrl later, in list order, when the stack
 * manager is reported ready. While running, it relays storage switches, foreground and background
 * changes and coordinated events between the children and its own listener, and it looks children
 * up by class for the typed getters. shutDown unregisters accounts, destroys the children in
 * reverse order, then itself, and tears down the shared helpers.
 */
package com.lanvino.common.controller;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;

import com.lanvino.common.analytics.Analytics;
import com.lanvino.common.analytics.BIAnalytics;
import com.lanvino.common.controller.accounts.AccountsCtrl;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.analytics.generic.GenericAnalyticsController;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.broadworks.BroadworksCtrl;
import com.lanvino.common.controller.broadworks.IBroadworksCtrlActions;
import com.lanvino.common.controller.broadworks.IBroadworksCtrlObserver;
import com.lanvino.common.controller.bw.BWServiceMgtController;
import com.lanvino.common.controller.bw.IBWServiceMgtCtrlActions;
import com.lanvino.common.controller.bw.IBWServiceMgtCtrlObserver;
import com.lanvino.common.controller.callhead.CallHeadController;
import com.lanvino.common.controller.callhead.ICallHeadCtrlActions;
import com.lanvino.common.controller.callhead.ICallHeadCtrlObserver;
import com.lanvino.common.controller.callmanagement.CallManagementController;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlEvents;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlObserver;
import com.lanvino.common.controller.collaboration.CollaborationController;
import com.lanvino.common.controller.collaboration.ICollaborationActions;
import com.lanvino.common.controller.collaboration.ICollaborationObserver;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.commlog.broadworks.BroadWorksCommLogController;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.contacts.buddy.BuddyController;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contacts.bw.BWContactController;
import com.lanvino.common.controller.contacts.bw.IBWContactCtrlEvents;
import com.lanvino.common.controller.contacts.bw.IBWContactCtrlObserver;
import com.lanvino.common.controller.contacts.discovery.ContactDiscoveryController;
import com.lanvino.common.controller.contacts.discovery.IContactDiscoveryCtrlActions;
import com.lanvino.common.controller.contacts.discovery.IContactDiscoveryCtrlObserver;
import com.lanvino.common.controller.contacts.genband.GenbandContactCtrl;
import com.lanvino.common.controller.contacts.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contacts.genband.IGenbandContactCtrlObserver;
import com.lanvino.common.controller.contacts.ldap.ILdapContactCtrlEvents;
import com.lanvino.common.controller.contacts.ldap.ILdapContactCtrlObserver;
import com.lanvino.common.controller.contacts.ldap.LdapContactController;
import com.lanvino.common.controller.contacts.local.ContactsController;
import com.lanvino.common.controller.contacts.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contacts.local.IContactsCtrlObserver;
import com.lanvino.common.controller.e911.E911AddressManagementController;
import com.lanvino.common.controller.e911.IE911AddressManagementCtrlEvents;
import com.lanvino.common.controller.e911.IE911AddressManagementCtrlObserver;
import com.lanvino.common.controller.gooddynamics.GoodController;
import com.lanvino.common.controller.gooddynamics.IGoodController;
import com.lanvino.common.controller.gooddynamics.IGoodControllerObserver;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.im.ImController;
import com.lanvino.common.controller.image.IImageCtrlActions;
import com.lanvino.common.controller.image.IImageCtrlObserver;
import com.lanvino.common.controller.image.ImageController;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.license.ILicenseCtrlObserver;
import com.lanvino.common.controller.license.LicenseController;
import com.lanvino.common.controller.migrate.IMigrateCtrlActions;
import com.lanvino.common.controller.migrate.IMigrateCtrlObserver;
import com.lanvino.common.controller.migrate.MigrateCtrl;
import com.lanvino.common.controller.onboarding.IOnboardingActions;
import com.lanvino.common.controller.onboarding.IOnboardingObserver;
import com.lanvino.common.controller.onboarding.OnboardingCtrl;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.phone.PhoneControllerProxy;
import com.lanvino.common.controller.power.IPowerCtrlActions;
import com.lanvino.common.controller.power.IPowerCtrlObserver;
import com.lanvino.common.controller.power.PowerCtrl;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.PresenceController;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningCtrl;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.push.IPushCtrlObserver;
import com.lanvino.common.controller.push.PushControllerProxy;
import com.lanvino.common.controller.quicksettings.IQuickSettingsTileCtrlActions;
import com.lanvino.common.controller.quicksettings.IQuickSettingsTileCtrlObserver;
import com.lanvino.common.controller.quicksettings.QuickSettingsTileController;
import com.lanvino.common.controller.remotedebug.RemoteDebugController;
import com.lanvino.common.controller.remotedebug.RemoteDebugNotifications;
import com.lanvino.common.controller.remotesync.IRemoteSyncCtrlActions;
import com.lanvino.common.controller.remotesync.IRemoteSyncCtrlObserver;
import com.lanvino.common.controller.remotesync.RemoteSyncController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsCtrlObserver;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.ssm.ISsmController;
import com.lanvino.common.controller.ssm.ISsmControllerObserver;
import com.lanvino.common.controller.ssm.SsmController;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.controller.video.VideoController;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable;
import com.lanvino.common.modules.android.BackgroundOrForegroundState;
import com.lanvino.common.modules.framework.ComponentLifecycle;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.uiframework.presenters.CoordinatedEventListener;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Preconditions;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Utils;

import io.reactivex.disposables.Disposable;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the root controller and as its own IController events object; child controllers receive
 * it in onStartCtrl.
 */
public class Controller extends RCtrlBase<IControllerObserver, IController> implements IController, CoordinatedEventListener {
	private static final String TAG = "Main_Controller";

	/**
	 * Children in CONTROLLERS order; start and ready run forward over this list, while destruction
	 * and foreground/background notices run backward.
	 */
	private final List<RCtrlBase> mActiveControllers = new ArrayList<RCtrlBase>();
	private final Context mContext;
	/**
	 * Set in onStartCtrl and disposed in onDestroyCtrl; it holds the foreground/background
	 * subscription.
	 */
	private Disposable mBackgroundOrForegroundObservableDisposable;

	/**
	 * Keyed by the class literal from CONTROLLERS, not by getClass(), so each getter must look up
	 * the exact listed class.
	 */
	@NonNull
	private final Map<Class<? extends RCtrlBase>, RCtrlBase> mInstanceMap =
			new HashMap<Class<? extends RCtrlBase>, RCtrlBase>();

	/**
	 * Static and not final: the constructor may replace it with a longer copy, and that copy then
	 * stays in effect for every later instance in the same process.
	 */
	private static Class<? extends RCtrlBase>[] CONTROLLERS = new Class[]
													{
														SettingsCtrl.class,
														AccountsCtrl.class,
														BillingCtrl.class,
														BroadworksCtrl.class,
														ContactsController.class,
														VideoController.class,
														PhoneControllerProxy.class,
														ProvisioningCtrl.class,
														LicenseController.class,
														PresenceController.class,
														BuddyController.class,
														ImController.class,
														BWContactController.class,
														BWServiceMgtController.class,
														BroadWorksCommLogController.class,
														GenbandContactCtrl.class,
														LdapContactController.class,
														LocalCallLogController.class,
														ImageController.class,
														CallManagementController.class,
														E911AddressManagementController.class,
														PushControllerProxy.class,
														ContactDiscoveryController.class,
														CallHeadController.class,
														RemoteSyncController.class,
														GoodController.class,
														CollaborationController.class,
														MigrateCtrl.class,
														SsmController.class,
														QuickSettingsTileController.class,
														OnboardingCtrl.class,
														PowerCtrl.class,
													};

	/**
	 * Reads the current array, so it is 32 by default and 33 once the v2 accounts class has been
	 * appended.
	 */
	private static int getControllersTotal() {
		return CONTROLLERS.length;
	}

	// One step per construction and one per start of each controller, plus two steps for the controller itself
	private static int getCreateSteps() {
		// With 32 controllers this gives 32 * 2 + 2 = 66; with the v2 accounts class appended it
		// gives 68.
		return getControllersTotal() * 2 + 2;
	}

	/**
	 * Reflection failures surface as the four checked exceptions; a child constructor that throws
	 * arrives wrapped in InvocationTargetException.
	 */
	public Controller(@NonNull Context context) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
		super(context);

		// Component 8 is the controller; state 1 marks the start of its setup
		ComponentLifecycle.INSTANCE.publishComponentState(8, 1);

		// The last-element check makes the append happen only once, since the static array keeps
		// the extra class when a later Controller is built in the same process.
		if(Settings.get(context).getBool(ESetting.FeatureTestV2Accounts)
				&& CONTROLLERS[CONTROLLERS.length - 1] != com.lanvino.common.controller.accounts_v2.AccountsCtrl.class) {
			Class[] tmp = new Class[CONTROLLERS.length + 1];
			System.arraycopy(CONTROLLERS, 0, tmp, 0, CONTROLLERS.length);
			tmp[CONTROLLERS.length] = com.lanvino.common.controller.accounts_v2.AccountsCtrl.class;
			CONTROLLERS = tmp;
		}

		Log.d(TAG, "Controller Constructor");
		Analytics.contextSend(context, "controller_state_changed", "state", "creating");

		// In debug builds this logs where the Controller was created, to trace unexpected
		// re-creation.
		if ( ClientConfig.get().isDebugMode() )
			Log.d(TAG, Utils.getFormattedStackTraceString(new Exception("Controller create source")));

		mContext = context;

		// Fails early if the base class lacks the Context constructor
		RCtrlBase.class.getConstructor(Context.class);
		Constructor<? extends RCtrlBase> cc;
		// Each controller is built in list order, so a constructor can only rely on controllers
		// listed before it already existing.
		for (Class<? extends RCtrlBase> clazz : CONTROLLERS) {
			cc = clazz.getConstructor(Context.class);
			long startTime = System.currentTimeMillis();
			RCtrlBase controller = cc.newInstance(context);
			Log.d(TAG, "Controller constructor " + controller.getClass().getSimpleName() + " took " +
					(System.currentTimeMillis() - startTime) + "ms");

			// Both collections are filled together so the getters and the ordered loops see the
			// same instances.
			mInstanceMap.put(clazz, controller);
			mActiveControllers.add(controller);

			// Called after the add, so the published step equals the count so far: 1 for the first
			// controller, 32 for the last of 32.
			publishControllerCreateStep();
		}
		// Fails if a listed class did not end up as exactly one entry in the active list.
		Preconditions.checkState(mActiveControllers.size() == getControllersTotal(), "Mismatched step count");

		// After 32 constructions this publishes step 33 of 66, the midpoint before the start
		// phase.
		int currentstep = mActiveControllers.size() + 1;
		ComponentLifecycle.INSTANCE.publishComponentStep(8, 2, currentstep, getCreateSteps());
		for (int i = 0; i < mActiveControllers.size(); i++) {
			long startTime = System.currentTimeMillis();
			RCtrlBase controller = mActiveControllers.get(i);
			// The listener is set before onStartCtrl so any coordinated event a child raises while
			// starting already reaches this Controller.
			controller.setCoordinatedEventListener(this);
			controller.onStartCtrl(this);
			Log.d(TAG, "Controller#onStart() " + controller.getClass().getSimpleName() + " took " +
					(System.currentTimeMillis() - startTime) + "ms");

			// Passes the zero-based index; publishControllerStartStep turns it into steps 34 to 65
			// for 32 controllers.
			publishControllerStartStep(i);
		}

		final long startTime = System.currentTimeMillis();

		// This object's own start runs only after all children have started, so the
		// foreground/background notices it subscribes to go to started controllers.
		onStartCtrl(this);

        // The shared helpers are created after every child has started; ColoringHelper reads
        // settings events, so the settings controller must already exist.
        Coloring.create(mContext, this);
		Controllers.create(this);
		Observables.create(this);
		ColoringHelper.init(mContext.getResources(), getSettingsCtrl().getEvents());

		// Leftover temporary recording files are removed at startup only when call recording is
		// enabled.
		if (getPhoneCtrl().getEvents().callRecordingEnabled()) {
			RecordingUtils.deleteTempFiles(context);
		}
		Log.i(TAG, "Controller's \"FinalInitializationStep\" took " + (System.currentTimeMillis() - startTime) + "ms");
		Analytics.contextSend(context, "controller_state_changed", "state", "created");

		// Recomputed from the list size rather than carried forward; for 32 controllers it is 66,
		// which must equal getCreateSteps.
		currentstep = mActiveControllers.size() * 2 + 2;
		Preconditions.checkState(currentstep == getCreateSteps(), "Mismatched step count");

		ComponentLifecycle.INSTANCE.publishComponentStep(8, 2, currentstep, getCreateSteps());

		// Analytics and remote debugging are set up only after the create steps are complete;
		// state 3 is published last to mark construction finished.
		GenericAnalyticsController.initialize(mContext, this);
		RemoteDebugController.createInstance(mContext, this);
		RemoteDebugNotifications.initialize(RemoteDebugController.getInstance(), BriaGraph.INSTANCE.getNotificationsHandler(), Settings.get(mContext));
		ComponentLifecycle.INSTANCE.publishComponentState(8, 3);
		Log.d(TAG, "Controller Constructed");
	}

	/**
	 * Turns the checked reflection exceptions into a RuntimeException, so a failed controller
	 * construction aborts creation.
	 */
	public static Controller create(@NonNull final Context context) {
		Controller controller;
		try {
			controller = new Controller(context);
		} catch (NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}

		// Only this Controller's own ready hook runs here; the children's ready hooks wait for
		// onStackManagerInitialized.
		controller.onReadyCtrl();

		return controller;
	}

	@Override
	public void onStackManagerInitialized(@NonNull final SipStackManager sdkWrapper) {
		// The base class handles the stack manager first, then every child is brought to ready in
		// list order.
		super.onStackManagerInitialized(sdkWrapper);

		Log.d(TAG, "onStackManagerInitialized() [start]");
		onControllersReady(sdkWrapper);
		Log.d(TAG, "onStackManagerInitialized() [end]");
	}

	@Override
	public SipStackManager getSipStackManager(){
		// Returns the stack manager the base class stored during onStackManagerInitialized.
		return getStackManager();
	}

	@Override
	public void onStartCtrl(IController controller) {
		super.onStartCtrl(controller);

		// Background triggers notifyAppInBackground and any other state triggers
		// notifyAppInForeground; stream errors go to Utils.crashInDebug.
		mBackgroundOrForegroundObservableDisposable = BackgroundOrForegroundObservable.INSTANCE.getObservable()
				.subscribe(backgroundOrForegroundState -> {
					if (backgroundOrForegroundState == BackgroundOrForegroundState.Background) {
						notifyAppInBackground();
					} else {
						notifyAppInForeground();
					}
				}, throwable -> Utils.crashInDebug(TAG, throwable));
	}

	@Override
	public void onDestroyCtrl() {
		super.onDestroyCtrl();

		// Called by shutDown after all children are destroyed, so the subscription stops before
		// the shared helpers are torn down.
		dispose(mBackgroundOrForegroundObservableDisposable);
	}

	/**
	 * Uses a separate component id from the one used during construction, publishing state 1, a
	 * step per controller and then state 3.
	 */
	private void onControllersReady(@Nullable SipStackManager sdkWrapper) {
		ComponentLifecycle.INSTANCE.publishComponentState(8388616, 1);
		for (int i = 0; i < mActiveControllers.size(); i++) {
			RCtrlBase controller = mActiveControllers.get(i);
			long startTime = System.currentTimeMillis();
			// With a null stack manager the children still get onReadyCtrl, only the stack
			// callback is skipped.
			if (sdkWrapper != null) {
				controller.onStackManagerInitialized(sdkWrapper);
				Log.d(TAG, "Controller#onSdkInitialized() for " + controller.getClass().getSimpleName() +
						" took " + (System.currentTimeMillis() - startTime) + "ms");
			}

			startTime = System.currentTimeMillis();
			controller.onReadyCtrl();
			Log.d(TAG, "Controller#onReady() for " + controller.getClass().getSimpleName() + " took " +
					(System.currentTimeMillis() - startTime) + "ms");

			// Step i + 1 is published, so 32 controllers yield steps 1 to 32 of 33.
			publishControllerReadyStep(i);
		}

		// After the loop the final step is 33 of 33 for 32 controllers; the check ties the list
		// size to the listed class count.
		final int currentstep = mActiveControllers.size() + 1;
		final int maxstep = getControllersTotal() + 1;
		Preconditions.checkState(currentstep == maxstep, "Mismatched step count");
		ComponentLifecycle.INSTANCE.publishComponentStep(8388616, 2, currentstep, maxstep);
		ComponentLifecycle.INSTANCE.publishComponentState(8388616, 3);
	}

	private void publishControllerCreateStep() {
		// Uses the list size as the step, so it must be called right after each add.
		ComponentLifecycle.INSTANCE.publishComponentStep(8, 2, mActiveControllers.size(), getCreateSteps());
	}

	private void publishControllerStartStep(int step) {
		++step;
		// For index 0 with 32 controllers this gives 32 + 1 + 1 = 34; for index 31 it gives 65.
		ComponentLifecycle.INSTANCE.publishComponentStep(8, 2, mActiveControllers.size() + 1 + step, getCreateSteps());
	}

	private void publishControllerReadyStep(int step) {
		++step;
		// Ready steps count from 1, against a total of the controller count plus one for the
		// closing step.
		ComponentLifecycle.INSTANCE.publishComponentStep(8388616, 2, step, getControllersTotal() + 1);
	}

	private void publishControllerDestroyStep(final int currentstep, final int maxstep) {
		// Destroy steps use state 5 for the controller component, between state 4 at the start of
		// shutDown and state 6 at its end.
		ComponentLifecycle.INSTANCE.publishComponentStep(8, 5, currentstep, maxstep);
	}

	@Override
	public void switchStorage(final boolean saveToSdCard) {
		// Every child gets the same flag in list order; this Controller adds nothing of its own.
		for (int i = 0; i < mActiveControllers.size(); i++) {
			mActiveControllers.get(i).switchStorage(saveToSdCard);
		}
	}

	@Override
	public void onCoordinatedEvent(int event, @Nullable Bundle data) {
		// Events from children are passed up to whatever listener this Controller holds; with none
		// they are dropped.
		final CoordinatedEventListener coordinatedEventListener = getCoordinatedEventListener();
		if(coordinatedEventListener != null) {
			coordinatedEventListener.onCoordinatedEvent(event, data);
		}
	}

	@Override
	public void onCoordinatedEvent(int event) {
		// Same relay as the Bundle variant, for events without data.
		final CoordinatedEventListener coordinatedEventListener = getCoordinatedEventListener();
		if(coordinatedEventListener != null) {
			coordinatedEventListener.onCoordinatedEvent(event);
		}
	}

	@Override
	public void shutDown() {
		Log.d(TAG, "shutdown()");
		Analytics.contextSend(mContext, "controller_state_changed", "state", "destroying");

		// Reading the last state makes a second shutDown call a logged no-op instead of destroying
		// the controllers twice.
		int lastState = ComponentLifecycle.INSTANCE.getLastState(8);
		// State 4 and above means destruction has already begun
		if(lastState >= 4) {
			Log.w(TAG, "Not proceeding with 'shutDown'. Component state is " + ComponentLifecycle.stateName(lastState), new Exception());
		} else {
			ComponentLifecycle.INSTANCE.publishComponentState(8, 4);

			// One step for unregistering, one per controller and one for the final teardown: 34
			// for 32 controllers, with counting starting at 2 after step 1.
			final int maxstep = getControllersTotal() + 2;
			int currentstep = 2;

			//Unregister
			final IAccountsCtrlActions accountsCtrlActions = (IAccountsCtrlActions)getAccountsCtrl().getEvents();
			// Accounts are unregistered while every controller is still alive, before any of them
			// is destroyed.
			accountsCtrlActions.unregisterAllAccounts();
			publishControllerDestroyStep(1, maxstep);

			// Destruction runs in reverse creation order, mirroring the start order.
			for (int i = mActiveControllers.size() - 1; i >= 0; i--) {
				RCtrlBase controller = mActiveControllers.get(i);
				// Removes the listener the child currently holds, which is this Controller as set
				// during construction.
				controller.removeCoordinatedEventListener(controller.getCoordinatedEventListener());
				controller.onDestroyCtrl();
				publishControllerDestroyStep(currentstep++, maxstep);
			}
			// This Controller's own destroy runs after all children, disposing its
			// foreground/background subscription.
			onDestroyCtrl();

			// The shared registries and coloring helpers are released only after every controller
			// is destroyed, so no controller's destroy can find them gone.
			Observables.destroy();
			Controllers.destroy();

            ColoringHelper.destroy();
            Coloring.destroy();
            // After 32 controllers, currentstep is 34 here, equal to maxstep, closing the destroy
            // progress before state 6.
            publishControllerDestroyStep(currentstep, maxstep);
            ComponentLifecycle.INSTANCE.publishComponentState(8, 6);

            Analytics.contextSend(mContext, "controller_state_changed", "state", "destroyed");
        }
	}

	private void notifyAppInForeground() {
		// Children are told in reverse list order, then the app_open event is sent and 0 is
		// reported to BIAnalytics.
		for (int i = mActiveControllers.size() - 1; i >= 0; i--) {
			mActiveControllers.get(i).onAppInForeground();
		}
		Analytics.contextSend(mContext, "app_open");
		BIAnalytics.get().reportAppState(0);
	}

	private void notifyAppInBackground() {
		// Mirrors the foreground path in reverse order, sending app_close and reporting 1 to
		// BIAnalytics.
		for (int i = mActiveControllers.size() - 1; i >= 0; i--) {
			mActiveControllers.get(i).onAppInBackground();
		}
		Analytics.contextSend(mContext, "app_close");
		BIAnalytics.get().reportAppState(1);
	}

	/**
	 * Every getter's class appears in CONTROLLERS, so after construction each lookup finds the
	 * instance built for that class.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public IRealCtrlBase<ISettingsCtrlObserver, ISettingsCtrlActions> getSettingsCtrl() {
		return mInstanceMap.get(SettingsCtrl.class);
	}

	@Override
	public IRealCtrlBase<ILicenseCtrlObserver, ILicenseCtrlActions> getLicenseCtrl() {
		return mInstanceMap.get(LicenseController.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public IRealCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> getAccountsCtrl() {
		return mInstanceMap.get(AccountsCtrl.class);
	}

	@Override
	public IRealCtrlBase<IProvisioningCtrlObserver, IProvisioningCtrlActions> getProvisioningCtrl() {
		return mInstanceMap.get(ProvisioningCtrl.class);
	}

	@Override
	public IRealCtrlBase<IBroadworksCtrlObserver, IBroadworksCtrlActions> getBroadworksCtrl() {
		return mInstanceMap.get(BroadworksCtrl.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public IRealCtrlBase<IBillingCtrlObserver, IBillingCtrlActions> getBillingCtrl() {
		return mInstanceMap.get(BillingCtrl.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public IRealCtrlBase<IImCtrlObserver, IImCtrlEvents> getImCtrl() {
		return mInstanceMap.get(ImController.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public IRealCtrlBase<IContactsCtrlObserver,IContactsCtrlEvents> getContactsCtrl() {
		return mInstanceMap.get(ContactsController.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public IRealCtrlBase<IBuddyCtrlObserver,IBuddyCtrlEvents> getBuddyCtrl() {
		return mInstanceMap.get(BuddyController.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public IRealCtrlBase<IBWContactCtrlObserver,IBWContactCtrlEvents> getBWContactCtrl() {
		return mInstanceMap.get(BWContactController.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public IRealCtrlBase<IBWServiceMgtCtrlObserver, IBWServiceMgtCtrlActions> getBWServiceMgtCtrl() {
		return mInstanceMap.get(BWServiceMgtController.class);
	}

	@Override
	public IRealCtrlBase<IGenbandContactCtrlObserver, IGenbandContactCtrlEvents> getGenbandContactCtrl() {
		return mInstanceMap.get(GenbandContactCtrl.class);
	}

	@Override
	public IRealCtrlBase<ILdapContactCtrlObserver, ILdapContactCtrlEvents> getLdapContactCtrl() {
		return mInstanceMap.get(LdapContactController.class);
	}

	@Override
	public IRealCtrlBase<ICommLogCtrlObserver,	ICommLogCtrlEvents> getBroadWorksCommLogCtrl() {
		return mInstanceMap.get(BroadWorksCommLogController.class);
	}

	@Override
	public IRealCtrlBase<ICommLogCtrlObserver,ICommLogCtrlEvents> getLocalCommLogCtrl() {
		return mInstanceMap.get(LocalCallLogController.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> getPhoneCtrl() {
		return mInstanceMap.get(PhoneControllerProxy.class);
	}

	@Override
	public IRealCtrlBase<IPresenceCtrlObserver,IPresenceCtrlEvents> getPresenceCtrl() {
		return mInstanceMap.get(PresenceController.class);
	}

	@Override
	public IRealCtrlBase<IVideoCtrlObserver,IVideoCtrlEvents> getVideoCtrl() {
		return mInstanceMap.get(VideoController.class);
	}

	@Override
	public IRealCtrlBase<ICallManagementCtrlObserver, ICallManagementCtrlEvents> getCallManagementCtrl() {
	    return mInstanceMap.get(CallManagementController.class);
	}

	@Override
	public IRealCtrlBase<IE911AddressManagementCtrlObserver, IE911AddressManagementCtrlEvents> getE911AddressCtrl() {
		return mInstanceMap.get(E911AddressManagementController.class);
	}

	@Override
	public IRealCtrlBase<IImageCtrlObserver, IImageCtrlActions> getImageCtrl() {
		return mInstanceMap.get(ImageController.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public IRealCtrlBase<IPushCtrlObserver, IPushCtrlActions> getPushCtrl() {
		return mInstanceMap.get(PushControllerProxy.class);
	}

	@Override
	public IRealCtrlBase<IContactDiscoveryCtrlObserver, IContactDiscoveryCtrlActions> getContactDiscoveryCtrl() {
		return mInstanceMap.get(ContactDiscoveryController.class);
	}

	@Override
	public IRealCtrlBase<ICallHeadCtrlObserver, ICallHeadCtrlActions> getCallHeadCtrl() {
		return mInstanceMap.get(CallHeadController.class);
	}

	@Override
	public IRealCtrlBase<IRemoteSyncCtrlObserver, IRemoteSyncCtrlActions> getRemoteSyncCtrl() {
		return mInstanceMap.get(RemoteSyncController.class);
	}

	@Override
	public IRealCtrlBase<IGoodControllerObserver, IGoodController> getGoodController() {
		return mInstanceMap.get(GoodController.class);
	}

	@Override
	public IRealCtrlBase<ICollaborationObserver, ICollaborationActions> getCollaborationCtrl() {
		return mInstanceMap.get(CollaborationController.class);
	}

	@Override
	public IRealCtrlBase<IMigrateCtrlObserver, IMigrateCtrlActions> getMigrateCtrl() {
		return mInstanceMap.get(MigrateCtrl.class);
	}

	@Override
	public IRealCtrlBase<ISsmControllerObserver, ISsmController> getSsmController() {
		return mInstanceMap.get(SsmController.class);
	}

	@Override
	public IRealCtrlBase<IQuickSettingsTileCtrlObserver, IQuickSettingsTileCtrlActions> getQuickSettingsTileController() {
		return mInstanceMap.get(QuickSettingsTileController.class);
	}

	@Override
	public IRealCtrlBase<IOnboardingObserver, IOnboardingActions> getOnboardingController() {
		return mInstanceMap.get(OnboardingCtrl.class);
	}

	@Override
	public IRealCtrlBase<IPowerCtrlObserver, IPowerCtrlActions> getPowerCtrl() {
		return mInstanceMap.get(PowerCtrl.class);
	}

	@Override
	public void handleVolumeChange(int stream, int newVolume) {
		// Ring volume changes return at once and are not handled here.
		if (stream == AudioManager.STREAM_RING) {// The ring stream is left untouched
			Log.i(TAG, "handleVolumeChange: Not handling RING stream");
			return;
		}

		// Only on one device brand and model, a system-stream change is copied to the voice-call
		// stream when the app may alert in Do Not Disturb mode; all other cases do nothing.
		if (Build.BRAND.equals("Xiaomi") && Build.MODEL.equals("MI 5")) { // Device specific volume workaround
			if (stream == AudioManager.STREAM_SYSTEM && AndroidUtils.canAlertInDndMode(mContext)) {
				final AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
				if (audioManager != null) {
					Log.i(TAG, "handleVolumeChange: Handling VOICE_CALL stream");
					// A flags value of 0 sets the volume without showing UI or playing a sound.
					audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, newVolume, 0);
				}
			}
		}
	}

	@Override
	public void playDTMF(int int1, int prefVal) {
		final AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// The tone plays only when the keypad tone setting is on and the ringer is in normal mode,
		// so silent and vibrate modes stay quiet.
		if (audioManager != null &&
				getSettingsCtrl().getEvents().getBool(ESetting.PlayKeypadTone) &&
				audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			getPhoneCtrl().getEvents().playDtmf(int1);
		}
	}

	@Override
	public int getDtmfCode(int character) {
		// Digit keys map to their value, star to 10 and pound to 11; for example KEYCODE_7 gives
		// 7, and any other key code gives 24.
		switch (character) {
		case KeyEvent.KEYCODE_0: return 0;
		case KeyEvent.KEYCODE_1: return 1;
		case KeyEvent.KEYCODE_2: return 2;
		case KeyEvent.KEYCODE_3: return 3;
		case KeyEvent.KEYCODE_4: return 4;
		case KeyEvent.KEYCODE_5: return 5;
		case KeyEvent.KEYCODE_6: return 6;
		case KeyEvent.KEYCODE_7: return 7;
		case KeyEvent.KEYCODE_8: return 8;
		case KeyEvent.KEYCODE_9: return 9;
		case KeyEvent.KEYCODE_STAR: return 10;
		case KeyEvent.KEYCODE_POUND: return 11;
		default:
			return 24;
		}
	}

	@Override
	public IController getEvents() {
		// The Controller implements IController itself, so its events object is this instance.
		return this;
	}
}
