package com.lanvino.common.uireusable.dataprovider;

/**
 * Read access to a list of items shown by a recycler adapter.
 */
public interface ISimpleDataProvider<T> {

	int getItemsCount();

	T getItemAt(int position);

	/** Releases the data held. */
	void clean();
}
