/*
 * Declares the operations that turn a LinkInfo, the settings and the existing accounts into a
 * SimpleVccsConference, a SimpleVccsAccount and a SubscriptionRequest. Their types chain: the
 * result of createConference can be passed to createCollabAccount, and an account id can be passed
 * to createSubscriptionRequest as accountId.
 */
package com.lanvino.common.controller.collaboration.rx.api;

import android.content.Context;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.collaboration.account.SimpleVccsAccount;
import com.lanvino.common.controller.collaboration.rx.entities.LinkInfo;
import com.lanvino.common.controller.collaboration.rx.entities.SubscriptionRequest;
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference;

/** Builds the conference, account and subscription entities from settings, links and accounts. */
public interface ConferenceEntityManager {

	SimpleVccsConference createConference(@Nullable LinkInfo linkInfo);

	SimpleVccsAccount createCollabAccount(@Nullable SimpleVccsConference conference);

	@Nullable
	Account findPrimaryAccount();

	@Nullable
	Account getXmppChatAccount();

	String getXmppUserName();

	String getDisplayName();

	int getCapabilities();

	String getSipAddress();

	String getSipUsername();

	String getAtSipDomain();

	String getAppId(Context context);

	@Nullable
	String createDirectSipAccount(String directSipProvisioningJson);

	EAccountResult removeSipAccount(String accNickName);

	/**
	 * bridgeSip may be null, matching the nullable bridgeSip of SubscriptionRequest, while
	 * subscriptionCode and pinCode are non-null there too.
	 */
	SubscriptionRequest createSubscriptionRequest(int accountId, @Nullable String bridgeSip, String subscriptionCode,
			String pinCode, int participantType);
}
