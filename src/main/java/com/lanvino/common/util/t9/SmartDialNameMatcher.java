package com.lanvino.common.util.t9;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Smart-dial (T9) matching of one query against names and numbers. Letters of the query and of the
 * names count as their keypad digits, so "56" and "jo" both match "John". A name matches when the
 * query runs from the start of one of its words on (across later words, separators skipped), or
 * when it spells the initials of consecutive words. A number matches when the query's digits occur
 * in its digits.
 */
public class SmartDialNameMatcher {

	private static final String KEYPAD = "22233344455566677778889999";

	private final String mQuery;
	private final List<SmartDialMatchPosition> mMatchPositions = new ArrayList<>();
	private final Map<String, List<SmartDialMatchPosition>> mSmartDialMatchPositions = new HashMap<>();

	public SmartDialNameMatcher(@NonNull String query) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < query.length(); i++) {
			char c = toDigit(query.charAt(i));
			if (c != 0) {
				sb.append(c);
			}
		}
		mQuery = sb.toString();
	}

	/** Keypad digit of a letter or digit, 0 for anything else. */
	private static char toDigit(char c) {
		if (c >= '0' && c <= '9') {
			return c;
		}
		char l = Character.toLowerCase(c);
		if (l >= 'a' && l <= 'z') {
			return KEYPAD.charAt(l - 'a');
		}
		return 0;
	}

	/**
	 * On a match the matched ranges replace {@link #getMatchPositions()}.
	 */
	public boolean matchesName(@Nullable String displayName) {
		mMatchPositions.clear();
		if (displayName == null || mQuery.isEmpty()) {
			return false;
		}
		int len = displayName.length();
		for (int start = 0; start < len; start++) {
			if (toDigit(displayName.charAt(start)) == 0 || (start > 0 && toDigit(displayName.charAt(start - 1)) != 0)) {
				continue; // not a word start
			}
			int q = 0;
			int i = start;
			while (i < len && q < mQuery.length()) {
				char d = toDigit(displayName.charAt(i));
				if (d != 0) {
					if (d != mQuery.charAt(q)) {
						break;
					}
					q++;
				}
				i++;
			}
			if (q == mQuery.length()) {
				mMatchPositions.add(new SmartDialMatchPosition(start, i));
				return true;
			}
		}
		return matchesInitials(displayName);
	}

	private boolean matchesInitials(@NonNull String name) {
		List<Integer> initials = new ArrayList<>();
		for (int i = 0; i < name.length(); i++) {
			if (toDigit(name.charAt(i)) != 0 && (i == 0 || toDigit(name.charAt(i - 1)) == 0)) {
				initials.add(i);
			}
		}
		for (int first = 0; first + mQuery.length() <= initials.size(); first++) {
			boolean all = true;
			for (int q = 0; q < mQuery.length() && all; q++) {
				all = toDigit(name.charAt(initials.get(first + q))) == mQuery.charAt(q);
			}
			if (all) {
				for (int q = 0; q < mQuery.length(); q++) {
					int at = initials.get(first + q);
					mMatchPositions.add(new SmartDialMatchPosition(at, at + 1));
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the range of the number covered by the query's digits, or null when they do not occur
	 */
	@Nullable
	public SmartDialMatchPosition matchesNumber(@Nullable String number) {
		if (number == null || mQuery.isEmpty()) {
			return null;
		}
		StringBuilder digits = new StringBuilder();
		List<Integer> index = new ArrayList<>();
		for (int i = 0; i < number.length(); i++) {
			char c = number.charAt(i);
			if (c >= '0' && c <= '9') {
				digits.append(c);
				index.add(i);
			}
		}
		int at = digits.indexOf(mQuery);
		if (at < 0) {
			return null;
		}
		return new SmartDialMatchPosition(index.get(at), index.get(at + mQuery.length() - 1) + 1);
	}

	/** Ranges of the last name match. */
	@NonNull
	public List<SmartDialMatchPosition> getMatchPositions() {
		return new ArrayList<>(mMatchPositions);
	}

	/** Ranges to highlight, keyed by result row (contact id, or id + "_" + number). */
	@NonNull
	public Map<String, List<SmartDialMatchPosition>> getSmartDialMatchPositions() {
		return mSmartDialMatchPositions;
	}
}
