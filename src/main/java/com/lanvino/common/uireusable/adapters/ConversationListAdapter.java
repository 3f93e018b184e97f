/*
 * Binds conversation rows in a multi-select recycler list. For each position, onUpdateNeeded reads
 * a ConversationListItemData from the inherited data provider and writes names, avatar or
 * initials, presence icon, last message, date and unread badge into a ConversationViewHolder. The
 * holder resolves its child views once. Each bind sets every view it uses again, so a recycled row
 * does not keep another conversation's values. Name order and bold come from the
 * ContactDisplayOrder and ContactSortOrder settings, read on every bind, and chat-room items
 * overwrite the names chosen first.
 */
package com.lanvino.common.uireusable.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contacts.ContactNamesArrangement;
import com.lanvino.common.controller.contacts.ContactsSortBy;
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoomKt;
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoomState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uireusable.datatypes.ConversationListItemData;

public class ConversationListAdapter extends AbstractMultiSelectRecyclerAdapter<ConversationListItemData, ConversationListAdapter.ConversationViewHolder> {

    /**
     * Field initializers run after the superclass constructor returns, so these decodes rely on
     * mContext already being set by it; each bitmap is decoded once per adapter and shared by all
     * rows.
     */
    private final Bitmap mDefaultAvatar = BitmapFactory.decodeResource(mContext.get().getResources(), R.drawable.default_avatar);
    private final Bitmap mGcAvatar = BitmapFactory.decodeResource(mContext.get().getResources(), R.drawable.groupchat_avatar);
    /**
     * Prefix put straight before the room name for rooms the user has left; no separator is added,
     * so any spacing must come from the string resource.
     */
    private final String mLeaveString = mContext.get().getResources().getString(R.string.tLeftChatRoom);

    public ConversationListAdapter(RecyclerView pRecyclerView, int pSelectionMode) {
        super(pRecyclerView, pSelectionMode);
    }

    @Override
    protected ConversationViewHolder provideNewViewHolder(View pView, int pViewType) {
        return new ConversationViewHolder(pView);
    }

    @Override
    protected void onNewViewHolderReady(ConversationViewHolder pViewHolder, int pLayoutId) {
    }

