/*
 * Base for picker presenters. It defines the events a picker screen listens for and matches chips
 * to items by unique identifier. It rebuilds previously selected items by scanning the whole data
 * provider in offloaded work and reports them as PREVIOUSLY_SELECTED_DATA_RETRIEVED. Chosen chips
 * are processed in an AsyncTask: their entries go to the subclass's processDataInBackground off
 * the main thread, and the result is fired as DATA_PROCESSED. Subclasses supply the data provider
 * and the processing step; initialize() is a hook the screen calls on start.
 */
package com.lanvino.voip.ui.shared.pickers.generic;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.IdentifiableChipEntry;
import com.seraphim.chips.Chip;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class AbstractPickerPresenter<DataType extends IdentifiableChipEntry> extends AbstractPresenter
{
    public enum PickerPresenterEvents implements IPresenterEventTypeEnum
    {
        DATA_LOADING,
        DATA_LOADED,
        DATA_PROCESSED, SHOW_INFO,
        PREVIOUSLY_SELECTED_DATA_RETRIEVED;

        @Override
        public IPresenterEventTypeEnum getType()
        {
            return this;
        }
    }

    /**
     * Linear scan that returns true at the first chip whose entry identifier equals the item's,
     * and false for an empty list. equals is called on the chip's identifier, so chip entries need
     * non-null identifiers.
     */
    public boolean contains(@NonNull List<Chip<DataType>> chips, @NonNull DataType item)
    {
        for (Chip<DataType> chip : chips)
        {
            if (chip.getEntry().getUniqueIdentifier().equals(item.getUniqueIdentifier()))
            {
                return true;
            }
        }

        return false;
    }

    public void getPreviouslySelectedData(@NonNull Set<String> ids)
    {
        // Every index from 0 to getItemsCount() is checked, and matches are kept in provider
        // order. For example, ids {"7"} over items with ids 3, 7 and 9 yields the single item 7.
        // An empty set still fires the event with an empty list.
        offloadLightWork(() -> {

            ISimpleDataProvider<DataType> dataProvider = getDataProvider();
            List<DataType> selectedData = new ArrayList<>();
            int size = dataProvider.getItemsCount();

            for (int i = 0; i < size; i++)
            {
                if (ids.contains(dataProvider.getItemAt(i).getUniqueIdentifier()))
                {
                    selectedData.add(dataProvider.getItemAt(i));
                }
            }
            firePresenterEvent(PickerPresenterEvents.PREVIOUSLY_SELECTED_DATA_RETRIEVED, selectedData);
        });
    }

    boolean noSelections(@NonNull List<?> chips)
    {
        return chips.isEmpty();
    }

    void processData(@NonNull List<Chip<DataType>> chips)
    {
        // doInBackground copies each chip's entry in order and runs the subclass processing off
        // the main thread. onPostExecute then fires the result on the main thread, where the
        // screen handles it.
        new AsyncTask<Void, Void, Object>()
        {
            @Override
            protected Object doInBackground(Void... aVoid)
            {
                List<DataType> items = new ArrayList<>();
                int size = chips.size();
                for (int i = 0; i < size; i++)
                {
                    items.add(chips.get(i).getEntry());
                }
                return processDataInBackground(items);
            }

            @Override
            protected void onPostExecute(Object data)
            {
                super.onPostExecute(data);
                firePresenterEvent(PickerPresenterEvents.DATA_PROCESSED, data);
            }
        }.execute();
    }

    @NonNull
    protected abstract ISimpleDataProvider<DataType> getDataProvider();

    protected abstract Object processDataInBackground(@NonNull List<DataType> items);

    /**
     * The default does nothing; AbstractAdvancedPickerPresenter overrides it to start filtering,
     * and the screen calls it from onStart after subscribing.
     */
    public void initialize()
    {

    }
}
