/*
 * Serves a buddy list to a list UI and doubles as its own Android Filter for name search. The list
 * starts as the controller's current buddies. Filtering builds a matching sublist, and
 * publishResults swaps it in and notifies the controller. The update methods resync with the
 * controller, re-running the last query when one is active.
 */
package com.lanvino.common.controller.contacts.buddy;

import android.text.TextUtils;
import android.widget.Filter;

import com.lanvino.common.uireusable.dataprovider.IFilterableSimpleDataProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Data provider for classes that implement IFilterableSimpleDataProvider 
 */
public class BuddyDataProviderSimple extends Filter implements IFilterableSimpleDataProvider<Buddy> {
	
	private BuddyController mBuddyController;
	private List<Buddy> mBuddyList;
	/**
	 * Written by performFiltering, so it holds the last constraint even when that constraint was
	 * empty.
	 */
	private CharSequence mLastQuery = "";
	

	public BuddyDataProviderSimple(BuddyController buddyController) {
		mBuddyController = buddyController;
		
		mBuddyList = getListForProvider();
	}

	@Override
	public int getItemsCount() {
		return mBuddyList != null ? mBuddyList.size() : 0;
	}

	@Override
	public Buddy getItemAt(int index) {
		return mBuddyList.get(index);
	}
	
	@Override
	public void clean() {	}
	
	@Override
	public Filter getFilter() {
		return this;
	}

	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		mLastQuery = constraint;
		if ( TextUtils.isEmpty( constraint )) {
			// Returning null is safe because publishResults ignores the results whenever the
			// constraint is empty and reloads the full list instead.
			return null;
		}

		List<Buddy> matchingBuddies = new ArrayList<>();		
		String query = constraint.toString().toLowerCase();	
		for (Buddy buddy : getListForProvider()) {
			
			// Split buddy name into parts (prepare it for checking)
			String[] firstNameParts = buddy.getFirstName().toLowerCase().split("\\s+");
			String[] lastNameParts = buddy.getLastName().toLowerCase().split("\\s+");
			List<String> nameParts = new ArrayList<>( Arrays.asList(firstNameParts) );
			nameParts.addAll( Arrays.asList( lastNameParts ));

			// Match ANY of buddy parts to constraint
			for (String part : nameParts) {				
				// Matches each name word by prefix, ignoring case, so the query "jo" matches the
				// first name "Mary Jo". A query containing a space never matches, since no part
				// contains whitespace.
				if ( part.startsWith(query) ) {
					matchingBuddies.add(buddy);
					break;
				}
				
			}	
		}
	    FilterResults filterResults = new FilterResults();
	    filterResults.values = matchingBuddies;
	    filterResults.count = matchingBuddies.size();
		return filterResults;
	}

	@Override
	protected void publishResults(CharSequence constraint,FilterResults results) {
		mBuddyList = TextUtils.isEmpty(constraint) ? getListForProvider() : (List<Buddy>) results.values;
		mBuddyController.fireOnBuddyListResult();
	}
	
	/**
	 * Allows to make mBuddyList actual/synchronized with the list from BuddyController
	 */
	void updateList() {
		mBuddyList = getListForProvider();
	}
	
	/**
	 * Allows to make mBuddyList actual/synchronized with the list from BuddyController
	 * but using last filtering
	 */
	void updateListWithLastFiltering() {
		if( TextUtils.isEmpty( mLastQuery ) ) {
			mBuddyList = getListForProvider();
		} else {
			// Filtering runs asynchronously, so the list and the controller notification change
			// later, in publishResults.
			getFilter().filter( mLastQuery );
		}
		
	}
	
	private List<Buddy> getListForProvider() {
		return mBuddyController.getListOfBuddies();
	}
}
