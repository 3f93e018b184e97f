/*
 * Shows the presenter's canned message strings in a dialog list and returns the tapped text to the
 * caller before closing. The same array backs both the adapter and the click lookup.
 */
package com.lanvino.voip.ui.main.im;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;

/**
 * Lists the canned messages; the one tapped goes back to the conversation under KEY_MESSAGE_TEXT,
 * which inserts it at the cursor.
 */
@Layout(R.layout.canned_im_screen)
public class CannedImScreen extends AbstractScreen<CannedImPresenter> implements AdapterView.OnItemClickListener {
    /**
     * The caller reads the chosen text from the result Bundle under this key.
     */
    public static final String KEY_MESSAGE_TEXT = "KEY_MESSAGE_TEXT";

    @Inject(id = R.id.canned_im_list, col = false)
    private ListView mList;

    private String[] mMessages;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field so onItemClick maps a position to the same array the adapter shows.
        mMessages = getPresenter().getMessages();
        mList.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.dialog_list_item, mMessages));
        mList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // When the caller expects no result, the tap only closes the dialog.
        if (shouldPublishResult()) {
            Bundle result = new Bundle();
            result.putString(KEY_MESSAGE_TEXT, mMessages[position]);
            publishResult(result);
        }
        // Closes in both cases, so a single tap always ends the screen.
        dismissScreenHolderDialog();
    }

    @NonNull
    @Override
    protected Class<? extends CannedImPresenter> getPresenterClass() {
        return CannedImPresenter.class;
    }

    @Override
    public String getTitle() {
        return getString(R.string.tCannedMessages);
    }

    @Override
    public void onPresenterEvent(@NonNull IPresenterEvent event) {
    }
}
