/**
 * Stand-in for the chips library (com.seraphim.chips, not served): a row of chips followed by a
 * text field. Typing is reported to the listener; in {@link Mode#ALL} the IME action turns the typed
 * text into a chip through the factory first. Every chip must pass the validator, if one is set.
 */
package com.seraphim.chips;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ChipsView<T extends ChipEntry> extends LinearLayout {

	public enum Mode {
		/** Chips come from the list and from typed text. */
		ALL,
		/** Typed text only filters; chips come from the list. */
		ONLY_SUGGESTIONS
	}

	public interface Factory<T> {
		T create(String text);
	}

	public interface EntryComparator<T> {
		boolean equals(T item1, T item2);
	}

	private final List<Chip<T>> mChips = new ArrayList<>();
	private final LinearLayout mChipsLayout;
	private final EditText mEditText;
	private Mode mMode = Mode.ONLY_SUGGESTIONS;
	private ChipsListener<T> mListener;
	private Factory<T> mFactory;
	private ChipValidator mValidator;

	public ChipsView(Context context) {
		this(context, null);
	}

	public ChipsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mChipsLayout = new LinearLayout(context);
		mChipsLayout.setOrientation(HORIZONTAL);
		addView(mChipsLayout);
		mEditText = new EditText(context);
		mEditText.setSingleLine(true);
		addView(mEditText);
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override public void afterTextChanged(Editable s) {
				if (mListener != null) {
					mListener.onTextChanged(s.toString());
				}
			}
		});
		mEditText.setOnEditorActionListener((v, actionId, event) -> {
			String text = getText().trim();
			if (mMode == Mode.ALL && mFactory != null && !TextUtils.isEmpty(text)) {
				addChip(mFactory.create(text));
			}
			return mListener != null && mListener.onEditorAction(v, actionId, event);
		});
	}

	public void setMode(Mode mode) {
		mMode = mode;
	}

	public void setHint(String hint) {
		mEditText.setHint(hint);
	}

	public void setChipsListener(ChipsListener<T> listener) {
		mListener = listener;
	}

	public void setFactory(Factory<T> factory) {
		mFactory = factory;
	}

	public void setChipsValidator(ChipValidator validator) {
		mValidator = validator;
	}

	public String getText() {
		return mEditText.getText().toString();
	}

	public void setText(String text) {
		mEditText.setText(text);
	}

	/** Adds a chip for the entry unless the validator refuses it; returns whether it was added. */
	public boolean addChip(T entry) {
		if (entry == null || (mValidator != null && !mValidator.isValid(entry))) {
			return false;
		}
		TextView view = new TextView(getContext());
		view.setText(entry.getDisplayName());
		Chip<T> chip = new Chip<>(view, entry);
		view.setOnClickListener(v -> removeChip(chip));
		mChips.add(chip);
		mChipsLayout.addView(view);
		if (mListener != null) {
			mListener.onChipAdded(chip);
		}
		return true;
	}

	/** Removes the first chip whose entry the comparator finds equal to the given one. */
	public void removeChipBy(T entry, EntryComparator<T> comparator) {
		for (Chip<T> chip : mChips) {
			if (comparator.equals(chip.getEntry(), entry)) {
				removeChip(chip);
				return;
			}
		}
	}

	private void removeChip(Chip<T> chip) {
		if (mChips.remove(chip)) {
			mChipsLayout.removeView(chip.getView());
			if (mListener != null) {
				mListener.onChipDeleted(chip);
			}
		}
	}

	public List<Chip<T>> getChips() {
		return new ArrayList<>(mChips);
	}
}
