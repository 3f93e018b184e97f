/*
 * Draws a column of index letters beside a sorted list and maps a touch height on it to a list
 * row. scheduleIndexing scans the provider's rows on the computation scheduler, then stores each
 * letter and its first row on the main thread, redraws and calls the finished listener. Touches
 * report their raw y to the drag listener, and getPositionForHeight turns such a y into a row.
 * mLetters and mPositions are filled together and must stay the same length. stopIndexing runs
 * before each new scan and on detach, so a stale result never replaces a newer one.
 */
package com.lanvino.common.customelements.internal.views.indexer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.IPersonListItem;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The letter strip beside a sorted list: indexing finds the first row of each index letter; a
 * touch or drag on the strip reports its height, which maps to the first row of the letter there.
 */
public class IndexLettersView extends View {
    private static final String TAG = "IndexLettersView";

    public interface DragListener {
        void onDrag(float newPosition);
    }

    public interface FinishedListener {
        void onIndexingFinished(IndexLettersView indexLettersView);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Parallel to mPositions: index k holds the letter drawn in slot k, and mPositions holds that
     * letter's first row.
     */
    private final List<Character> mLetters = new ArrayList<>();
    private final List<Integer> mPositions = new ArrayList<>();
    @Nullable
    private DragListener mDragListener;
    @Nullable
    private FinishedListener mFinishedListener;
    @Nullable
    private Disposable mIndexing;

    public IndexLettersView(Context context) {
        this(context, null);
    }

    public IndexLettersView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
        mPaint.setColor(0xFF757575);
    }

    public void setDragListener(@Nullable DragListener listener) {
        mDragListener = listener;
    }

    public void setFinishedListener(@Nullable FinishedListener listener) {
        mFinishedListener = listener;
    }

    /** Indexes the provider's rows off the main thread; the strip and the finished listener follow. */
    public void scheduleIndexing(@Nullable final ISimpleDataProvider<?> provider) {
        // Disposes any earlier scan first, so its late result cannot overwrite this one. A null
        // provider therefore also stops the current scan but keeps the letters already shown.
        stopIndexing();
        if (provider == null) {
            return;
        }
        mIndexing = Single.fromCallable(() -> index(provider))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // Runs on the main thread, so onDraw and getPositionForHeight never see the
                    // two lists half rebuilt. If the scan fails, only the log runs and the old
                    // letters stay.
                    mLetters.clear();
                    mPositions.clear();
                    for (Object[] entry : result) {
                        mLetters.add((Character) entry[0]);
                        mPositions.add((Integer) entry[1]);
                    }
                    invalidate();
                    if (mFinishedListener != null) {
                        mFinishedListener.onIndexingFinished(this);
                    }
                }, e -> Log.e(TAG, "indexing failed", e));
    }

    public void stopIndexing() {
        if (mIndexing != null) {
            mIndexing.dispose();
            mIndexing = null;
        }
    }

    /** The first row of the letter drawn at the given height; 0 without an index. */
    public int getPositionForHeight(float height) {
        if (mLetters.isEmpty() || getHeight() <= 0) {
            return 0;
        }
        // Splits the view height into one equal slot per letter. With a height of 600 and 6
        // letters, y = 250 gives 250 * 6 / 600 = 2, the third letter.
        int slot = (int) (height * mLetters.size() / getHeight());
        // Clamps drags above or below the view. y = 700 gives slot 7, which becomes 5, and y =
        // -120 gives -1, which becomes 0.
        slot = Math.max(0, Math.min(mLetters.size() - 1, slot));
        return mPositions.get(slot);
    }

    private static List<Object[]> index(ISimpleDataProvider<?> provider) {
        List<Object[]> result = new ArrayList<>();
        // The i == 0 test below records row 0 even when its letter equals this initial char value.
        char last = 0;
        int count = provider.getItemsCount();
        for (int i = 0; i < count; i++) {
            char letter = letterOf(provider.getItemAt(i));
            // Adds an entry each time the letter changes, not once per letter. Rows "anna", "Bob",
            // "bea", "Carl" give A at 0, B at 1, C at 3, while unsorted rows A, B, A give three
            // entries.
            if (i == 0 || letter != last) {
                result.add(new Object[]{letter, i});
                last = letter;
            }
        }
        return result;
    }

    private static char letterOf(Object item) {
        String name = null;
        if (item instanceof IPersonListItem) {
            IPersonListItem person = (IPersonListItem) item;
            // A person's first name is used unless it is empty, in which case the last name is
            // used.
            name = TextUtils.isEmpty(person.getFirstName()) ? person.getLastName() : person.getFirstName();
        } else if (item != null) {
            name = item.toString();
        }
        if (TextUtils.isEmpty(name)) {
            // A null item or empty name is indexed under a space.
            return ' ';
        }
        char c = name.charAt(0);
        // Only letters are upper-cased. A digit or symbol such as '1' or '#' is kept as is and
        // becomes its own entry.
        return Character.isLetter(c) ? Character.toUpperCase(c) : c;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int n = mLetters.size();
        if (n == 0) {
            return;
        }
        // Each letter is centred in a slot of height / n. Subtracting half of descent plus ascent
        // moves the baseline so the glyph sits at the middle of the slot; with a height of 600 and
        // 6 letters, letter 2 is centred at y = 250.
        float slot = (float) getHeight() / n;
        for (int i = 0; i < n; i++) {
            canvas.drawText(String.valueOf(mLetters.get(i)), getWidth() / 2f,
                    slot * i + slot / 2f - (mPaint.descent() + mPaint.ascent()) / 2f, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            // Returning true for DOWN claims the gesture, so MOVE and UP keep coming to this view.
            // The y passed on is in this view's coordinates, as getPositionForHeight expects.
            case MotionEvent.ACTION_MOVE:
                if (mDragListener != null) {
                    mDragListener.onDrag(event.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Gives the tap to the click and accessibility handling once the finger lifts.
                performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops a pending scan so its result does not reach a detached view and its finished
        // listener.
        stopIndexing();
        super.onDetachedFromWindow();
    }
}
