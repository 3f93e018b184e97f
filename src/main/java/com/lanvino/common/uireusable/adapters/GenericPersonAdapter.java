/*
 * Binds person rows for a recycler list built on AbstractContactAdapter. Each bind shows the
 * avatar or a check mark by selection state and lays out first and last name by the display-order
 * and sort-order settings. It then takes one of two paths. With a non-empty search query from the
 * filterable data provider, it highlights the matched text in the names or in an extra info line.
 * Otherwise, when a presence loader is set, it finds the person's SIP buddy off the main thread
 * and fades in the presence icon and note. The holder's presenceIconDisposable joins the paths: a
 * pending lookup is disposed before the row is rebound.
 */
package com.lanvino.common.uireusable.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contacts.ContactNamesArrangement;
import com.lanvino.common.controller.contacts.ContactsSortBy;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.buddy.SipBuddy;
import com.lanvino.common.controller.presence.BuddyPresence;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.anyncbitmap.AbstractImageLoader;
import com.lanvino.common.uiframework.anyncbitmap.PresenceLoader;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.IPersonListItem;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.kotlin.ListUtils;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import kotlin.Pair;

public class GenericPersonAdapter extends AbstractContactAdapter<IPersonListItem> {
	
	private static final String TAG = GenericPersonAdapter.class.getSimpleName();
	
	// Lifecycle
	public GenericPersonAdapter(RecyclerView pRecyclerView, AbstractImageLoader pImageLoader) {
		super(pRecyclerView, pImageLoader);
	}
	/**
	 * Variant that also takes a PresenceLoader; only with one set does onUpdateNeeded run the
	 * asynchronous presence lookup.
	 */
	public GenericPersonAdapter(RecyclerView recyclerView, AbstractImageLoader imageLoader, PresenceLoader presenceLoader) {
		super(recyclerView, imageLoader, presenceLoader);
	}

	public GenericPersonAdapter(RecyclerView pRecyclerView, ISimpleDataProvider<IPersonListItem> provider, AbstractImageLoader pImageLoader) {
		super(pRecyclerView, provider, pImageLoader);
	}
	
	/*************************************************************************/
	/* Overridden methods                                                    */
	/*************************************************************************/

