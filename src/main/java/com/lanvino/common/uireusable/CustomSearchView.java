/*
 * Builds a horizontal bar of a single-line EditText and a clear button and reports its events to
 * an optional EventHandler. The view listens to its own EditText: afterTextChanged either searches
 * at once or reschedules one delayed search through the view's message queue, so quick typing
 * yields one call with the final text. open and close toggle visibility and the soft keyboard and
 * notify the handler; the clear button empties the text or closes a bar that is already empty.
 */
package com.lanvino.common.uireusable;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.lanvino.common.R;

/**
 * A search bar shown over a list: open() shows it, each text change is handed to the event handler
 * (after the delayed-search interval, 0 = at once), the clear button empties the text (or closes
 * the bar when it is already empty), close() hides it.
 */
public class CustomSearchView extends LinearLayout implements TextWatcher {

    public interface EventHandler {
        void searchFor(String query);

        void onClear();

        void onOpened();

        void onClosed();
    }

    private final EditText mEditText;
    @Nullable
    private EventHandler mEventHandler;
    /**
     * Milliseconds; zero or a negative value searches on every change.
     */
    private int mDelayedSearchInterval;
    /**
     * When true, close empties the text, which passes through afterTextChanged and so also reports
     * an empty query, at once or after the interval.
     */
    private boolean mCleanSearchOnClose;
    /**
     * One Runnable instance, so removeCallbacks can cancel the search it posted earlier.
     */
    private final Runnable mSearch = this::search;

    public CustomSearchView(Context context) {
        this(context, null);
    }

    public CustomSearchView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        mEditText = new EditText(context);
        mEditText.setSingleLine();
        mEditText.setHint(R.string.tSearch);
        mEditText.addTextChangedListener(this);
        // Zero width with weight 1 gives the text all the space the button leaves.
        addView(mEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        ImageButton clear = new ImageButton(context);
        clear.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        clear.setOnClickListener(v -> onClearClicked());
        addView(clear, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Nullable
    public EventHandler getEventHandler() {
        return mEventHandler;
    }

    public void setEventHandler(@Nullable EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public int getDelayedSearchInterval() {
        return mDelayedSearchInterval;
    }

    public void setDelayedSearchInterval(int delayedSearchIntervalMs) {
        mDelayedSearchInterval = delayedSearchIntervalMs;
    }

    public boolean getCleanSearchOnClose() {
        return mCleanSearchOnClose;
    }

    public void setCleanSearchOnClose(boolean cleanSearchOnClose) {
        mCleanSearchOnClose = cleanSearchOnClose;
    }

    public void open() {
        setVisibility(VISIBLE);
        mEditText.requestFocus();
        showKeyboard(true);
        if (mEventHandler != null) {
            mEventHandler.onOpened();
        }
    }

    public void close() {
        if (mCleanSearchOnClose) {
            mEditText.setText("");
        }
        showKeyboard(false);
        setVisibility(GONE);
        if (mEventHandler != null) {
            mEventHandler.onClosed();
        }
    }

    private void onClearClicked() {
        // With no delay, setText below makes searchFor("") reach the handler before onClear; with
        // a delay, onClear comes first.
        if (mEditText.length() == 0) {
            close();
            return;
        }
        mEditText.setText("");
        if (mEventHandler != null) {
            mEventHandler.onClear();
        }
    }

    private void search() {
        if (mEventHandler != null) {
            mEventHandler.searchFor(mEditText.getText().toString());
        }
    }

    private void showKeyboard(boolean show) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        if (show) {
            imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Example: interval 300 and keys typed 100 ms apart: each change cancels the pending
        // search, so only the last text is searched, 300 ms after the final key.
        removeCallbacks(mSearch);
        if (mDelayedSearchInterval <= 0) {
            search();
        } else {
            postDelayed(mSearch, mDelayedSearchInterval);
        }
    }
}
