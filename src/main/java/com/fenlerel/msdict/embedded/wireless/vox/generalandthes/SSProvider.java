package com.fenlerel.msdict.embedded.wireless.vox.generalandthes;

import com.fenlerel.msdict.viewer.SearchSugguestionsProvider;

/**
 * Search suggestions.
 */
public class SSProvider extends SearchSugguestionsProvider
{
}
