package com.lanvino.voip.ui.main.im;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.presence.OwnPresence;
import com.lanvino.common.controller.presence.PresenceStatuses;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;

import java.util.List;

/**
 * The own presence: the statuses the phone offers now (PresenceStatuses), the current status and
 * note, and publishing the chosen ones. Status and note can each be locked by the settings that
 * the conversation list checks before opening this screen.
 */
public class PresenceChangePresenter extends AbstractPresenter implements PresenceStatuses.IPresenceStatusesObserver {

    public enum Events implements IPresenterEventTypeEnum {
        STATUSES_CHANGED,
        GO_UP;

        @Override
        public IPresenterEventTypeEnum getType() {
            return this;
        }
    }

    @Override
    protected void onSubscribe() {
        BriaGraph.INSTANCE.getPresenceStatuses().getObservable().attachObserver(this);
    }

    @Override
    protected void onUnsubscribe() {
        BriaGraph.INSTANCE.getPresenceStatuses().getObservable().detachObserver(this);
    }

    @Override
    public void onPresenceListUpdated() {
        firePresenterEvent(Events.STATUSES_CHANGED);
    }

    public List<EPresenceStatus> getStatuses() {
        return BriaGraph.INSTANCE.getPresenceStatuses().getList();
    }

    public OwnPresence getPresence() {
        return mControllers.presence.getPresence();
    }

    /** As ConversationListPresenter decides it: the setting, or with Genband the primary account's own. */
    public boolean isStatusChangeDisabled() {
        boolean disabled = mControllers.settings.getBool(ESetting.FeatureDisableStatusChange);
        if (mControllers.settings.getBool(ESetting.FeatureGenband)) {
            Account account = mControllers.accounts.getPrimaryAccount();
            if (account != null) {
                disabled = account.getBool(EAccountSetting.GenbandAccDisableChangeMyStatus);
            }
        }
        return disabled;
    }

    public boolean isNoteChangeDisabled() {
        return mControllers.settings.getBool(ESetting.FeatureDisableMyStatusNote);
    }

    /** Publishes the status and note on the IM accounts, keeps them as the user's choice and leaves. */
    public void save(EPresenceStatus status, String note) {
        mControllers.presence.updatePresence(new OwnPresence(status, note), true);
        firePresenterEvent(Events.GO_UP);
    }
}
