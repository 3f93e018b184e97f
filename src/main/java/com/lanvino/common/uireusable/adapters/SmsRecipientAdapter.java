/*
 * Binds SMS recipient rows from a ContactDataItem provider into the contact row layout, reusing
 * the contact view holder. Selected rows get the brand colour as background and others white. The
 * name goes on the first line, the second line is cleared, and the note line shows the number with
 * its type label, or is hidden for the non-contact entry or an empty number.
 */
package com.lanvino.common.uireusable.adapters;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.dataprovider.SmsRecipientsDataProvider;
import com.lanvino.common.util.t9.ContactDataItem;
import com.lanvino.voip.R;

/** SMS recipient rows: the contact's name over "number type: number"; the "Send to" row shows its label only. */
public class SmsRecipientAdapter extends AbstractMultiSelectRecyclerAdapter<ContactDataItem, AbstractContactAdapter.ContactViewHolder> {

    public SmsRecipientAdapter(RecyclerView recyclerView, ISimpleDataProvider<ContactDataItem> dataProvider) {
        super(recyclerView, dataProvider, R.layout.contact_list_item);
    }

    @Override
    protected AbstractContactAdapter.ContactViewHolder provideNewViewHolder(View view, int viewType) {
        return new AbstractContactAdapter.ContactViewHolder(view);
    }

    @Override
    protected void onNewViewHolderReady(AbstractContactAdapter.ContactViewHolder holder, int viewType) {
    }

    @Override
    protected void onUpdateNeeded(AbstractContactAdapter.ContactViewHolder holder, int position) {
        ContactDataItem item = mDataProvider.getItemAt(position);
        holder.getContent().setBackgroundColor(isSelected(position) ? getBrandColor() : Color.WHITE);
        holder.itemName1.setText(item.getDisplayName());
        // Cleared on each bind so a recycled holder shows no text left from another row.
        holder.itemName2.setText("");
        // Example: a query data type of "2" gives type 2; a non-numeric type gives 0.
        int type = parseType(item.getQueryDataType());
        if (type == SmsRecipientsDataProvider.NON_CONTACT_TYPE || TextUtils.isEmpty(item.getQueryData())) {
            holder.itemAdditionalNote.setVisibility(View.GONE);
        } else {
            String label = new PhoneNumber(item.getQueryData(), type, null).getSubTypeString(mContext.get());
            // A label L and number N show as "L: N"; an empty label leaves the number alone.
            holder.itemAdditionalNote.setText(TextUtils.isEmpty(label) ? item.getQueryData() : label + ": " + item.getQueryData());
            holder.itemAdditionalNote.setVisibility(View.VISIBLE);
        }
    }

    private static int parseType(String type) {
        try {
            // A null type also makes parseInt throw NumberFormatException, so it also gives 0.
            return Integer.parseInt(type);
        } catch (NumberFormatException e) {
            return 0; // custom type
        }
    }
}
