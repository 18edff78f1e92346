package com.ericsson.MediaFirstUC.voice;

import java.io.IOException;
import java.util.List;

/**
 * The concept uploading API consists of a single command for uploading concepts and another for deleting them. The
 * single upload command is used for both complete refresh of the entire concept data cache and for incremental updates.
 * In a nutshell any list passed to beginConceptUpload() will be added to the online concept cache while any name
 * passed to beginConceptRemove() can result in deletion from the online concept cache of named concepts.
 */

public interface IConcept {
	/**
	 * Upload one or more concept items to the online cache.
	 *
	 * @param type
	 *            The concept list type to be updated.
	 *
	 * @param list
	 *            A list of NuanceConceptItem objects.
	 *
	 * @throws IllegalArgumentException
	 *             If any of the input parameters are null or malformed.
	 *
	 * @throws IOException
	 *             If there is an error transmitting data from the instance to the service.
	 *
	 * @throws UnsupportedOperationException
	 *             If the operation is attempted on an instance that has not been initialized for recognition.
	 */
	void beginConceptUpload(String type, List<NuanceConceptItem> list) throws IllegalArgumentException, IOException,
			UnsupportedOperationException;

	/**
	 * Upload a single concept item to the online cache.
	 *
	 * @param type
	 *            The concept list type to be updated.
	 *
	 * @param item
	 *            A NuanceConceptItem object.
	 *
	 * @throws IllegalArgumentException
	 *             If any of the input parameters are null or malformed.
	 *
	 * @throws IOException
	 *             If there is an error transmitting data from the instance to the service.
	 *
	 * @throws UnsupportedOperationException
	 *             If the operation is attempted on an instance that has not been initialized for recognition.
	 */
	void beginConceptAdd(String type, NuanceConceptItem item) throws IllegalArgumentException, IOException,
			UnsupportedOperationException;

	/**
	 * Upload a "name" corresponding to an item to be removed from the online cache.
	 *
	 * @param type
	 *            The concept list type to be updated.
	 *
	 * @param name
	 *            A value used to lookup a cache entry and remove it.
	 *
	 * @throws IllegalArgumentException
	 *             If any of the input parameters are null or malformed.
	 *
	 * @throws IOException
	 *             If there is an error transmitting data from the instance to the service.
	 *
	 * @throws UnsupportedOperationException
	 *             If the operation is attempted on an instance that has not been initialized for recognition.
	 */
	void beginConceptRemove(String type, String name) throws IllegalArgumentException, IOException,
			UnsupportedOperationException;

	/**
	 * Delete all user concept data associated with this client id and application.
	 *
	 * @throws IllegalArgumentException
	 *             If any of the input parameters are null or malformed.
	 *
	 * @throws IOException
	 *             If there is an error transmitting data from the instance to the service.
	 *
	 * @throws UnsupportedOperationException
	 *             If the operation is attempted on an instance that has not been initialized for recognition.
	 */
	void beginDeleteUserConceptData() throws IllegalArgumentException, IOException, UnsupportedOperationException;
}
