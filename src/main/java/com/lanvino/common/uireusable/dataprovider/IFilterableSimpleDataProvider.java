package com.lanvino.common.uireusable.dataprovider;

import android.widget.Filter;

/**
 * A simple data provider filtered through an android Filter.
 */
public interface IFilterableSimpleDataProvider<T> extends ISimpleDataProvider<T> {

	Filter getFilter();
}
