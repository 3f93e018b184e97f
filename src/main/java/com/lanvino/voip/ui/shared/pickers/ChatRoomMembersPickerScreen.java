/*
 * Picks chat room members on top of AbstractPickerScreen: the room's fixed members go to the
 * presenter, and the presenter also works out from the arguments how many buddies may be chosen.
 * Rows come from the presenter's data provider, with avatars loaded by AvatarLoader from each
 * buddy's URI. When the picker's processed data arrives as a list of buddies, the screen turns it
 * into keys, adds them to its argument bundle and publishes that bundle, then closes its dialog.
 * Presence changes redraw a single row by its position.
 */
package com.lanvino.voip.ui.shared.pickers;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.anyncbitmap.AbstractImageLoader;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uireusable.adapters.GenericPersonAdapter;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.shared.pickers.generic.AbstractPickerScreen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Picks the XMPP buddies to invite to a chat room. FIXED_MEMBERS (the room's members) are left out
 * of the list; the chosen buddies' keys return under CHOSEN_BUDDY_IDS.
 */
@Layout(R.layout.picker_screen)
@Menu(R.menu.picker_screen_menu)
public class ChatRoomMembersPickerScreen extends AbstractPickerScreen<ChatRoomMembersPickerPresenter, Buddy> {
    public static final String FIXED_MEMBERS = "FIXED_MEMBERS";
    public static final String CHOSEN_BUDDY_IDS = "CHOSEN_BUDDY_IDS";

    @MainThread
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments there are no fixed members and nobody is left out.
        ArrayList<String> fixedMembers = savedInstanceState == null ? null : savedInstanceState.getStringArrayList(FIXED_MEMBERS);
        if (fixedMembers != null) {
            // Hands the members over as a set, so a repeated key counts once.
            getPresenter().setMembers(new HashSet<>(fixedMembers));
        }
    }

    @Override
    public void onPresenterEvent(@NonNull IPresenterEvent event) {
        if (event.getType() == ChatRoomMembersPickerPresenter.ChatRoomMembersPickerPresenterEvents.PRESENCE_CHANGED) {
            // The event's data is the row position, so only that row is rebound instead of the
            // whole list.
            mAdapter.notifyItemChanged((Integer) event.getData());
        } else {
            super.onPresenterEvent(event);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onDataProcessed(@Nullable Object processedData) {
        // Nothing is published when there is no processed data or no result is wanted, but the
        // dialog still closes.
        if (processedData != null && shouldPublishResult()) {
            ArrayList<String> ids = new ArrayList<>();
            // Keys are taken in list order, and repeats are not removed.
            for (Buddy buddy : (List<Buddy>) processedData) {
                ids.add(buddy.getUniqueIdentifier());
            }
            // The keys go into the screen's own bundle, so the caller's arguments come back with
            // them.
            mBundle.putStringArrayList(CHOSEN_BUDDY_IDS, ids);
            publishResult(mBundle);
        }
        if (isInsideDialog()) {
            dismissScreenHolderDialog();
        }
    }

    @Override
    protected int getMaximumNumberOfSelections(@Nullable Bundle arguments) {
        // The selection limit comes from the presenter, computed from the same arguments the
        // screen was opened with.
        return getPresenter().calculateParticipantLimit(arguments);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected AbstractMultiSelectRecyclerAdapter<Buddy, ?> createAdapter() {
        // One loader per adapter, sized for a list row.
        AvatarLoader loader = new AvatarLoader(this);
        return (AbstractMultiSelectRecyclerAdapter) new GenericPersonAdapter(mRecyclerView,
                (ISimpleDataProvider) getPresenter().getDataProvider(), loader);
    }

    @NonNull
    @Override
    public Class<? extends ChatRoomMembersPickerPresenter> getPresenterClass() {
        return ChatRoomMembersPickerPresenter.class;
    }

    @Override
    public String getTitle() {
        return getString(R.string.tChatRoomMembers);
    }

    @Override
    protected int getNoDataString() {
        // With no network the empty list is explained as missing network rather than as no
        // buddies.
        return getPresenter().isNetworkAvailable() ? R.string.tNoBuddies : R.string.tNoDataNetworkAvailable;
    }

    /** Buddy photos by their avatar URI, through the image controller. */
    static class AvatarLoader extends AbstractImageLoader {
        AvatarLoader(ChatRoomMembersPickerScreen screen) {
            // Bitmaps are loaded at the list_item_size dimension, in pixels.
            super(screen.getActivity(), screen.getResources().getDimensionPixelSize(R.dimen.list_item_size));
        }

        @Override
        protected Bitmap processBitmap(@Nullable Object data) {
            // Only String data, the avatar URI, is loaded; any other data gives no bitmap.
            return data instanceof String ? Controllers.get().image.loadPhotoFromUri((String) data) : null;
        }
    }
}
