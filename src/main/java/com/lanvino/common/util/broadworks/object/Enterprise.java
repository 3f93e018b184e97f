/*
 * Holds a single EnterpriseDirectory, created with the object, to which the loader appends users
 * in response order. Readers walk the users with iterateDirectoryDetails, the only read access the
 * directory offers.
 */
package com.lanvino.common.util.broadworks.object;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * XSI enterprise directory response.
 */
public class Enterprise {

	private final EnterpriseDirectory mEnterpriseDirectory = new EnterpriseDirectory();

	public EnterpriseDirectory getEnterpriseDirectory() { return mEnterpriseDirectory; }

	/** The directoryDetails list of the response. */
	public static class EnterpriseDirectory {

		private final List<DirectoryDetails> mDirectoryDetails = new ArrayList<>();

		public void addDirectoryDetails(DirectoryDetails details) { mDirectoryDetails.add(details); }

		public Iterator<DirectoryDetails> iterateDirectoryDetails() { return mDirectoryDetails.iterator(); }
	}
}
