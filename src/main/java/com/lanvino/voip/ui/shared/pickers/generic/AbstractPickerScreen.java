/*
 * Generic picker screen. It shows items in a recycler view, and its chips view serves as both the
 * search field and the list of chosen items. In multi-choice mode an item click toggles a chip. In
 * single-choice mode (maximum of 1) the clicked item is processed at once. Done, from the menu or
 * the keyboard, sends the chips to the presenter behind a blocking progress dialog and hands the
 * DATA_PROCESSED result to the subclass's onDataProcessed. Presenter events switch between
 * progress, empty and list views. A selection restored in onCreate is turned back into chips after
 * the next DATA_LOADED. The presenter is subscribed in onStart, unsubscribed in onStop, and
 * destroyed only when the activity is not changing configuration.
 */
package com.lanvino.voip.ui.shared.pickers.generic;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.indexer.IndexLettersView;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uireusable.RecyclerSingleTouchListener;
import com.lanvino.common.uireusable.datatypes.IdentifiableChipEntry;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.voip.R;
import com.seraphim.chips.Chip;
import com.seraphim.chips.ChipsListener;
import com.seraphim.chips.ChipsView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class AbstractPickerScreen<Presenter extends AbstractPickerPresenter<DataType>, DataType extends IdentifiableChipEntry>
        extends AbstractScreen<Presenter> implements ChipsListener<DataType>, OnRecyclerItemClickListener
{
    private static final String TAG = "AbstractPickerScreen";
    /**
     * Saved-state keys written by onSaveState and read back by restoreState.
     */
    private static final String ADAPTER_STATE = "PICKER_SCREEN_ADAPTER_STATE";
    private static final String CHIPS_VIEW_TEXT_STATE = "CHIPS_VIEW_TEXT_STATE";

    /**
     * How a maximum works in setChoiceMode: 1 switches to single choice, any value above 1 becomes
     * the adapter's cap, and 0 or below leaves multi-choice with no cap.
     */
    protected static final int NO_CHOICE_LIMIT = 0;
    protected static final int SINGLE_CHOICE = 1;
    protected static final int STANDARD_LIMIT = 20;

    public static final String MAX_NUMBER_OF_CHOICES = "max";
    /**
     * Read by restoreState as a string array, and used only when no saved adapter state is
     * present.
     */
    public static final String INITIALLY_SELECTED_IDS = "initially_selected_ids";

    @Inject (back = ESetting.ColorBrandTint, id = R.id.picker_screen_index_letters, inv = true, tag = 9) @SuppressWarnings ("unused") protected IndexLettersView mIndexLettersView;
    @Inject (R.id.picker_screen_chips_view) protected ChipsView<DataType> mChipsView;
    @Inject (R.id.picker_screen_recycler_view) protected RecyclerView mRecyclerView;
    @Inject (fore = ESetting.ColorBrandTint, id = R.id.picker_progress_bar_fullscreen) @SuppressWarnings ("unused") protected ProgressBar
            mProgressBar;
    @Inject (R.id.screen_toolbar_left_spinner) @SuppressWarnings ("unused") protected AppCompatSpinner mSpinner;
    @Inject (R.id.picker_screen_text) @SuppressWarnings ("unused") protected TextView mText;
    @Inject (R.id.app_bar_layout) @SuppressWarnings ("unused") private AppBarLayout mAppBarLayout;

    /**
     * Set by setBundle to the given bundle, or to a new empty one; subclasses add result entries
     * to it before publishing.
     */
    protected Bundle mBundle;
    protected AbstractMultiSelectRecyclerAdapter<DataType, ?> mAdapter;

    private ProgressDialog mProgressDialog;
    private boolean mSingleChoice;
    /**
     * Set when restoreState puts a selection into the adapter. Chips need the loaded data items,
     * so they are rebuilt at the next DATA_LOADED and the flag is then cleared.
     */
    private boolean mReloadChipsViews;


    @MainThread
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The adapter must exist before setChoiceMode and restoreState below configure it.
        mAdapter = createAdapter();
        mAdapter.setOnItemClickListener(this);

        AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
        // Returning false stops the user from dragging the app bar.
        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback()
        {
            @Override
            public boolean canDrag(@NonNull AppBarLayout appBarLayout)
            {
                return false;
            }
        });
        ((CoordinatorLayout.LayoutParams) mAppBarLayout.getLayoutParams()).setBehavior(behavior);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addOnItemTouchListener(new RecyclerSingleTouchListener());
        mRecyclerView.setAdapter(mAdapter);
        mChipsView.setMode(ChipsView.Mode.ONLY_SUGGESTIONS);
        mChipsView.setHint(getActivity().getString(R.string.tSearch));
        mChipsView.setChipsListener(this);
        // Dragging over the index letters converts the touch height to a list position and scrolls
        // the list there.
        mIndexLettersView.setDragListener(newPosition -> {
            final int position = mIndexLettersView.getPositionForHeight(newPosition);
            layoutManager.scrollToPosition(position);
        });
        // The index view is shown once indexing finishes; DATA_LOADING hides it again.
        mIndexLettersView.setFinishedListener(indexLettersView -> mIndexLettersView.setVisibility(View.VISIBLE));

        mText.setOnClickListener(view -> {});

        // The selection mode and cap are set before restoreState, so the restored selection goes
        // into an adapter that is already configured.
        setChoiceMode(savedInstanceState);
        setBundle(savedInstanceState);

        restoreState(savedInstanceState);
    }

    private void restoreState(@Nullable Bundle savedInstanceState)
    {
        // Saved adapter state takes precedence over INITIALLY_SELECTED_IDS; either one schedules a
        // chip rebuild. The search text is restored independently of both.
        if (savedInstanceState != null)
        {
            final Bundle adapterState = savedInstanceState.getBundle(ADAPTER_STATE);
            if (adapterState != null)
            {
                mAdapter.restoreState(adapterState);
                mReloadChipsViews = true;
            }
            else if (savedInstanceState.containsKey(INITIALLY_SELECTED_IDS))
            {
                final String[] selected = savedInstanceState.getStringArray(INITIALLY_SELECTED_IDS);
                if (selected != null)
                {
                    mAdapter.setSelectedIds(selected);
                    mReloadChipsViews = true;
                }
            }

            if (savedInstanceState.containsKey(CHIPS_VIEW_TEXT_STATE))
            {
                mChipsView.setText(savedInstanceState.getString(CHIPS_VIEW_TEXT_STATE, ""));
            }
        }
    }

    protected abstract AbstractMultiSelectRecyclerAdapter<DataType, ?> createAdapter();

    @MainThread
    @Override
    public void onStart(@Nullable Bundle savedInstanceState)
    {
        super.onStart(savedInstanceState);
        // Subscribing before initialize() makes the loading events that initialize() triggers
        // reach this screen.
        getPresenter().subscribe(this);
        getPresenter().initialize();
    }

    @MainThread
    @Override
    public void onSaveState(@NonNull Bundle outState)
    {
        // The selection and the search text are saved here so restoreState can bring both back.
        outState.putBundle(ADAPTER_STATE, mAdapter.saveState());
        outState.putString(CHIPS_VIEW_TEXT_STATE, mChipsView.getText());
        super.onSaveState(outState);
    }

    @Override
    @MainThread
    public void onStop(boolean finishing)
    {
        super.onStop(finishing);
        getPresenter().unsubscribe();
    }

    @Override
    @MainThread
    public void onDestroy(boolean finishing)
    {
        dismissProgressDialog();
        super.onDestroy(finishing);
        // The index view's listeners are cleared and its indexing stopped so it no longer calls
        // back into this screen.
        mIndexLettersView.setFinishedListener(null);
        mIndexLettersView.stopIndexing();
        mIndexLettersView.setDragListener(null);

        // During a configuration change the presenter is kept, along with its provider and loaded
        // data; otherwise it is destroyed.
        if (!getActivity().isChangingConfigurations())
        {
            destroyPresenter();
        }
    }

    @Override
    public void onPresenterEvent(@NonNull IPresenterEvent event)
    {
        final IPresenterEventTypeEnum eventType = event.getType();
        if (eventType == AbstractPickerPresenter.PickerPresenterEvents.DATA_LOADING)
        {
            debug("onPresenterEvent(): Data loading");
            // The list layout stays frozen while data loads and is unfrozen only after
            // notifyDataChanged below.
            mRecyclerView.setLayoutFrozen(true);
            showProgressView();
            mIndexLettersView.setVisibility(View.GONE);
        }
        else if (eventType == AbstractPickerPresenter.PickerPresenterEvents.DATA_LOADED)
        {
            debug("onPresenterEvent(): Data loaded");
            mAdapter.notifyDataChanged();
            mRecyclerView.setLayoutFrozen(false);
            // The event data is the empty flag passed to onDataLoaded.
            dismissProgressView((Boolean) event.getData());
            mIndexLettersView.scheduleIndexing(getPresenter().getDataProvider());

            if (mReloadChipsViews)
            {
                // The lookup is posted to run after this event is handled. The flag is cleared at
                // once, so only the first load after a restore rebuilds chips.
                mHandler.post(() -> {
                    final Set<String> selectedIds = mAdapter.getSelectedIds();
                    getPresenter().getPreviouslySelectedData(selectedIds);
                });
                mReloadChipsViews = false;
            }
        }
        else if (event.getType() == AbstractPickerPresenter.PickerPresenterEvents.DATA_PROCESSED)
        {
            dismissProgressDialog();
            onDataProcessed(event.getData());
        }
        else if (event.getType() == AbstractPickerPresenter.PickerPresenterEvents.PREVIOUSLY_SELECTED_DATA_RETRIEVED)
        {
            final List<DataType> chips = (List<DataType>) event.getData();
            for (int i = 0, size = chips.size(); i < size; i++)
            {
                mChipsView.addChip(chips.get(i));
            }
        }
    }

    protected abstract void onDataProcessed(@Nullable Object processedData);

    @Override
    public void onItemClick(View view, int position)
    {
        // Stale click positions are ignored with a warning: no provider, an empty list, a position
        // outside 0..size-1, or a null item all return early.
        if (mAdapter.getDataProvider() == null)
        {
            return;
        }

        final int dataSize = mAdapter.getItemCount();
        if (dataSize == 0)
        {
            Log.w(TAG, "The index is " + position + " but size is 0. Possibly the data invalidation issue.");
            return;
        }
        if (position < 0 || dataSize <= position)
        {
            Log.w(TAG, "The index [" + position + "] is out of bounds [0.." + (dataSize - 1) +
                       "]. Possibly the data invalidation issue.");
            return;
        }
        final DataType item = mAdapter.getDataProvider().getItemAt(position);
        if (item == null)
        {
            Log.w(TAG, "The item by pos [" + position + "] is null! Possibly the data invalidation issue.");
            return;
        }

        if (isInSingleChoiceMode())
        {
            // In single choice the clicked item is wrapped and processed at once. In multi-choice
            // the click toggles the item's chip, matched by unique identifier.
            processData(constructFakeList(item));
        }
        else
        {
            if (getPresenter().contains(mChipsView.getChips(), item))
            {
                mChipsView.removeChipBy(item, (item1, item2) -> item1.getUniqueIdentifier()
                                                                     .equals(item2.getUniqueIdentifier()));
            }
            else
            {
                mChipsView.addChip(item);
            }
        }
    }

    protected boolean isInSingleChoiceMode()
    {
        return mSingleChoice;
    }

    private void setChoiceMode(@Nullable Bundle arguments)
    {
        // Examples: 1 sets adapter mode 1 and removes the Done item, since a click submits; 20
        // sets mode 2 with a cap of 20; 0 sets mode 2 with no cap.
        final int maximumItems = getMaximumNumberOfSelections(arguments);
        mSingleChoice = maximumItems == SINGLE_CHOICE;

        if (isInSingleChoiceMode())
        {
            // 1 = single selection
            mAdapter.setSelectionMode(1);
            getToolbar().getMenu().removeItem(R.id.picker_screen_menu_item_done);
        }
        else
        {
            // 2 = multiple selection
            mAdapter.setSelectionMode(2);
            if (maximumItems > 0)
            {
                mAdapter.setMaximumNumberOfSelections(maximumItems);
            }
        }
    }

    protected abstract int getMaximumNumberOfSelections(@Nullable Bundle arguments);

    private void processData(List<Chip<DataType>> chips)
    {
        // The dialog is shown before the presenter starts; the DATA_PROCESSED handler dismisses
        // it.
        showProgressDialog();
        getPresenter().processData(chips);
    }

    @NonNull
    private List<Chip<DataType>> constructFakeList(DataType dataType)
    {
        // The item is wrapped in a one-chip list so single choice follows the same presenter path
        // as Done. Only the chip's entry is read there, so the null first argument is never used
        // on that path.
        List<Chip<DataType>> fakeList = new ArrayList<>();
        fakeList.add(new Chip<>(null, dataType));
        return fakeList;
    }

    private void showProgressView()
    {
        mRecyclerView.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        mText.setVisibility(View.GONE);
    }

    private void dismissProgressView(boolean isEmpty)
    {
        // When the data is empty, the no-data text appears if the search field is empty and the
        // no-matches text otherwise. The list stays INVISIBLE from showProgressView. When there is
        // data, the list is shown and the text stays GONE.
        if (isEmpty)
        {
            if (TextUtils.isEmpty(mChipsView.getText()))
            {
                mText.setText(getNoDataString());
            }
            else
            {
                mText.setText(getNoMatchesFoundString());
            }

            mText.setVisibility(View.VISIBLE);
        }
        else
        {
            mRecyclerView.setVisibility(View.VISIBLE);
        }

        mProgressBar.setVisibility(View.GONE);
    }

    private void showProgressDialog()
    {
        // A new dialog is created only when none is showing, so repeated submits do not stack
        // dialogs. It cannot be cancelled, so only DATA_PROCESSED or onDestroy dismisses it.
        if (mProgressDialog == null || !mProgressDialog.isShowing())
        {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(getString(R.string.tPleaseWait));
            mProgressDialog.show();
        }
    }

    private void dismissProgressDialog()
    {
        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
        }
    }

    private void submitData()
    {
        // With no chips, a snackbar asks for a selection and nothing is processed.
        if (getPresenter().noSelections(mChipsView.getChips()))
        {
            Snackbar.make(getLayout(), R.string.tPleaseSelectAContact, Snackbar.LENGTH_SHORT).show();
        }
        else
        {
            processData(mChipsView.getChips());
        }
    }

    public void setBundle(@Nullable Bundle arguments)
    {
        // A null argument gives a fresh Bundle, so mBundle is never null after onCreate.
        mBundle = arguments == null ? new Bundle() : arguments;
    }

    @Override
    public void onChipAdded(Chip<DataType> chip)
    {
        // Adding a chip clears the search text; the check skips the reset when the text is already
        // empty.
        if (!TextUtils.isEmpty(mChipsView.getText()))
        {
            mChipsView.setText("");
        }
    }

    @Override
    public void onChipDeleted(Chip<DataType> chip)
    {
        if (chip != null && chip.getEntry() != null)
        {
            // Removing a chip deselects the matching list item, which keeps the adapter selection
            // in step with the chips.
            mAdapter.deselectById(chip.getEntry().getUniqueIdentifier());
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence)
    {
        // Each change in the search text refilters the adapter's advanced provider, if it has one.
        if (mAdapter.getAdvancedDataProvider() != null)
        {
            LogUtils.debug(this, "Filtering data by: " + charSequence);
            mAdapter.getAdvancedDataProvider().filterData(charSequence);
        }
        else
        {
            LogUtils.debug(this, "Not filtering data. Data provider is null.");
        }
    }

    @StringRes
    protected abstract int getNoDataString();

    @StringRes
    protected int getNoMatchesFoundString()
    {
        return R.string.tNoMatchesFound;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Only the Done action submits. Returning false leaves the event unconsumed in every case.
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            submitData();
        }
        return false;
    }

    @Override
    public void updateMenuItems(@NonNull Menu menu, @Nullable String query)
    {
        super.updateMenuItems(menu, query);
        // In single choice the Done item is removed again whenever the menu is updated, matching
        // setChoiceMode.
        if (isInSingleChoiceMode())
        {
            menu.removeItem(R.id.picker_screen_menu_item_done);
        }
    }

    @MainThread
    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        // The Done menu item submits exactly as the keyboard Done action does.
        if (item.getItemId() == R.id.picker_screen_menu_item_done)
        {
            submitData();
            return true;
        }
        return super.onMenuItemClick(item);
    }

}
