package com.lanvino.common.uireusable.dataprovider;

/**
 * Something that hands out a filterable data provider of its items.
 */
public interface IDataProvider<T> {

	IFilterableDataProvider<T> getDataProvider();
}
