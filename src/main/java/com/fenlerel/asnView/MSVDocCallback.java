package com.fenlerel.asnView;

import java.io.InputStream;

/**
 * Receives the documents, images and list changes of a document source.
 */
public interface MSVDocCallback
{
	public void imageLoaded(String href, InputStream imageData);

	public void listUpdated();

	public void loadDocument(String docId, MSVDocumentNode article, String landingPage);
}
