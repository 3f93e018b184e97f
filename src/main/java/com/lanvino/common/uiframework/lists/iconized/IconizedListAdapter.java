/*
 * Binds IconizedListItem rows into the iconized_list_item layout through AbstractRecyclerAdapter.
 * A single switch hides or shows the icon on every row.
 */
package com.lanvino.common.uiframework.lists.iconized;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;

/** Rows of IconizedListItem: the icon (unless icons are off) and the name. */
public class IconizedListAdapter extends AbstractRecyclerAdapter<IconizedListItem, IconizedListAdapter.ViewHolder> {

    private boolean mShowIcons = true;

    public IconizedListAdapter(RecyclerView recyclerView) {
        super(recyclerView, R.layout.iconized_list_item);
    }

    public void setShowIcons(boolean showIcons) {
        mShowIcons = showIcons;
        // notifyDataChanged is called so rows already bound can pick up the new setting.
        notifyDataChanged();
    }

    @Override
    protected ViewHolder provideNewViewHolder(View item, int viewType) {
        return new ViewHolder(item);
    }

    @Override
    protected void onNewViewHolderReady(ViewHolder holder, int viewType) {
    }

    @Override
    protected void onUpdateNeeded(ViewHolder holder, int position) {
        IconizedListItem item = getItemAt(position);
        // A position with no item leaves the recycled row as it was.
        if (item == null) {
            return;
        }
        holder.name.setText(item.name);
        // Visibility is set on every bind because holders are reused. An icon of 0 means none, so
        // such a row shows only its name.
        holder.icon.setVisibility(mShowIcons && item.icon != 0 ? View.VISIBLE : View.GONE);
        if (mShowIcons && item.icon != 0) {
            // The image is set only when the icon is shown.
            holder.icon.setImageResource(item.icon);
        }
    }

    /**
     * Looks up its two views once per inflated row, so binding does no lookups.
     */
    static class ViewHolder extends AbstractRecyclerAdapter.AbstractViewHolder {
        final ImageView icon;
        final TextView name;

        ViewHolder(View item) {
            super(item);
            icon = (ImageView) item.findViewById(R.id.iconized_list_item_icon);
            name = (TextView) item.findViewById(R.id.iconized_list_item_name);
        }
    }
}
