package com.lanvino.common.uireusable.dataprovider;

import android.support.annotation.NonNull;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A data provider whose items come from a query: filterData runs it (off the UI thread where the
 * provider allows) and the listener hears when loading starts and ends.
 */
public interface IFilterableDataProvider<T> extends ISimpleDataProvider<T> {

	/** Loads the full data set (an empty query). */
	void initialize();

	boolean isEmpty();

	boolean isDataLoading();

	void attachListener(@NonNull DataProviderListener listener);

	void detachListener();

	void filterData(@NonNull CharSequence query);

	/** Runs the last query again. */
	void refilter();

	@NonNull
	String getSearchQuery();

	boolean isDestroyed();

	interface DataProviderListener {
		void onDataLoading();

		void onDataLoaded(boolean isEmpty);
	}

	/** Marks a setter whose new value takes effect only on the next filterData or refilter. */
	@Documented
	@Retention(RetentionPolicy.SOURCE)
	@Target(ElementType.METHOD)
	@interface RefilteringNeeded {
	}
}
