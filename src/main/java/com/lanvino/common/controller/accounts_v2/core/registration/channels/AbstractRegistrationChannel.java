/*
 * Base for account registration channels: each public action method only queues an action on a
 * RegistrationActionThread started in the constructor, so callers never block on registration
 * work. That thread calls back through a private handler, which forwards each callback to the
 * matching protected abstract hook, so subclasses do their work on the registration thread.
 * Context, SIP phone and account data are held through weak references, and subclasses must check
 * them before use. Subclasses report progress through the observer.
 */
package com.lanvino.common.controller.accounts_v2.core.registration.channels;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts_v2.core.AccountData;
import com.lanvino.common.controller.accounts_v2.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts_v2.core.registration.actions.ERegistrationAction;
import com.lanvino.common.controller.accounts_v2.core.registration.actions.IRegistrationAction;
import com.lanvino.common.controller.accounts_v2.core.registration.actions.IRegistrationActionHandler;
import com.lanvino.common.controller.accounts_v2.core.registration.actions.RegistrationActionThread;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.counterpath.sdk.android.SipPhoneAndroid;

import java.lang.ref.WeakReference;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

public abstract class AbstractRegistrationChannel {

	// region Fields

	protected WeakReference<Context> mContextRef;
	/**
	 * Weak like the context, so a channel does not keep the phone or the account data alive. get()
	 * returns null once they are collected.
	 */
	protected WeakReference<SipPhoneAndroid> mSipPhoneAndroidRef;
	protected WeakReference<AccountData> mAccountDataRef;
	protected RegistrationActionThread mRegistrationThread;
	protected IRegistrationChannelObserver mObserver;
	// endregion



	// region Constructor

	public AbstractRegistrationChannel(@NonNull Context context, @NonNull SipPhoneAndroid sipPhone, @NonNull AccountData accountData, @NonNull IRegistrationChannelObserver observer, IRegistrationChannelState state) {

		mContextRef = new WeakReference<Context>(context);
		mSipPhoneAndroidRef = new WeakReference<SipPhoneAndroid>(sipPhone);
		mAccountDataRef = new WeakReference<AccountData>(accountData);
		mObserver = observer;
		// Field initializers run before the constructor body, so mRegistrationActionHandler is
		// already set here. The thread starts at once, so actions queued by create() and the rest
		// are handled without any further start call.
		mRegistrationThread = new RegistrationActionThread(mRegistrationActionHandler);
		mRegistrationThread.start();
	}
	// endregion



	// region Actions

	public void create() {
		// Each action method only enqueues an enum value, and the matching hook runs later on the
		// registration thread. Several calls run in the order they were queued, as far as that
		// thread takes them in order.
		mRegistrationThread.put(ERegistrationAction.Create);
	}

	public void register() {
		mRegistrationThread.put(ERegistrationAction.Register);
	}

	public void unregister() {
		mRegistrationThread.put(ERegistrationAction.Unregister);
	}

	public void delete() {
		mRegistrationThread.put(ERegistrationAction.Delete);
	}

	public void destroy() {

		mRegistrationThread.put(ERegistrationAction.Destroy);

		try
		{
			// Waits at most 2000 ms for the thread to end after the Destroy action. If the thread
			// is still busy, for example in a network retry, destroy() returns anyway and the
			// thread may keep running.
			mRegistrationThread.join(2000);
		}
		catch (InterruptedException e)
		{

		}
	}
	// endregion



	// region Public Methods

	@NonNull
	public Map<ERegistrationChannelData, Object> getData() {
		// Each call returns a new, empty, modifiable map. Subclasses call this and then add their
		// own entries.
		return new EnumMap<ERegistrationChannelData, Object>(ERegistrationChannelData.class);
	}
	// endregion



	// region Interface Methods & Callbacks

	public abstract ERegistrationChannel getChannel();

	@NonNull
	public abstract Set<EAccountSetting> getAccountSettings();

	@NonNull
	public abstract Set<ESetting> getGlobalSettings();

	protected abstract ERegistrationState getState();

	protected abstract void createAction(IRegistrationAction action);

	protected abstract void registerAction(IRegistrationAction action);

	protected abstract void unregisterAction(IRegistrationAction action);

	protected abstract void stateChangeAction(IRegistrationAction action);

	protected abstract void deleteAction(IRegistrationAction action);

	protected abstract void destroyAction(IRegistrationAction action);


	/**
	 * Lets the protected hooks be reached by the thread through a public interface without making
	 * them public on the channel itself.
	 */
	private IRegistrationActionHandler mRegistrationActionHandler = new IRegistrationActionHandler() {

		@Override
		public ERegistrationState getState() {
			return AbstractRegistrationChannel.this.getState();
		}

		@Override
		public void createAction(IRegistrationAction action) {
			AbstractRegistrationChannel.this.createAction(action);
		}

		@Override
		public void deleteAction(IRegistrationAction action) {
			AbstractRegistrationChannel.this.deleteAction(action);
		}

		@Override
		public void registerAction(IRegistrationAction action) {
			AbstractRegistrationChannel.this.registerAction(action);
		}

		@Override
		public void unregisterAction(IRegistrationAction action) {
			AbstractRegistrationChannel.this.unregisterAction(action);
		}

		@Override
		public void destroyAction(IRegistrationAction action) {
			AbstractRegistrationChannel.this.destroyAction(action);
		}

		@Override
		public void stateChangeAction(IRegistrationAction action) {
			AbstractRegistrationChannel.this.stateChangeAction(action);
		}
	};
	// endregion
}
