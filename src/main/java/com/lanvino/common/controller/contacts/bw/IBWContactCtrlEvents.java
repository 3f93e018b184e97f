package com.lanvino.common.controller.contacts.bw;

import com.lanvino.common.uireusable.dataprovider.IFilterableSimpleDataProvider;

/** The BroadWorks enterprise directory, listed and searched. */
public interface IBWContactCtrlEvents {

	IFilterableSimpleDataProvider<BWContactDataObject> getDataProvider();

	/** Loads the directory again from the XSI server, off the caller's thread. */
	void reloadDirectory();
}
