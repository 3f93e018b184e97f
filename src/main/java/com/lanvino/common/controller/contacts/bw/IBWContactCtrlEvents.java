package com.lanvino.common.controller.contacts.bw;

import com.lanvino.common.uireusable.dataprovider.IFilterableSimpleDataProvider;

/** The BroadWorks enterprise directory, listed and searched. */
public interface IBWContactCtrlEvents {

	IFilterableSimpleDataProvider<BWContactDataObject> getDataProvider();
}
