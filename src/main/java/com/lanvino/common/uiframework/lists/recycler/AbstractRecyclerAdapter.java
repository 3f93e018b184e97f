/*
 * Adapts a data provider to a RecyclerView by wrapping each subclass layout in a shared item
 * template, tracking bound holders by position, and routing clicks through a selection highlight
 * that can persist. onCreateViewHolder inflates the template plus content and has the subclass
 * build the holder. onBindViewHolder restores the selection state and then delegates to
 * onUpdateNeeded. A holder click calls the adapter's onItemClick, which updates mSelectedPosition
 * and recolors every tracked holder before forwarding to the external listener. Each notify
 * wrapper re-applies the current listeners to the tracked holders.
 */
package com.lanvino.common.uiframework.lists.recycler;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;
import com.lanvino.common.util.Utils;

import java.lang.ref.WeakReference;

/**
 * DataType is the provider's item type; VH must extend the nested AbstractViewHolder so the
 * adapter can drive its selector, listeners and colors.
 */
public abstract class AbstractRecyclerAdapter< DataType, VH extends AbstractRecyclerAdapter.AbstractViewHolder >
		extends RecyclerView.Adapter<VH>
		implements OnRecyclerItemClickListener
{
	private final static String TAG = AbstractRecyclerAdapter.class.getSimpleName();
	/**
	 * Held weakly, so get() may return null once the view or context is released.
	 */
	protected WeakReference<RecyclerView> mRecyclerView;
	protected WeakReference<Context> mContext;
	
	/**
	 * Indexed directly by view type in onCreateViewHolder, so getItemViewType must return values
	 * from 0 to length-1; the default RecyclerView type 0 uses the first id.
	 */
	private int[] mLayoutIds;

	/**
	 * Keyed by adapter position at bind time and overwritten on rebind, never removed on recycle,
	 * so one holder can sit under several keys until cleanup clears the map.
	 */
	protected SparseArrayCompat<VH> mViewHolders;
	private OnRecyclerItemClickListener mClickListener;
	private OnRecyclerItemLongClickListener mLongClickListener;
	private boolean mKeepSelection;
	private int mSelectedPosition = RecyclerView.NO_POSITION;

	@Nullable
	protected ISimpleDataProvider<DataType> mDataProvider;

	/**
	 * Not to be used; invoking it throws an exception
	 */
	@SuppressWarnings("unused")
	private AbstractRecyclerAdapter() {
		throw new RuntimeException("Empty constructor is disallowed here.");
	}

	/**
	 * The context is read once here, and a null provider makes getItemCount return 0.
	 */
	public AbstractRecyclerAdapter(RecyclerView recyclerView, ISimpleDataProvider<DataType> dataProvider, int ... inLayoutIds){
		mRecyclerView = new WeakReference<>(recyclerView);
		mContext = new WeakReference<>(mRecyclerView.get().getContext());
		mLayoutIds = inLayoutIds;
		mViewHolders = new SparseArrayCompat<>();
		mDataProvider = dataProvider;
	}
	
	public AbstractRecyclerAdapter(RecyclerView recyclerView, int layoutId){
		// The wrapped array resolves to the varargs constructor below, which passes a null data
		// provider.
		this(recyclerView, new int[]{layoutId});
	}
	
	public AbstractRecyclerAdapter(RecyclerView recyclerView, int ... layoutIds){
		this(recyclerView, null, layoutIds);
	}

	@Override
	public final VH onCreateViewHolder(@NonNull ViewGroup inParent, int inViewType) {
		
		View item = LayoutInflater.from(mContext.get()).inflate(R.layout.recycler_item_template, inParent, false);
		// The content is inserted at index 0 of the template container, so it becomes the holder's
		// selector view.
		View content = LayoutInflater.from(mContext.get()).inflate(mLayoutIds[inViewType], inParent, false);
		
		ViewGroup itemContainer = (ViewGroup) item.findViewById(R.id.recycler_item_container);
		itemContainer.addView(content, 0);
		
		// The holder's constructor runs here, before the item background is set below, and it
		// needs the template root to have at most one child.
		VH vh = provideNewViewHolder(item, inViewType);

		if (vh.hasDivider())
		{
			item.setBackgroundColor(mContext.get().getResources().getColor(R.color.gray_lighter));
		}
		else
		{
			item.setBackgroundColor(Color.TRANSPARENT);
		}

		if (!vh.hasBackground())
		{
			itemContainer.setBackgroundColor(Color.TRANSPARENT);
		}

		// On a fresh holder no listener references are set yet, so this normally yields false; the
		// selector is recomputed after binding.
		boolean hasSelector = vh.isClickable() || vh.isLongClickable();
		boolean hasListener = mClickListener != null || mLongClickListener != null;
		vh.setKeepSelection(mKeepSelection);
		vh.setHasSelector(hasSelector && hasListener);

		// The adapter registers itself for clicks so selection bookkeeping runs before the
		// external listener, while long clicks go straight to the external listener.
		vh.setOnClickListener(mClickListener == null ? null : this);
		vh.setOnLongClickListener(mLongClickListener);
		
		onNewViewHolderReady(vh, inViewType);

		return vh;
	}

	@Override
	public void onBindViewHolder(@NonNull VH holder, int inPosition) {

		// Holders are reused across positions, so selection is set explicitly on every bind.
		if (mKeepSelection && inPosition == mSelectedPosition) {
			holder.setSelected(true);
		} else {
			holder.setSelected(false);
		}

		mViewHolders.put(inPosition, holder);
		
		onUpdateNeeded(holder, inPosition);
		
		// Recomputed after onUpdateNeeded, because by bind time the holder's listener references
		// from onCreateViewHolder exist.
		boolean hasSelector = holder.isClickable() || holder.isLongClickable();
		boolean hasListener = mClickListener!= null || mLongClickListener != null;
		holder.setHasSelector(hasSelector && hasListener);
	}
	
	@Override
	@CallSuper
	public void onItemClick(View inView, int inPosition) {
		// The holder already marked itself selected in onClick; with keepSelection off,
		// NO_POSITION here deselects it again.
		if (mKeepSelection) {
			mSelectedPosition = inPosition;
		} else {
			mSelectedPosition = RecyclerView.NO_POSITION;
		}
		updateSelectionForViewHolders(mSelectedPosition);

		if (mClickListener != null) {
			mClickListener.onItemClick(inView, inPosition);
		}
	}

	/**
	 * Updates selection state of all view holders
	 */
	private void updateSelectionForViewHolders(int state){
		// Compares each holder's current adapter position, not its map key, because keys can be
		// stale after moves or removals.
		int size = mViewHolders.size();
		for (int i = 0; i < size; i++) {
			AbstractViewHolder holder = mViewHolders.get(mViewHolders.keyAt(i));
			if (mKeepSelection) {
				if (holder.getAdapterPosition() == state) {
					holder.setSelected(true);
				} else {
					holder.setSelected(false);
				}
			} else {
				holder.setSelected(false);
			}
		}
	}

	/**
	 * The position is stored even when keepSelection is off, but getSelected still reports
	 * NO_POSITION then.
	 */
	public final void setSelected(int position) {
		mSelectedPosition = position;
		updateSelectionForViewHolders(mSelectedPosition);
	}

	public int getSelected() {
		if (!mKeepSelection) {
			return RecyclerView.NO_POSITION;
		} else {
			return mSelectedPosition;
		}
	}

	public final boolean getKeepSelection() {
		return mKeepSelection;
	}

	public final void setKeepSelection(boolean keepSelection) {

		// Only a real change propagates; turning it off also drops the stored position so every
		// holder deselects.
		if (mKeepSelection != keepSelection) {
			mKeepSelection = keepSelection;
			int size = mViewHolders.size();
			for (int i = 0; i < size; i++) {
				AbstractViewHolder holder = mViewHolders.get(mViewHolders.keyAt(i));
				holder.setKeepSelection(keepSelection);
			}
			if (!mKeepSelection) {
				mSelectedPosition = RecyclerView.NO_POSITION;
			}
			updateSelectionForViewHolders(mSelectedPosition);
		}
	}

	@Nullable
	public final ISimpleDataProvider<DataType> getDataProvider() {
		return mDataProvider;
	}

	public final void setDataProvider(@Nullable ISimpleDataProvider<DataType> dataProvider) {
		mDataProvider = dataProvider;
		// Replacing the provider triggers a full refresh and listener reset.
		notifyDataChanged();
	}

	@Nullable
	public final IFilterableDataProvider<DataType> getAdvancedDataProvider() {
		// Returns null rather than failing when the provider lacks filtering support.
		if (mDataProvider instanceof IFilterableDataProvider) {
			return (IFilterableDataProvider<DataType>) mDataProvider;
		} else {
			return null;
		}
	}

	@Override
	public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
		super.onDetachedFromRecyclerView(recyclerView);
		// Detaching drops tracked holders and both listeners, so listeners must be set again after
		// reattaching.
		cleanup();
	}

	@Override
	public int getItemCount() {
		return getDataProvider() == null ? 0 : getDataProvider().getItemsCount();
	}

	@Nullable
	protected DataType getItemAt(int i) {
		int size = getItemCount();
		// A null provider gives size 0, so every index is rejected before the provider is
		// dereferenced; for size 3 and i 3 the report reads [0, 2] and null is returned.
		if (i < 0 || size <= i) {
			Utils.crashInDebug(TAG, "The position [" + i + "] is out of bounds [0, " + (size - 1) + "]. Cannot get item.");
			return null;
		}

		return mDataProvider.getItemAt(i);
	}

	@NonNull
	public Optional<DataType> tryGetItemAt(int position) {
		// Unlike getItemAt, a missing provider is not reported as an error.
		if (mDataProvider == null) {
			return Optional.missing();
		}

		if (position < 0) {
			Utils.crashInDebug(TAG, "Position: " + position);
			return Optional.missing();
		}

		if (position >= mDataProvider.getItemsCount()) {
			Utils.crashInDebug(TAG, "Position: " + position + " Item count: " + mDataProvider.getItemsCount());
			return Optional.missing();
		}

		// A null item from the provider also becomes missing.
		return Optional.fromNullable(mDataProvider.getItemAt(position));
	}

	public void cleanup() {
		mViewHolders.clear();
		mClickListener = null;
		mLongClickListener = null;
	}
	
	public void setOnItemClickListener(@Nullable OnRecyclerItemClickListener inListener){
		mClickListener = inListener;

		// Selectors stay on while either listener is set, so clearing only one keeps them.
		boolean hasListener = mClickListener != null || mLongClickListener != null;
		
		for(int i = 0; i < mViewHolders.size(); i++){
			AbstractViewHolder holder = mViewHolders.get(mViewHolders.keyAt(i));

			boolean hasSelector = holder.isClickable() || holder.isLongClickable();
			holder.setHasSelector(hasSelector && hasListener);
			// Uses the holder's own reference state, not whether inListener is null, to decide
			// whether the adapter stays registered.
			holder.setOnClickListener(holder.isClickable() ? this : null);
		}

	}

	public void setOnItemLongClickListener(@Nullable OnRecyclerItemLongClickListener inListener) {

		mLongClickListener = inListener;

		boolean hasListener = mClickListener != null || mLongClickListener != null;

		for(int i = 0; i < mViewHolders.size(); i++){
			AbstractViewHolder holder = mViewHolders.get(mViewHolders.keyAt(i));

			boolean hasSelector = holder.isClickable() || holder.isLongClickable();
			holder.setHasSelector(hasSelector && hasListener);
			holder.setOnLongClickListener(holder.isLongClickable() ? mLongClickListener : null);
		}
	}

	/**
	 * Re-running both setters pushes the current listeners and selector state onto every tracked
	 * holder.
	 */
	private void resetClickListeners() {
		setOnItemClickListener(mClickListener);
		setOnItemLongClickListener(mLongClickListener);
	}

	/**
	 * Called from onCreateViewHolder before divider, background and selector are configured.
	 */
	protected abstract VH provideNewViewHolder(View inItem, int inViewType);

	/**
	 * Called after all adapter configuration, just before the holder is returned.
	 */
	protected abstract void onNewViewHolderReady(VH onNewViewHolderReady, int inViewType);

	/**
	 * Called during bind after selection is applied and before the selector is recomputed.
	 */
	protected abstract void onUpdateNeeded(VH inHolder, int inPosition);

	/**
	 * Each notify wrapper first notifies RecyclerView, then resets listeners on the holders
	 * already tracked.
	 */
	public void notifyDataChanged() {
		notifyDataSetChanged();
		resetClickListeners();
	}

	public void notifyDataInserted(int positionInserted) {
		notifyItemInserted(positionInserted);
		resetClickListeners();
	}

	public void notifyDataInserted(int positionStart, int itemCount) {
		notifyItemRangeInserted(positionStart, itemCount);
		resetClickListeners();
	}

	public void notifyDataRemoved(int positionRemoved) {
		notifyItemRemoved(positionRemoved);
		resetClickListeners();
	}

	public void notifyDataRemoved(int positionStart, int itemCount) {
		notifyItemRangeRemoved(positionStart, itemCount);
		resetClickListeners();
	}

	public void notifyDataChanged(int positionChanged) {
		notifyItemChanged(positionChanged);
		resetClickListeners();
	}

	public void notifyDataChanged(int positionStart, int itemCount) {
		notifyItemRangeChanged(positionStart, itemCount);
		resetClickListeners();
	}

	public void notifyDataMoved(int fromPosition, int toPosition) {
		notifyItemMoved(fromPosition, toPosition);
		resetClickListeners();
	}

	/**
	 * Owns the selector view, its colors and weak listener references; the adapter drives its
	 * state through setKeepSelection, setHasSelector and setSelected.
	 */
	public static abstract class AbstractViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
		
		private WeakReference<OnRecyclerItemClickListener> mClickListener;
		private WeakReference<OnRecyclerItemLongClickListener> mLongClickListener;
		
		private View mSelectorView;

		/**
		 * Opaque ARGB defaults for the plain background and text color.
		 */
		private static final int DEFAULT_BACK = 0xFFF6F6F6;
		private static final int DEFAULT_FORE = 0xFF202020;

		private boolean mIsSelected;
		private int mSelectorBack = DEFAULT_BACK;
		private int mTextColor = DEFAULT_FORE;
		private boolean mKeepSelection;
		private boolean mHasSelector;
		private View mContent;

		private Drawable mBackgroundSelector;
		
		protected AbstractViewHolder(View inItemView) {

			super(inItemView);
			// Rejects an item root with more than one direct child.
			if (inItemView instanceof ViewGroup && ((ViewGroup) inItemView).getChildCount() > 1) {
				throw new IllegalArgumentException("itemView must be in a single container");
			}
			
			// Child 0 of the template container is the content view the adapter inserted.
			mSelectorView = ((ViewGroup)inItemView.findViewById(R.id.recycler_item_container)).getChildAt(0);
			mContent = ((ViewGroup)inItemView).getChildAt(0);

			mBackgroundSelector = createBackgroundSelector();
		}

		private Drawable createBackgroundSelector() {
			String sSelectionColor = Controllers.get().settings.getStr(ESetting.ColorSelection);
			// Forces full alpha: a decoded 0x3366CC becomes 0xFF3366CC.
			int normalBg = Coloring.get().decodeColor(sSelectionColor) | 0xFF000000;

			Rect paddings;
			// Bounds come from the content's background, falling back to the item view's
			// background when the content has none.
			if (mSelectorView.getBackground() == null) {
				paddings = itemView.getBackground().getBounds();
			} else {
				paddings = mSelectorView.getBackground().getBounds();
			}

			Drawable back = Coloring.get().createBackgroundDrawable(
					Color.TRANSPARENT,      //no background
					normalBg,               //selection background
					Color.TRANSPARENT,      //no background
					true,
					paddings);

			return back;
		}

		public void setKeepSelection(boolean keepSelection) {
			// Turning off restores default colors; turning on derives the selection background
			// from the setting and a contrasting text color.
			if (mKeepSelection && !keepSelection) {
				mIsSelected = false;
				mSelectorBack = DEFAULT_BACK;
				mTextColor = DEFAULT_FORE;
				mKeepSelection = false;
				updateSelection();
			} else if (!mKeepSelection && keepSelection) {
				String selectionColor = Controllers.get().settings.getStr(ESetting.ColorSelection);
				mSelectorBack = Coloring.get().decodeColor(selectionColor) | 0xFF000000;
				mTextColor = Coloring.get().getContrastColor(mSelectorBack);
				mKeepSelection = true;
				updateSelection();
			}
		}

		public void setHasSelector(boolean hasSelector) {
			// Removing the selector detaches click handling and resets the background unless a
			// persisted selection is showing.
			if (mHasSelector && !hasSelector) {
				mSelectorView.setOnClickListener(null);
				mSelectorView.setOnLongClickListener(null);

				if (!mKeepSelection || !mIsSelected) {
					mSelectorView.setBackgroundColor(DEFAULT_BACK);
				}

			} else if (!mHasSelector && hasSelector) {
				if (!mKeepSelection || !mIsSelected) {
					AndroidUtils.setBackground(mSelectorView, mBackgroundSelector);
					// Before API 21 the drawable jumps straight to its current state instead of
					// animating into it.
					if (Build.VERSION.SDK_INT < 21 && mSelectorView.getBackground() instanceof StateListDrawable) {
						((StateListDrawable) mSelectorView.getBackground()).jumpToCurrentState();
					}
				}
				mSelectorView.setOnClickListener(this);
				mSelectorView.setOnLongClickListener(this);
			}
			mHasSelector = hasSelector;
			// The selector view's clickability always mirrors the flag.
			mSelectorView.setClickable(mHasSelector);
		}

		private void updateSelection() {
			recolorBackground();
			recolorTexts(mSelectorView);
		}

		private void recolorBackground() {
			if (mKeepSelection && mIsSelected) {
				mSelectorView.setBackgroundColor(mSelectorBack);
			} else {
				// flip the flag so that restoring the previous value re-applies the selector state
				mHasSelector ^= true;
				// For example, mHasSelector true is flipped to false, then setHasSelector(true)
				// takes the adding branch, reinstalls the drawable and listeners, and leaves the
				// flag true.
				setHasSelector(!mHasSelector);
			}
		}

		private void recolorTexts(View inContainer){

			// A view tagged "NO_RECOLOR" and its whole subtree keep their colors.
			if ("NO_RECOLOR".equals(inContainer.getTag())){
				if (ClientConfig.get().isDebugMode())
					Log.d(getClass().getName(), "No-coloring tag set for " + inContainer.toString());
				return;
			}
			
			// Only TextViews are recolored; ViewGroups are walked recursively and other views are
			// ignored.
			if(inContainer instanceof TextView){
				if (mKeepSelection && mIsSelected) {
					((TextView)inContainer).setTextColor(mTextColor);
				} else {
					((TextView)inContainer).setTextColor(DEFAULT_FORE);
				}
			}else if(inContainer instanceof ViewGroup){
				ViewGroup container = (ViewGroup)inContainer;
				int childrenCount = container.getChildCount();
				for(int i = 0; i < childrenCount; i++){
					recolorTexts(container.getChildAt(i));
				}
			}

		}

		public void setSelected(boolean selected) {
			// Recoloring happens only on an actual change.
			if (mIsSelected != selected) {
				mIsSelected = selected;
				updateSelection();
			}
		}
		
		public boolean isClickable() {
			// Tests only that a reference was set, not its target, so after
			// setOnClickListener(null) this still returns true.
			return mClickListener != null;
		}
		
		public boolean isLongClickable() {
			return mLongClickListener != null;
		}

		protected void setOnClickListener(OnRecyclerItemClickListener inListener) {
			mClickListener = new WeakReference<>(inListener);
		}
		
		protected void setOnLongClickListener(OnRecyclerItemLongClickListener inListener) {
			mLongClickListener = new WeakReference<>(inListener);
		}
		
		@Override
		public void onClick(View v) {
			// Marks itself selected first; the adapter's onItemClick then settles the final state
			// for all holders.
			setSelected(true);
			// A position of -1 means the holder is no longer bound, so the click is not forwarded.
			if(mClickListener != null && mClickListener.get()!=null && getAdapterPosition() > -1){
				mClickListener.get().onItemClick(v, getAdapterPosition());
			}
		}

		@Override
		public boolean onLongClick(View v) {
			// Returns true only when a listener consumed the long click.
			if(mLongClickListener!=null && mLongClickListener.get() != null && getAdapterPosition() > -1){
				mLongClickListener.get().onItemLongClick(v, getAdapterPosition());
				return true;
			}
			return false;
		}

		public View getContent() {
			return mContent;
		}

		/**
		 * Read once in onCreateViewHolder; returning false makes the item background transparent.
		 */
		public boolean hasDivider() {
			return true;
		}

		/**
		 * Returning false makes the template container transparent.
		 */
		public boolean hasBackground() {
			return true;
		}
	}

}
