/*
 * Declares what an accounts controller offers: looking up and filtering accounts, changing their
 * enabled, primary and push state, counting voicemail and new messages, and entering or leaving
 * battery saver. Lookups narrow accounts by EAccountType varargs, by an IAccountsFilter predicate,
 * or by user and domain strings. Operations that can fail return EAccountResult, while most state
 * updates return nothing.
 */
package com.lanvino.common.controller.accounts;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.accounts.smsapi.IAccountsSmsApi;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;

import java.util.List;

public interface IAccountsCtrlActions
{		
	/**
	 * Creating, changing, enabling and removing report their outcome as an EAccountResult, so
	 * callers should check the returned value rather than assume success.
	 */
	EAccountResult changeAccount(Account newAcc, boolean doSave);
	EAccountResult createAccount(AccountTemplate account);
	
    Account getAccount(String user_at_domain);
	List<Account> getAccounts();
    List<Account> getAccounts(EAccountType type);
    /**
     * Takes any IAccountsFilter predicate, including the ready-made constants on that interface.
     */
    List<Account> getAccounts(IAccountsFilter filter);
	/**
	 * The varargs parameter accepts zero, one or several EAccountType values; this interface does
	 * not say what an empty list selects.
	 */
	List<Account> getEnabledAccounts(EAccountType... type);
	List<Account> getActiveAccounts(EAccountType... type);
	Account getActiveXMPPAccountForUserAndDomain(String user, String domain);
	List<Account> getActiveImAccounts();
    List<Account> getImAccounts();
    List<Account> getImSipAccounts();
	List<Account> getActiveImAccountsForDomain(String domain);
	List<Account> getAccountsWithActivePush(EAccountType... type);
	List<Account> getActiveAccountsWithEnabledSMS(EAccountType... type);
	List<Account> getAccountsWithEnabledPWA();
	List<Account> getEnabledPushAccounts(EAccountType... type);
	List<Account> getActiveSyncableXmppAccounts();
	List<Account> getEnabledSyncableXmppAccounts();
	void unsubscribeAllGenbandFriends(boolean isDownload);
    Account getAccountForUserAndDomain(@NonNull String display_name, @NonNull String userDomain, EAccountType type);
    Account getAccountForUserAtDomain(@NonNull String userDomain, EAccountType type);

	List<Account> getRegisteringAccounts(EAccountType... type);
	
	/**
	 * Each push updater takes the Account to change, and some also take a shouldRegister flag
	 * alongside the new value.
	 */
	void updateAccountPushState(Account account, boolean state, boolean shouldRegister);
	void updateAccountPushAccountUUID(Account account, String uuid);
	void updateAccountPushCreatedState(Account account, boolean created);
	void updateAccountPushServingClusterUrl(Account account, String clusterUrl, boolean shouldRegister);
	void updateAccountPushRegistrationFailureState(Account account, boolean state);
	void updateAccountPoints(Account account);
	
	List<Account> getPushRegisteredAccounts(EAccountType... type);
	List<Account> getPushRegistrationFailedAccounts(EAccountType... type);
	
	void disableAccount(Account account, boolean updateconfig);
	void disableAllAccounts();
	
	EAccountResult enableAccount(final Account account);
	void enableAllAccounts();
	
	EAccountResult removeAccount(Account account);

	Account getPrimaryAccount();
	void setPrimaryAccount(Account account);
	boolean isPrimaryAccount(Account account);
	int getAccountsSize();
	
	@Nullable
	Account getAccount(int id);
	
	void reInit();
	
	void setAccountStatus(Account account, EAccountStatus status);
	
	/**
	 * Voicemail queries come in variants scoped to all, active, MWI-subscribed or push-enabled
	 * accounts, and some count only unsolicited messages.
	 */
	int getUnsolicitedVMCountForAllActiveAccounts();

	int getCountOfNewMessagesFor(@NonNull Account account);
	
	int getCountOfNewMessagesForAllActiveAccounts();
	
	int getVMCountForAllMwiSubscribedActiveAccounts();
	
	int getVMCountForAllMwiSubscribedAccounts();
	
	int getTotalVMCount();
	
	String getVoicemailNumber();
	
	boolean isVideoEnabled(Account account);

	IAccountsSmsApi getAccountsSmsApi();
	void registerSmsApiAcc(Account account);
	void updateMWIFromPush(VoiceMail push);

	int getNumberActiveAccounts(EAccountType... type);
	/**
	 * Battery saver has separate queries for being in the mode and for entering it.
	 */
	void enterBatterySaver(boolean enterDuringStartup);
	
	boolean getInBatterySaver();
	boolean getEnteringBatterySaver();

	void exitBatterySaver();
	
	void updateBatterySaverStatus();
	
	IAccountsProvider getAccountsProvider();

	boolean accountCanMakeCall(Account account);
	void unregisterAllAccounts();
	
	boolean isThereVM();
	boolean isThereUnsolicitedVMForActiveAccounts();
	boolean isThereVMForActiveAccounts();
	boolean isThereUnsolicitedVMForPushEnabledAccounts();
	boolean isThereVMForPushEnabledAccounts();
	int getUnsolicitedVMCountForAllPushEnabledAccounts();
	int getVMCountForAllMwiSubscribedPushEnabledAccounts();
	

}
