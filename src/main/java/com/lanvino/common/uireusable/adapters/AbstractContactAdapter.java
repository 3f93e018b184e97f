/*
 * Base adapter for contact-style rows in a multi-select recycler list, all inflated from one item
 * layout. It holds the image loader and an optional presence loader for subclasses, a reusable
 * SpannableStringBuilder and a ForegroundColorSpan in the brand colour, and a check mark bitmap
 * created once when the first view holder is ready. Binding the rows is left to subclasses, which
 * fill the ContactViewHolder fields.
 */
package com.lanvino.common.uireusable.adapters;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.uiframework.anyncbitmap.AbstractImageLoader;
import com.lanvino.common.uiframework.anyncbitmap.PresenceLoader;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.IdentifiableDataItem;
import com.lanvino.voip.R;

import io.reactivex.disposables.Disposable;

/**
 * Base of the person lists: the row (photo, two name lines, a note line and an icon), the avatar and presence
 * loaders, the check mark shown on selected rows and the span used to highlight search matches.
 */
public abstract class AbstractContactAdapter<T extends IdentifiableDataItem>
        extends AbstractMultiSelectRecyclerAdapter<T, AbstractContactAdapter.ContactViewHolder> {

    protected final AbstractImageLoader mImageLoader;
    @Nullable
    protected final PresenceLoader mPresenceLoader;
    /**
     * Null until the first view holder is ready, then sized to the photo dimension.
     */
    protected Bitmap mCheckMark;
    /**
     * A single builder for all rows; each use overwrites its content.
     */
    protected final SpannableStringBuilder mSpannableStringBuilderBuffer = new SpannableStringBuilder();
    /**
     * Built in the constructor from the brand colour, after the superclass constructor has run.
     */
    protected final ForegroundColorSpan mForegroundColorSpan;

    /**
     * The three public constructors pass null for the provider, the presence loader or both into
     * the private one.
     */
    public AbstractContactAdapter(RecyclerView recyclerView, AbstractImageLoader imageLoader) {
        this(recyclerView, null, imageLoader, null);
    }

    public AbstractContactAdapter(RecyclerView recyclerView, AbstractImageLoader imageLoader, @Nullable PresenceLoader presenceLoader) {
        this(recyclerView, null, imageLoader, presenceLoader);
    }

    public AbstractContactAdapter(RecyclerView recyclerView, ISimpleDataProvider<T> provider, AbstractImageLoader imageLoader) {
        this(recyclerView, provider, imageLoader, null);
    }

    private AbstractContactAdapter(RecyclerView recyclerView, @Nullable ISimpleDataProvider<T> provider,
                                   AbstractImageLoader imageLoader, @Nullable PresenceLoader presenceLoader) {
        super(recyclerView, provider, R.layout.contact_list_item);
        mImageLoader = imageLoader;
        mPresenceLoader = presenceLoader;
        mForegroundColorSpan = new ForegroundColorSpan(getBrandColor());
    }

    @Override
    protected ContactViewHolder provideNewViewHolder(View view, int viewType) {
        return new ContactViewHolder(view);
    }

    @Override
    protected void onNewViewHolderReady(ContactViewHolder holder, int viewType) {
        // Created lazily because it needs the context's resources; createCheckMark gets the photo
        // size in pixels.
        if (mCheckMark == null) {
            int size = mContext.get().getResources().getDimensionPixelSize(R.dimen.contact_list_item_photo_size);
            mCheckMark = createCheckMark(size);
        }
    }

    public static class ContactViewHolder extends AbstractRecyclerAdapter.AbstractViewHolder {
        public final ImageView itemPhoto;
        public final TextView itemName1;
        public final TextView itemName2;
        public final TextView itemAdditionalNote;
        public final ImageView itemAdditionalIcon;
        /** The pending presence lookup of this row, disposed when the row is bound again. */
        public Disposable presenceIconDisposable;

        /**
         * Looks up the five row views once per holder.
         */
        protected ContactViewHolder(View view) {
            super(view);
            itemPhoto = view.findViewById(R.id.contact_list_item_photo);
            itemName1 = view.findViewById(R.id.contact_list_item_name1);
            itemName2 = view.findViewById(R.id.contact_list_item_name2);
            itemAdditionalNote = view.findViewById(R.id.contact_list_item_note);
            itemAdditionalIcon = view.findViewById(R.id.contact_list_item_icon);
        }
    }
}
