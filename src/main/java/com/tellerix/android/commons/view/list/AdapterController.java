/*
 * Callbacks a buffer uses to report size limits and completed fetches.
 */
package com.tellerix.android.commons.view.list;

interface AdapterController {

	public void setSizeLimit(int newSize, boolean realSizeUpdate);

	public void handleDataFetchCompleted();

}
