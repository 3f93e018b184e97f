/*
 * Lets the user pick SMS recipients from the contact list or as typed chips. It builds on the
 * generic picker screen. It turns typed text into a contact item and checks every chip through the
 * presenter's validateEntry. The same check runs on the first chip before a keyboard action is
 * allowed through. When processing finishes, the selected contact ids and numbers are copied from
 * the result bundle into mBundle and published. Any holder dialog is then dismissed. With no limit
 * in the arguments, up to STANDARD_LIMIT (20) contacts may be chosen.
 */
package com.lanvino.voip.ui.shared.pickers;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.widget.TextView;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uireusable.adapters.SmsRecipientAdapter;
import com.lanvino.common.util.t9.ContactDataItem;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.shared.pickers.generic.AbstractPickerScreen;
import com.seraphim.chips.Chip;
import com.seraphim.chips.ChipEntry;
import com.seraphim.chips.ChipValidator;
import com.seraphim.chips.ChipsView;

@Layout (R.layout.picker_screen)
@Menu (R.menu.picker_screen_menu)
public class SmsPickerScreen extends AbstractPickerScreen<SmsPickerPresenter, ContactDataItem>
{
    public static final String SELECTED_NUMBERS = "selected_numbers";
    public static final String SELECTED_CONTACT_IDS = "contacts_ids";
    public static final String ALREADY_PRESENT_PHONES = "already_present_phones";

    @MainThread
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The base onCreate has just set ONLY_SUGGESTIONS, so this replaces that mode for this
        // screen.
        mChipsView.setMode(ChipsView.Mode.ALL);
        // Typed text s becomes a ContactDataItem whose first name and query data are both s; for
        // example, typing 555 gives an item named 555 that queries 555.
        mChipsView.setFactory(s -> ContactDataItem.createBuilder()
                                                  .setFirstName(s)
                                                  .setQueryData(s)
                                                  .build());
        // Chip validation is delegated to the presenter, so chips and the editor action below
        // apply the same rule.
        mChipsView.setChipsValidator(new ChipValidator()
        {
            @Override
            public boolean isValid(ChipEntry entry)
            {
                return getPresenter().validateEntry(entry);
            }
        });
    }

    @Override
    protected void onDataProcessed(@Nullable Object processedData)
    {
        // A result is published only when data came back and shouldPublishResult() holds, but the
        // dialog below is dismissed either way, even when processedData is null.
        if (processedData != null && shouldPublishResult())
        {
            // The cast requires this screen's presenter to produce a Bundle (or null) from
            // processing. Copying into mBundle keeps whatever mBundle already held alongside the
            // two new lists.
            Bundle data = (Bundle) processedData;
            mBundle.putStringArrayList(SELECTED_CONTACT_IDS, data.getStringArrayList(SELECTED_CONTACT_IDS));
            mBundle.putParcelableArrayList(SELECTED_NUMBERS, data.getParcelableArrayList(SELECTED_NUMBERS));
            publishResult(mBundle);
        }

        if (isInsideDialog())
        {
            dismissScreenHolderDialog();
        }
    }

    @Override
    protected int getMaximumNumberOfSelections(Bundle arguments)
    {
        // When the key is absent the limit is 20. A value of 1 switches the base screen to single
        // choice.
        return arguments.getInt(MAX_NUMBER_OF_CHOICES, STANDARD_LIMIT);
    }

    @Override
    protected AbstractMultiSelectRecyclerAdapter<ContactDataItem, ?> createAdapter()
    {
        // The adapter reads from the presenter's data provider, which the presenter creates on
        // first request. The list therefore shows exactly what the presenter loads and filters.
        return new SmsRecipientAdapter(mRecyclerView, getPresenter().getDataProvider());
    }

    @NonNull
    @Override
    public Class<? extends SmsPickerPresenter> getPresenterClass()
    {
        return SmsPickerPresenter.class;
    }

    @Override
    public String getTitle()
    {
        return getString(R.string.tSelectContact);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
    {
        // Only the first chip is checked. If it is invalid, returning true consumes the action so
        // the base never submits; otherwise the base handles Done as usual.
        if(!mChipsView.getChips().isEmpty())
        {
            ChipEntry chipEntry = mChipsView.getChips().get(0).getEntry();
            if(!getPresenter().validateEntry(chipEntry))
            {
                return true;
            }
        }

        return super.onEditorAction(textView, actionId, event);
    }

    @Override
    protected int getNoDataString()
    {
        return R.string.tContactsEmpty;
    }
}
