/*
 * Adds to the document callbacks the engine's notices about dictionary changes, missing documents,
 * network activity, finished operations, list scrolling and the search text.
 */
package com.fenlerel.msdict.viewer.engine;

import com.fenlerel.asnView.MSVDocCallback;

/**
 * Notifications from the dictionary engine.
 */
public interface MSDEngineCallback extends MSVDocCallback
{
	public void dictionaryChanged();

	public void documentNotFound(String docId);

	public void networkOperationStarted();

	public void networkOperationFinnished();

	public void operationCompleted();

	public void scrollList(int where);

	public void setSearchText(String text);
}
