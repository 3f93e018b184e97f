package com.lanvino.voip.ui.shared.pickers;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uireusable.datatypes.IdentifiableChipEntry;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.shared.pickers.generic.AbstractPickerPresenter;
import com.lanvino.voip.ui.shared.pickers.generic.AbstractPickerScreen;

import java.util.ArrayList;

/**
 * A picker of persons (buddies, device contacts): the callers' arguments come back with the chosen ids under the
 * subclass's result key ("max" 1 makes a tap submit).
 */
@Layout (R.layout.picker_screen)
@Menu (R.menu.picker_screen_menu)
abstract class PersonPickerScreen<Presenter extends AbstractPickerPresenter<DataType>, DataType extends IdentifiableChipEntry>
        extends AbstractPickerScreen<Presenter, DataType>
{
    /** The key the chosen ids are published under. */
    protected abstract String getResultKey();

    @Override
    @SuppressWarnings ("unchecked")
    protected void onDataProcessed(@Nullable Object processedData)
    {
        if (processedData != null && shouldPublishResult())
        {
            mBundle.putStringArrayList(getResultKey(), (ArrayList<String>) processedData);
            publishResult(mBundle);
        }

        if (isInsideDialog())
        {
            dismissScreenHolderDialog();
        }
    }

    @Override
    protected int getMaximumNumberOfSelections(@Nullable Bundle arguments)
    {
        return arguments == null ? STANDARD_LIMIT : arguments.getInt(MAX_NUMBER_OF_CHOICES, STANDARD_LIMIT);
    }
}