	@Override
	protected void onUpdateNeeded(ContactViewHolder pViewHolder, int pPosition) {

		String query = null;
		boolean showAdditionalInfoWhenSearching = false;

		// Only a filterable provider carries a search query; without one the row is bound in
		// non-search mode.
		IFilterableDataProvider<IPersonListItem> dataProvider = getAdvancedDataProvider();
		if (dataProvider != null) {
			query = dataProvider.getSearchQuery();
			showAdditionalInfoWhenSearching = !query.isEmpty();
		}

		IPersonListItem itemData = (IPersonListItem) getDataProvider().getItemAt(pPosition);

		String firstName = itemData.getFirstName();
		String lastName = itemData.getLastName();

		//
		// Image
		//
		if (isSelected(pPosition)) {
			// In selection mode 1, selection is shown by the brand background and the avatar
			// stays; in any other mode the photo is replaced by the mCheckMark bitmap.
			if (getSelectionMode() == 1) {
				pViewHolder.getContent().setBackgroundColor(getBrandColor());
				mImageLoader.loadImage(itemData.getAvatarUri(), itemData.getImageId(), pViewHolder.itemPhoto);
			} else {
				pViewHolder.itemPhoto.setImageBitmap(mCheckMark);
			}
		} else {
			if (getSelectionMode() == 1) {
				pViewHolder.getContent().setBackgroundColor(Color.WHITE);
			}

			mImageLoader.loadImage(itemData.getAvatarUri(), itemData.getImageId(), pViewHolder.itemPhoto);
		}

		// Hidden by default on every bind; only the query highlighting or the presence result can
		// show it again.
		pViewHolder.itemAdditionalNote.setVisibility(View.GONE);
		
		//
		// Display name text
		//
		if (ContactNamesArrangement.Companion.fromRawIntValue(Controllers.get().settings.getInt(ESetting.ContactDisplayOrder)) == ContactNamesArrangement.LastNameThenFirstName) {//last name over first name
			 // Trimming makes a whitespace-only last name count as missing, e.g. last "  " shows
			 // just the first name.
			 if (lastName.trim().isEmpty()) {//use first name only
				 pViewHolder.itemName1.setText(firstName);
				 pViewHolder.itemName2.setText("");

				 //no highlight
				 pViewHolder.itemName1.setTypeface(Typeface.create(pViewHolder.itemName1.getTypeface(), Typeface.NORMAL));
			 } else {
				pViewHolder.itemName1.setText(lastName);
				pViewHolder.itemName2.setText(firstName);
	
				//set highlight
				if (ContactsSortBy.Companion.fromRawIntValue(Controllers.get().settings.getInt(ESetting.ContactSortOrder)) == ContactsSortBy.FirstName ) {
			    	pViewHolder.itemName2.setTypeface(pViewHolder.itemName2.getTypeface(), Typeface.BOLD);
				} else {
					pViewHolder.itemName1.setTypeface(pViewHolder.itemName1.getTypeface(), Typeface.BOLD);
				}
			}
		} else{//normal style
			// A blank first name moves the last name into the upper view, e.g. first "", last "
			// Doe " gives itemName1 "Doe" and an empty itemName2.
			if (firstName.trim().isEmpty()) {
				pViewHolder.itemName1.setText(lastName.trim());
				pViewHolder.itemName2.setText("");
			} else {
				pViewHolder.itemName1.setText(firstName.trim());
				pViewHolder.itemName2.setText(lastName.trim());
			}

			//set highlight
			if (ContactsSortBy.Companion.fromRawIntValue(Controllers.get().settings.getInt(ESetting.ContactSortOrder)) == ContactsSortBy.FirstName ) {
		    	pViewHolder.itemName1.setTypeface(pViewHolder.itemName1.getTypeface(), Typeface.BOLD);
		    	// Unlike the trimmed checks above, this removes the bold only when the last name
		    	// is null or empty.
		    	if (TextUtils.isEmpty(lastName)) {//only first name
				    pViewHolder.itemName1.setTypeface(Typeface.create(pViewHolder.itemName1.getTypeface(), Typeface.NORMAL));
		    	}
			} else {
				pViewHolder.itemName2.setTypeface(pViewHolder.itemName2.getTypeface(), Typeface.BOLD);
			}
		}

		// Search mode: the pending presence lookup is cancelled first so its late result can't
		// overwrite the note and icon used for match info.
		if (showAdditionalInfoWhenSearching) {
			if (pViewHolder.presenceIconDisposable != null) {
				pViewHolder.presenceIconDisposable.dispose();
			}
			pViewHolder.itemName1.setGravity(Gravity.CENTER);
			pViewHolder.itemName2.setGravity(Gravity.CENTER);
			pViewHolder.itemAdditionalIcon.setVisibility(View.GONE);
			fillAdditionalQueryInfo(query, pViewHolder, itemData);
		} else if (mPresenceLoader != null) {
			pViewHolder.itemName1.setGravity(Gravity.CENTER);
			pViewHolder.itemName2.setGravity(Gravity.CENTER);
			pViewHolder.itemAdditionalNote.setVisibility(View.GONE);
			pViewHolder.itemAdditionalIcon.setVisibility(View.GONE);

			// A recycled holder may still have a lookup running for its previous person; disposing
			// it stops that result from landing on this row.
			if (pViewHolder.presenceIconDisposable != null) {
				pViewHolder.presenceIconDisposable.dispose();
			}
			// Runs on the computation scheduler and delivers on the main thread, taking the first
			// SipBuddy whose contact id equals the item's unique identifier. Each missing step
			// returns a pair of nulls because an RxJava 2 Single can't emit null, and errors go to
			// Utils.crashInDebug with TAG.
			pViewHolder.presenceIconDisposable = Single.fromCallable(() -> {
				Buddy buddy = ListUtils.firstOrNull(
						ListUtils.filter(Controllers.get().buddy.getAllBuddies(), it -> it instanceof SipBuddy),
						it -> TextUtils.equals(((SipBuddy) it).getContactId(), itemData.getUniqueIdentifier())
				);

				if (buddy == null) return new Pair<>(null, null);

				BuddyPresence presence = buddy.getPresence();
				if (presence == null) return new Pair<>(null, null);

				EPresenceStatus status = presence.getStatus();
				if (status == null) return new Pair<>(null, null);

				Context context = mContext.get();
				if (context == null) return new Pair<>(null, null);

				Drawable icon = status.getIcon(context);
				String note = presence.getPresenceNote(context);
				return new Pair<>(icon, note);
			}).subscribeOn(Schedulers.computation())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(pair -> {
						Drawable icon = (Drawable) pair.component1();
						String note = (String) pair.component2();

						if (icon == null) {
							pViewHolder.itemAdditionalIcon.setVisibility(View.GONE);
						} else {
							pViewHolder.itemAdditionalIcon.setVisibility(View.VISIBLE);

							// Fades from transparent to the new icon over 200 ms.
							TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{
									new ColorDrawable(pViewHolder.itemAdditionalIcon.getContext().getResources().getColor(android.R.color.transparent)),
									icon
							});
							// Must come before setImageDrawable so getDrawable still returns the
							// old icon, which then stays visible behind the fade.
							pViewHolder.itemAdditionalIcon.setBackground(pViewHolder.itemAdditionalIcon.getDrawable());
							pViewHolder.itemAdditionalIcon.setImageDrawable(transitionDrawable);
							transitionDrawable.startTransition(200);
						}

						// A non-empty note is shown and the names drop to bottom gravity to make
						// room; an empty one leaves the note hidden from the reset above.
						if (!TextUtils.isEmpty(note)) {
							pViewHolder.itemAdditionalNote.setText(note);
							pViewHolder.itemName1.setGravity(Gravity.BOTTOM);
							pViewHolder.itemName2.setGravity(Gravity.BOTTOM);
							pViewHolder.itemAdditionalNote.setVisibility(View.VISIBLE);
						}
					}, e -> Utils.crashInDebug(TAG, e));
		}
	}
	
	/*************************************************************************/
	/* Utils                                                                 */
	/*************************************************************************/
	private void fillAdditionalQueryInfo(@NonNull String pQuery, ContactViewHolder pViewHolder, IPersonListItem pItem) {
		// An item with empty query data counts as a match at 0, so the branch below decides by its
		// data type.
		int match;
		if (pItem.getQueryData().isEmpty()) {
			match = 0;
		} else {
			// Case-insensitive search, -1 when absent, e.g. data "555-1234" and query "12" give 4.
			match = pItem.getQueryData().toLowerCase().indexOf(pQuery.toLowerCase());//let's check if it was found here
		}

		if (match >= 0) {
			//we've got a match, let's see for which property
			String queryDataType = pItem.getQueryDataType();
			// A non-empty type means the match lies in the extra info, so that line is
			// highlighted; otherwise the query is matched against the names.
			if (!queryDataType.isEmpty()) {
				//we matched with the query info => highlight it
				colorAdditionalInfo(pQuery, pViewHolder, pItem, match, queryDataType);
			} else {
				//match on contact main sections => highlight  it
				colorContactNameForQuery(pQuery, pViewHolder.itemName1, pViewHolder.itemName2);
			}
		} else {
			//no match - hide information
			pViewHolder.itemAdditionalNote.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the note as "type: data" with the query highlighted; the match offset is shifted by
	 * the prefix length, e.g. type "Phone" gives prefix "Phone: " of 7 chars, so match 4 and query
	 * "12" colour 11 to 13.
	 */
	private void colorAdditionalInfo(String pQuery, ContactViewHolder pViewHolder,
									 IPersonListItem pItem, int pMatch, String pQueryDataType) {
		String text = pQueryDataType + ": ";
		// The buffer is shared with colorContactNameForQuery, so it is cleared before each use.
		mSpannableStringBuilderBuffer.clear();
		mSpannableStringBuilderBuffer.append(text);
		mSpannableStringBuilderBuffer.append(pItem.getQueryData());
		pMatch += text.length();
		mSpannableStringBuilderBuffer.setSpan(mForegroundColorSpan, pMatch, pMatch+pQuery.length(), 0);
		pViewHolder.itemAdditionalNote.setText(mSpannableStringBuilderBuffer);
		pViewHolder.itemAdditionalNote.setVisibility(View.VISIBLE);
	}

	/**
	 * Splits the query at its first space into a first-name and a last-name part, e.g. "jo sm"
	 * into "jo" and "sm"; with no space, or a leading one, both parts are the whole query.
	 */
	private void colorContactNameForQuery(final String pQuery, final TextView pViewHolderName1, final TextView pViewHolderName2) {
		String query = pQuery;
		
		int firstLastNameDelimiterPosition = pQuery.indexOf(" ");//"first last"

		String information1 = firstLastNameDelimiterPosition > 0 ? pQuery.substring(0, firstLastNameDelimiterPosition) : pQuery;//first name
		String information2 = firstLastNameDelimiterPosition > 0 ? pQuery.substring(information1.length() + 1) : pQuery;//last name

		//
		// populate "name1"
		//

		if (!information1.isEmpty()) {
			String text = pViewHolderName1.getText().toString();
			int match = text.toLowerCase().indexOf(information1.toLowerCase());//let's check if query is part of name1

			// Only a prefix match colours itemName1, and then only the second part is tried on
			// itemName2, so "jo sm" on "John"/"Smith" colours "Jo" and "Sm"; without a prefix
			// match the whole query is tried on itemName2.
			if (match == 0) {
				//first string matches, populate it with color for display
				mSpannableStringBuilderBuffer.clear();
				mSpannableStringBuilderBuffer.append(text);
				mSpannableStringBuilderBuffer.setSpan(mForegroundColorSpan, match, match + information1.length(), 0);
				pViewHolderName1.setText(mSpannableStringBuilderBuffer);
				query = information2;
			}
		} else {
			query = information2;
		}

		//
		// populate "name2"
		//

		if (!query.isEmpty()) {
			String text = pViewHolderName2.getText().toString();
			int match = text.toLowerCase().indexOf(query.toLowerCase());//let's check if query is part of name2

			// A match must start the name or follow a space, e.g. "dy" in "Van Dyke" is found at 4
			// after the space at 3, while "an" at 1 in "Van" is skipped.
			if (match == 0 || (match > 0 && text.charAt(match-1) == ' ')) {//positioned at the beginning or after a space
				//string matches, populate it with color for display
				mSpannableStringBuilderBuffer.clear();
				mSpannableStringBuilderBuffer.append(text);
				mSpannableStringBuilderBuffer.setSpan(mForegroundColorSpan, match, match + query.length(), 0);
				pViewHolderName2.setText(mSpannableStringBuilderBuffer);
			}
		}
	}
}
