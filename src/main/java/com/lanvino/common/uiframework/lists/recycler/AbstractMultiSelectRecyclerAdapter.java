package com.lanvino.common.uiframework.lists.recycler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.util.ArraySet;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.IdentifiableDataItem;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.internal.SparseArrayUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Set;

/**
 * Adapter decorator responsible for selection of items within the RecyclerView list.
 *
 * Adapter is responsible for determining which items are selected. When item is clicked,
 * adapter identifies whether item click should be intercepted because adapter has a selection
 * mode active.
 */
public abstract class AbstractMultiSelectRecyclerAdapter<DataType extends IdentifiableDataItem,
        VH extends AbstractRecyclerAdapter.AbstractViewHolder>
        extends AbstractRecyclerAdapter<DataType, VH> {

    private static final String TAG = "AbstractMultiSelectRecyclerAdapter";

    /**
     * -1 means "no maximum" for mSelectionsMaximum and "no index" for lookups and getSelected.
     */
    private static final int UNDEFINED = -1;
    private static final String SELECTION_MODE = "adapter_selection_mode";
    private static final String SELECTED_STATE_INDEXES = "adapter_selected_state_indexes";
    private static final String SELECTED_STATE_IDS = "adapter_selected_state_ids";
    private static final String MAXIMUM_NUMBER_OF_SELECTIONS = "adapter_max_number";

    public static final int MODE_NONE = 0;
    public static final int MODE_SINGLE = 1;
    public static final int MODE_MULTI = 2;

    /* Annotations */
    @Retention(RetentionPolicy.SOURCE)
    @interface SelectionMode {}

    /* State */
    private int mSelectionsMaximum = UNDEFINED;
    private int mSelectionMode = MODE_NONE;

    /* Selected identifiers: key = index, value = identifier */
    private SparseArray<String> mSelectedIds = new SparseArray<>();
    private int mBrandColor;
    private String mMaximumReachedMessage;

    public AbstractMultiSelectRecyclerAdapter(RecyclerView recyclerView, int layoutResourceId) {
        this(recyclerView, null, layoutResourceId);
    }

    /**
     * The brand color and the max-reached message are resolved once, here. getString is called on
     * mContext.get() without a null check, so the context must exist at construction.
     */
    public AbstractMultiSelectRecyclerAdapter(RecyclerView recyclerView, ISimpleDataProvider<DataType> dataProvider, int... layoutIds) {
        super(recyclerView, dataProvider, layoutIds);

        mBrandColor = Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandDefault));
        mMaximumReachedMessage = mContext.get().getString(R.string.tMaxGCParticipantsReached);
    }

    /**
     * The click reaches super only when selectByIndex allows it. It refuses only a multi-mode add
     * past the maximum, so that click is swallowed.
     */
    @Override
    public final void onItemClick(View view, int position) {
        boolean isOperationAllowed = selectByIndex(position);
        if (isOperationAllowed) {
            super.onItemClick(view, position);
        }
    }

    /* ============ SELECTION MODE ===============
     */

    public void setSelectionMode(@SelectionMode int selectionMode) {
        // This must run before mSelectionMode is overwritten, because it compares the new mode
        // with the current one.
        deselectAllUponExitingSelectableMode(selectionMode);
        mSelectionMode = selectionMode;
    }

    @SelectionMode
    public int getSelectionMode() {
        return mSelectionMode;
    }

    public boolean isSelectable() {
        return mSelectionMode == MODE_MULTI || mSelectionMode == MODE_SINGLE;
    }

    /* =========== READ ITEM STATE ============
     */
    public boolean isSelected(int itemIndex) {
        if (getDataProvider() == null) {
            LogUtils.debug(this, "The data provider is null. Cannot read whether item is selected.");
            return false;
        }

        // An index counts as selected only while the identifier stored for it equals the item's
        // current identifier. A stale index left after a data change therefore reads as
        // unselected.
        int dataSize = getItemCount();
        if (itemIndex < 0 || itemIndex >= dataSize ) {
            LogUtils.debug(this, "The index ["+itemIndex+"] is out of bounds [0, "+ (dataSize-1) + "]. Cannot read whether item is selected.");
            return false;
        }

        /* Return true if selected identifier and stored identifier match */
        return isSelectable()
                && TextUtils.equals(
                getDataProvider().getItemAt(itemIndex).getUniqueIdentifier(),
                mSelectedIds.get(itemIndex));
    }

    /* ===================== MUTATIONS ========================
     */

    public boolean selectByIndex(int itemIndex) {
        // Returns true when selection does not apply, so onItemClick still forwards the click.
        if (getDataProvider() == null || !isSelectable()) {
            LogUtils.debug(this, "The data provider is null. Cannot mark item as selected.");
            return true;
        }

        int dataSize = getItemCount();
        if (itemIndex < 0 || itemIndex >= dataSize ) {
            LogUtils.debug(this, "The index ["+itemIndex+"] is out of bounds [0, "+ (dataSize-1) + "]. Cannot mark item as selected.");
            return true;
        }

        String identifier = getDataProvider().getItemAt(itemIndex).getUniqueIdentifier();
        // Single mode never toggles. Clicking the selected item leaves it selected and still
        // forwards the click. deselectAll(true) refreshes only the previously selected row.
        if (mSelectionMode == MODE_SINGLE) {
            if (!isSelected(itemIndex)) {
                deselectAll(true);
                /* Ignore maximum since at this point we deselected other selected item (if exists) */
                mSelectedIds.put(itemIndex, identifier);
                notifyDataChanged(itemIndex);
            }

            return true;
        }

        // Multi mode toggles, and only adding can be refused.
        if (isSelected(itemIndex)) {
            deselectByIndex(itemIndex);
        } else {
            // maximumReached also shows the toast. Returning false blocks the click.
            if (maximumReached()) {
                return false;
            }

            mSelectedIds.put(itemIndex, identifier);
            notifyDataChanged(itemIndex);
        }

        return true;
    }

    public void selectById(String uniqueIdentifier) {
        // An unknown identifier gives -1, which selectByIndex treats as out of bounds and ignores.
        int itemIndex = getItemIndex(uniqueIdentifier);
        selectByIndex(itemIndex);
    }

    public void deselectByIndex(int itemIndex) {
        if (isSelected(itemIndex)) {
            mSelectedIds.remove(itemIndex);
            notifyDataChanged(itemIndex);
        }
    }

    public void deselectById(String uniqueIdentifier) {
        // An unknown identifier gives -1. isSelected(-1) is false, so nothing changes.
        int itemIndex = getItemIndex(uniqueIdentifier);
        deselectByIndex(itemIndex);
    }

    /**
     * Overridden in order to update identifiers index positions. Identifiers are stored
     * from the previous data set (or list of data set items), while stored indexes may
     * have refer to an old position. Here we search for an index position for each existing
     * identifier
     */
    @Override
    public void notifyDataChanged() {
        // Indices are remapped before super notifies, so rows bind against positions in the new
        // data. Identifiers no longer present are dropped.
        updateIndicesOfSelectedIds();
        super.notifyDataChanged();
    }

    public void setMaximumNumberOfSelections(int maximumSelections) {
        // Zero or negative means no limit. For example, 0 is stored as -1, which size() never
        // equals, so maximumReached never trips.
        mSelectionsMaximum = maximumSelections <= 0 ? UNDEFINED : maximumSelections;
    }

    public Set<String> getSelectedIds() {
        // Returns a new set. Equal identifiers stored at different indices collapse into one
        // entry.
        return new ArraySet<>(SparseArrayUtils.toList(mSelectedIds));
    }

    /* ================== SINGLE MODE SPECIFIC BEHAVIOR ============
     */

    /**
     * In case when component is not in a {@link AbstractMultiSelectRecyclerAdapter#MODE_SINGLE} mode,
     * or there is no selected item, return {@link AbstractMultiSelectRecyclerAdapter#UNDEFINED} index.
     *
     * This return value should be accompanied with a check if the component is in a "single selection mode".
     * Otherwise, return value is not guaranteed to be valid.
     *
     * @return index of a selected item
     */
    @Override
    public int getSelected() {
        if (mSelectionMode != MODE_SINGLE || mSelectedIds.size() == 0) {
            return UNDEFINED;
        }

        if (mSelectedIds.size() > 1) {
            Utils.crashInDebug(TAG, "More than one item is selected in single select mode!");
        }

        // SparseArray keeps keys sorted, so this is the lowest selected index.
        return mSelectedIds.keyAt(0);
    }

    /* =========== SAVE STATE ================
     */

    @NonNull
    public Bundle saveState() {
        Bundle outState = new Bundle();

        // The two lists are parallel: entry i of indexes pairs with entry i of ids. restoreState
        // depends on that pairing.
        ArrayList<Integer> indexes = new ArrayList<>(mSelectedIds.size());
        ArrayList<String> ids = new ArrayList<>(mSelectedIds.size());

        /* Position should match between both lists */
        for (int i = 0; i < mSelectedIds.size(); i++) {
            indexes.add(mSelectedIds.keyAt(i));
            ids.add(mSelectedIds.valueAt(i));
        }

        outState.putIntegerArrayList(SELECTED_STATE_INDEXES, indexes);
        outState.putStringArrayList(SELECTED_STATE_IDS, ids);
        outState.putInt(SELECTION_MODE, mSelectionMode);
        outState.putInt(MAXIMUM_NUMBER_OF_SELECTIONS, mSelectionsMaximum);

        return outState;
    }

    /* =========== RESTORE STATE ================
     */

    public void restoreState(@NonNull Bundle savedState) {
        mSelectionMode = savedState.getInt(SELECTION_MODE, MODE_NONE);
        mSelectionsMaximum = savedState.getInt(MAXIMUM_NUMBER_OF_SELECTIONS, UNDEFINED);

        /* Both lists have to be of equal size */
        ArrayList<Integer> indexes = savedState.getIntegerArrayList(SELECTED_STATE_INDEXES);
        ArrayList<String> identifiers = savedState.getStringArrayList(SELECTED_STATE_IDS);
        mSelectedIds.clear();

        // If either list is missing or the sizes differ, nothing is restored. For example, 3
        // indexes and 2 ids give size 0 and an empty selection.
        int size = identifiers != null && indexes != null && indexes.size() == identifiers.size()
                ? indexes.size() : 0;

        for (int i = 0; i < size; i++) {
            mSelectedIds.put(indexes.get(i), identifiers.get(i));
        }

        // The overridden notifyDataChanged remaps the restored indices to where those identifiers
        // sit in the current data.
        notifyDataChanged();
    }

    /* ================= RUNTIME SETTERS =================
     */

    public void setSelectedIds(String[] ids) {
        // Ids go to indices 0..n-1 whatever their real positions, and nothing is notified.
        // Selections at indices of n or more are kept. isSelected reports them correctly only
        // after notifyDataChanged remaps them.
        if (ids == null) return;

        for (int i = 0; i < ids.length; i++) {
            mSelectedIds.put(i, ids[i]);
        }
    }

    public void clearSelections() {
        deselectAll(false);
    }

    public void setMaximumReachedMessage(@StringRes int messageResource) {
        Context context = mContext.get();
        if (context != null) {
            mMaximumReachedMessage = context.getString(messageResource);
        }
    }

    /* ====================== UTILITIES ========================
     */
    protected int getBrandColor() {
        return mBrandColor;
    }

    protected Bitmap createCheckMark(int squareSize) {
        return createCheckMark(squareSize, squareSize);
    }

    protected Bitmap createCheckMark(int parentWidth, int parentHeight) {
        int brandTintColor = Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandTint));

        /* Load drawable resource with automatic support for vector drawable implementation */
        Drawable drawable = AppCompatResources.getDrawable(mContext.get(), R.drawable.ic_checkmark);
        /* Checkmark tinted with the brand tint color */
        drawable = Coloring.get().colorDrawable(drawable, brandTintColor);
        /* Create bitmap from 'tinted' drawable */
        return AndroidUtils.drawableToBitmap(drawable, parentWidth, parentHeight);
    }

    /* =================== PRIVATE UTILITY FUNCTIONS ====================
     */

    /**
     * Ensure all items are deselected when selection mode changes from multi/single to none.
     *
     * @param nextSelectionMode next selection mode (previous is accessible from state variable mSelectionMode)
     */
    private void deselectAllUponExitingSelectableMode(@SelectionMode int nextSelectionMode) {
        if (nextSelectionMode == mSelectionMode) return;

        if (nextSelectionMode == MODE_NONE) {
            deselectAll(false);
        }
    }

    /**
     * With itemsNotify true, only the previously selected rows are refreshed. With false, the
     * whole list is refreshed through the overridden notifyDataChanged.
     */
    private void deselectAll(boolean itemsNotify) {
        /* Update each item in the adapter which would otherwise remain as "selected"
         * after clearing state data. */
        if (itemsNotify) {
            // Cloned first because the keys are still needed after the array is cleared.
            SparseArray<String> tmpIdentifiers = mSelectedIds.clone();
            mSelectedIds.clear();

            for (int i = 0; i < tmpIdentifiers.size(); i++) {
                notifyDataChanged(tmpIdentifiers.keyAt(i));
            }
        } else {
            mSelectedIds.clear();
            /* By calling overridden notifyDataChanged, state of the whole list is updated. */
            notifyDataChanged();
        }
    }

    private int getItemIndex(String uniqueIdentifier) {
        int dataSize = getItemCount();
        for (int i = 0; i < dataSize; i++) {
            IdentifiableDataItem item = mDataProvider.getItemAt(i);
            // A null uniqueIdentifier never matches, since equals(null) is false. The lookup then
            // returns -1.
            if (item != null && item.getUniqueIdentifier().equals(uniqueIdentifier)) {
                return i;
            }
        }
        return UNDEFINED;
    }

    /**
     * Check if maximum number of selections was reached. Component can be set to single selection mode
     * where 'maximum number' is not set up.
     *
     * @return true if maximum number of selections was reached. False, otherwise.
     */
    private boolean maximumReached() {
        // With the maximum at -1 this is never true, and the toast shows only when size is at or
        // above the limit.
        if (mSelectionsMaximum != UNDEFINED && mSelectedIds.size() >= mSelectionsMaximum) {
            Context context = mContext.get();
            if (context != null) {
                Toast.makeText(context, mMaximumReachedMessage, Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        return false;
    }

    /**
     * Map data source items to their selection index.
     */
    private void updateIndicesOfSelectedIds() {
        // The entries are re-keyed into the same array, so it is cloned first. Two identical
        // identifiers resolve to one index and collapse into a single entry.
        SparseArray<String> tmpIdentifiers = mSelectedIds.clone();
        mSelectedIds.clear();
        for (int i = 0; i < tmpIdentifiers.size(); i++) {
            String identifier = tmpIdentifiers.valueAt(i);
            int index = getItemIndex(identifier);
            if (index != UNDEFINED) {
                mSelectedIds.put(index, identifier);
            }
        }
    }

}
