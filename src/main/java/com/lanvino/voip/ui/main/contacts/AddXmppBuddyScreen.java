/*
 * Android view for the add-buddy form. It injects the header buttons, progress bar and the two
 * text fields, and passes button clicks to the presenter with trimmed text. Presenter events are
 * turned into toasts, progress visibility, a pre-filled user name, or upward navigation. The
 * screen subscribes to the presenter in onStart and unsubscribes in onStop. onSaveState and
 * onRestoreState store and restore the raw text of both fields.
 */
package com.lanvino.voip.ui.main.contacts;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;

@Layout(R.layout.add_xmpp_buddy_screen_p)
public class AddXmppBuddyScreen extends AbstractScreen<AddXmppBuddyPresenter>
{
    private static final String TAG = "AddXmppBuddyScreen";

    /**
     * Bundle keys under which onSaveState stores the field text and onRestoreState reads it back.
     */
    private final String USER_NAME = "USER_NAME";
    private final String DISPLAY_NAME = "DISPLAY_NAME";

    //Top panel
    @Inject(col = false, id = R.id.add_xmpp_buddy_action_bar)
    private LinearLayout mActionBar;
    @Clickable
    @Inject(id = R.id.add_xmpp_buddy_cancel_button, fore = ESetting.ColorBrandDefault, back = ESetting.ColorBrandDefault)
    private Button mCancelButton;
    @Clickable
    @Inject(id = R.id.add_xmpp_buddy_save_button, fore = ESetting.ColorBrandDefault, back = ESetting.ColorBrandDefault)
    private Button mSaveButton;
    @Inject(id = R.id.add_xmpp_buddy_progress, fore = ESetting.ColorBrandDefault)
    private ProgressBar mProgressBar;

    //Details panel
    @Inject(col = false, id = R.id.add_xmpp_buddy_username_field)
    private EditText mUsername;
    @Inject(col = false, id = R.id.add_xmpp_buddy_displayname_field)
    private EditText mDisplayName;

    @Override
    public void onPresenterEvent(@NonNull IPresenterEvent event)
    {
        IPresenterEventTypeEnum eventType = event.getType();

        // The cast assumes every event type comes from AddXmppBuddyPresenter.Events; any other
        // type throws ClassCastException.
        AddXmppBuddyPresenter.Events e = (AddXmppBuddyPresenter.Events) eventType;
        switch (e)
        {
            case GO_UP:
            {
                mCoordinator.flow().goUp();
                break;
            }
            case SHOW_MESSAGE:
                toastLong((String) event.getData());
                break;

            case SAVE_START:
            {
                mProgressBar.setVisibility(View.VISIBLE);
                break;
            }

            case SAVE_END:
            {
                mProgressBar.setVisibility(View.GONE);
                break;
            }

            case CONTACT_SAVED:
            {
                final Bundle data = (Bundle) event.getData();
                // With no bundle the screen stays open, because CONTACT_SAVED only navigates when
                // data is present.
                if (data != null)
                {
                    mCoordinator.flow().withBundle(data).goUp();
                }
                break;
            }

            case UPDATE_IM_ADDRESS:
            {
                final String address = (String) event.getData();
                // Replaces whatever the user had already typed in the user name field.
                mUsername.setText(address);
                break;
            }

            default:
            {
                Log.w(TAG, "onPresenterEvent: eventType [" + e + "] is not handled!");
            }
        }
    }

    @NonNull @Override public Class<? extends AddXmppBuddyPresenter> getPresenterClass()
    {
        return AddXmppBuddyPresenter.class;
    }

    @Override public String getTitle()
    {
        return "";
    }

    @MainThread
    @Override public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @MainThread
    @Override public void onStart(@Nullable Bundle savedState)
    {
        super.onStart(savedState);
        // Subscribes before calling parseBundle, so this screen is attached when parseBundle fires
        // UPDATE_IM_ADDRESS. The bundle is parsed only when it is non-null and non-empty.
        getPresenter().subscribe(this);
        if (savedState != null && !savedState.isEmpty())
        {
            getPresenter().parseBundle(savedState);
        }
    }

    @MainThread
    @Override public void onStop(boolean isFinishing)
    {
        super.onStop(isFinishing);
        // Paired with the subscribe in onStart, so the presenter is detached whenever the screen
        // stops.
        getPresenter().unsubscribe();
    }

    @MainThread
    @Override public void onClick(@NonNull View v)
    {
        super.onClick(v);
        int id = v.getId();
        switch (id)
        {
            case R.id.add_xmpp_buddy_cancel_button:
                getPresenter().cancelButtonClicked();
                break;
            case R.id.add_xmpp_buddy_save_button:
                // Both values are trimmed before saving, so a name with only spaces reaches the
                // presenter as empty and is rejected there.
                getPresenter().saveButtonClicked(mUsername.getText().toString().trim(), mDisplayName.getText().toString().trim());
                break;
        }
    }

    @MainThread
    @Override public void onSaveState(@NonNull Bundle bundle)
    {
        // Stores the untrimmed text, unlike the save click, and does so before the superclass
        // saves its own state.
        bundle.putString(USER_NAME, mUsername.getText().toString());
        bundle.putString(DISPLAY_NAME, mDisplayName.getText().toString());

        super.onSaveState(bundle);
    }

    @MainThread
    @Override public void onRestoreState(@NonNull Bundle bundle)
    {
        super.onRestoreState(bundle);

        // getString returns null for a missing key, and setText(null) leaves the field empty.
        String username = bundle.getString(USER_NAME);
        mUsername.setText(username);

        String displayName = bundle.getString(DISPLAY_NAME);
        mDisplayName.setText(displayName);
    }
}