    @Override
    protected void onUpdateNeeded(ConversationViewHolder pViewHolder, int pPosition) {
        ConversationListItemData item = mDataProvider.getItemAt(pPosition);
        // Selected rows get the brand color and all others go back to white, since a recycled
        // holder may still carry the selected background.
        if (isSelected(pPosition)) {
            pViewHolder.getContent().setBackgroundColor(getBrandColor());
        } else {
            pViewHolder.getContent().setBackgroundColor(Color.WHITE);
        }

        if (!item.isMultiUserChat) {
            // With last-name-first order the firstName view shows the last name and the lastName
            // view the first name, e.g. first "Ann", last "Lee" reads "Lee" over "Ann".
            if (ContactNamesArrangement.Companion.fromRawIntValue(Controllers.get().settings.getInt(ESetting.ContactDisplayOrder)) == ContactNamesArrangement.LastNameThenFirstName) {//last name over first name
                // TextUtils.isEmpty treats both null and "" as empty, so a missing last name
                // leaves only the first name, in normal weight.
                if (TextUtils.isEmpty(item.lastName)) {//use first name only
                    pViewHolder.firstName.setText(item.firstName);
                    pViewHolder.lastName.setText(null);
                    pViewHolder.firstName.setTypeface(Typeface.create(pViewHolder.firstName.getTypeface(), Typeface.NORMAL));
                } else {
                    pViewHolder.firstName.setText(item.lastName);
                    pViewHolder.lastName.setText(item.firstName);
                    // Bold marks the name the list is sorted by: with first-name sorting that is
                    // the lastName view, which in this order holds the first name.
                    if (ContactsSortBy.Companion.fromRawIntValue(Controllers.get().settings.getInt(ESetting.ContactSortOrder)) == ContactsSortBy.FirstName) {
                        pViewHolder.lastName.setTypeface(pViewHolder.lastName.getTypeface(), Typeface.BOLD);
                    } else {
                        pViewHolder.firstName.setTypeface(pViewHolder.firstName.getTypeface(), Typeface.BOLD);
                    }
                }
            } else {//normal styling
                pViewHolder.firstName.setText(item.firstName);
                pViewHolder.lastName.setText(item.lastName);
                if (ContactsSortBy.Companion.fromRawIntValue(Controllers.get().settings.getInt(ESetting.ContactSortOrder)) == ContactsSortBy.FirstName) {
                    pViewHolder.firstName.setTypeface(pViewHolder.firstName.getTypeface(), Typeface.BOLD);
                    // With only a first name there is nothing to contrast, so the bold just
                    // applied is set back to normal.
                    if (TextUtils.isEmpty(item.lastName)) {
                        pViewHolder.firstName.setTypeface(Typeface.create(pViewHolder.firstName.getTypeface(), Typeface.NORMAL));
                    }
                } else {
                    pViewHolder.lastName.setTypeface(pViewHolder.lastName.getTypeface(), Typeface.BOLD);
                }
            }
        } else {
            // Multi-user chats show only their room name, with both views reset to normal weight.
            pViewHolder.firstName.setTypeface(Typeface.create(pViewHolder.firstName.getTypeface(), Typeface.NORMAL));
            pViewHolder.lastName.setTypeface(Typeface.create(pViewHolder.firstName.getTypeface(), Typeface.NORMAL));
            pViewHolder.firstName.setText(item.mucName);
            pViewHolder.lastName.setText("");
        }

        // Chat rooms overwrite the name text set above and replace the avatar with initials, hide
        // presence and show the creation date in place of the last message.
        if (item.isChatRoom) {
            pViewHolder.avatar.setVisibility(View.GONE);

            String name = item.mucName;
            if (item.state == ChatRoomState.LEFT) {
                // For a left room the shown name is mLeaveString followed directly by mucName,
                // while the initials below still use the bare mucName.
                name = mLeaveString + item.mucName;
            }
            pViewHolder.firstName.setText(name);
            pViewHolder.lastName.setText("");

            // The unread text is cleared here, but the badge's visibility is still decided at the
            // end from item.noOfUnreadMsgs.
            pViewHolder.noOfUnreadMsgs.setText("");
            pViewHolder.initials.setVisibility(View.VISIBLE);
            pViewHolder.initials.setText(ChatRoomKt.getInitials(item.mucName));

            if (item.isPrivate) {//padlock if private
                pViewHolder.firstName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_black_24dp, 0, 0, 0);
            } else {
                pViewHolder.firstName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            pViewHolder.presence.setVisibility(View.GONE);

            pViewHolder.lastMessage.setText(item.creationDate);
        } else {
            // Non-room rows undo every room-only change (padlock, hidden avatar, visible initials,
            // hidden presence) because the holder may have shown a room before.
            pViewHolder.avatar.setVisibility(View.VISIBLE);
            pViewHolder.firstName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            pViewHolder.noOfUnreadMsgs.setText(String.valueOf(item.noOfUnreadMsgs));
            pViewHolder.lastMessage.setText(item.lastMessageText);
            pViewHolder.initials.setVisibility(View.GONE);

            // One-to-one chats use the item's bitmap, falling back to the default avatar when it
            // is null; multi-user chats always get the group avatar.
            if (!item.isMultiUserChat)
                pViewHolder.avatar.setImageBitmap(item.avatar != null ? item.avatar : mDefaultAvatar);
            else
                pViewHolder.avatar.setImageBitmap(mGcAvatar);

            pViewHolder.presence.setVisibility(View.VISIBLE);
            pViewHolder.presence.setImageResource(item.statusResId);
        }

        // Counts of zero or below hide the badge, e.g. 0 is hidden and 3 shows as "3".
        pViewHolder.noOfUnreadMsgs.setVisibility((item.noOfUnreadMsgs > 0) ? View.VISIBLE : View.GONE);
        pViewHolder.lastMessageDate.setText(item.lastMessageDate);
    }

    /*************************************************************************/
    /* Inner classes                                                         */
    /*************************************************************************/

    class ConversationViewHolder extends AbstractRecyclerAdapter.AbstractViewHolder {

        protected TextView lastMessageDate;
        protected TextView lastMessage;
        protected TextView noOfUnreadMsgs;
        protected TextView firstName;
        protected TextView lastName;
        protected ImageView avatar;
        protected TextView initials;
        protected ImageView presence;

        /**
         * Child views are resolved once here so binding never repeats the lookups; findViewById
         * returns null for any id not present in the row layout.
         */
        protected ConversationViewHolder(View pView) {
            super(pView);

            pView.findViewById(R.id.im_personal_status_title);
            firstName = pView.findViewById(R.id.v2_im_session_item_first_name);
            lastName = pView.findViewById(R.id.v2_im_session_item_last_name);
            noOfUnreadMsgs = pView.findViewById(R.id.v2_im_session_item_unread_messages);
            lastMessage = pView.findViewById(R.id.v2_im_session_item_last_message);
            lastMessageDate = pView.findViewById(R.id.v2_im_session_item_last_message_date);
            avatar = pView.findViewById(R.id.v2_im_session_item_avatar);
            initials = pView.findViewById(R.id.v2_im_session_item_initials);
            presence = pView.findViewById(R.id.v2_im_session_item_presence);
        }
    }
}
