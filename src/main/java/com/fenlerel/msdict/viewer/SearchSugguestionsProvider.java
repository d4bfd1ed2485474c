/*
 * Answers system search-suggestion queries by running a keyword search against each installed
 * dictionary in turn and gathering the matches into a cursor. query checks the URI and hands
 * suggestion requests to getSuggestions. getSuggestions posts a Sugguestions runnable to the main
 * looper and blocks until that object sets _done. run makes the object the app's current callback
 * and executes the query on the first dictionary. The engine then delivers matches through
 * loadDocument or scrollList, and operationCompleted moves on to the next dictionary until none
 * remain.
 */
package com.fenlerel.msdict.viewer;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.msdict.dictionary.v2.url.QueryBuilder;
import com.fenlerel.msdict.viewer.engine.MSDictEngine;
import com.fenlerel.tdict.base.MSTalkingDictionaryManager;

import java.io.InputStream;

public class SearchSugguestionsProvider extends ContentProvider
{
	/**
	 * One instance serves one query. The main thread fills the cursor, and the binder thread reads
	 * it once _done is set under the object's monitor.
	 */
	static class Sugguestions implements Runnable, MSDictApp.Callback
	{
		/**
		 * Rows follow COLUMNS order and are appended only by addSugguestion.
		 */
		MatrixCursor _cursor = new MatrixCursor(COLUMNS);
		String _query;
		String _searchText;
		/**
		 * Index of the dictionary now being searched, used to build each suggestion's intent data.
		 */
		int _idxDictionary = 0;
		/**
		 * Callback that was current before run replaced it. It is told it can resubmit once the
		 * search ends, then cleared.
		 */
		MSDictApp.Callback _oldCallback = null;
		// set once the search is over, so the waiting query returns only then
		boolean _done = false;
		
		public Sugguestions(String query)
		{
			// Lowercased once so scrollList can compare it against lowercased phrase text, making
			// the prefix test case-insensitive.
			_searchText = query.toLowerCase();
			
			QueryBuilder qb = new QueryBuilder();
			// keyword search operation
			qb.setOperation((byte) 3);
			qb.setText(query);
			
			_query = qb.toString();
			
		}
		
		@Override
		public void scrollList(int position)
		{
			MSDictEngine engine = MSDictApp.getEngine();
			
			// The limit grows with the rows already held. With 3 rows, up to 8 more are added in
			// this call.
			int toAdd = 5 + _cursor.getCount();
			int i = 0;
			
			// Stops at the end of the list, at the limit, at a null phrase or at the first phrase
			// lacking the prefix, so only the matching run that starts at position is taken.
			for (int pos = position; pos < engine.phraseCount(); pos++)
			{
				if (i >= toAdd)
					break;
				
				DictDescriptor[] dictionaries = engine.getDictionaries();
				String s = engine.getPhraseText(pos);

				if (s == null)
					break;
					
				s = s.toLowerCase();
				
				
				if (!s.startsWith(_searchText))
					break;
				
				// Phrase 42 gives intent data of the dictionary id followed by "?idx=42".
				String d = dictionaries[_idxDictionary].getId() + "?idx=" + Integer.toString(pos);

				// A duplicate is skipped without counting toward the limit.
				if (!addSugguestion(s, d))
					continue;
				
				i++;
			}
		}

		@Override
		public void setSearchText(String s)
		{
		}

		@Override
		public void operationCompleted()
		{
			Log.d("MSDict", "Sugguestions.operationCompleted()");
			MSDictEngine engine = MSDictApp.getEngine();
			DictDescriptor dictionaries [] = engine.getDictionaries();

			// Moves to the next dictionary, whose results are tagged with this new index in
			// loadDocument and scrollList. Its operationCompleted goes on from there.
			_idxDictionary++;
			if (_idxDictionary < dictionaries.length)
			{
			    engine.exec(dictionaries[_idxDictionary].getId() + "?" + _query);
			    return;
			}
			
			// The callback is cleared before the waiting thread is woken.
			MSDictApp.setCurrentCallback(null);
			synchronized (this)
			{
				_done = true;
				notify();
			}
					
			if (_oldCallback != null)
			{
				_oldCallback.canResubmitOperation();
				_oldCallback = null;
			}

		}

		@Override
		public void canResubmitOperation()
		{
			Log.d("MSDict", "Sugguestions.canResubmitOperation()");
			// Ends the search early without visiting the remaining dictionaries, so the waiter
			// gets whatever rows were collected so far.
			synchronized (this)
			{
				_done = true;
				notify();
			}
			
			if (_oldCallback != null)
			{
				_oldCallback.canResubmitOperation();
				_oldCallback = null;
			}
		}

		@Override
		public void networkOperationStarted() {}
		
		
		@Override
		public void networkOperationFinnished() {}

		@Override
		public void dictionaryChanged() {}

		@Override
		public void handleError(Throwable t) {}

		@Override
		public void loadDocument(String id, MSVDocumentNode documentRoot, String filterKeyword)
		{
			MSVDocumentNode node = documentRoot;

			// Visits every node in document order, not just direct children.
			while (node != null)
			{
				// index entry node
				if (node.Type() == 7)
				{
					// Attribute 1 is appended to the dictionary id as is, with no separator added
					// here.
					String attr = node.Attribute(1);
					String entry = extractText(node);

					DictDescriptor dictionaries[] = MSDictApp.getEngine().getDictionaries();
					
					String suggestData = dictionaries[_idxDictionary].getId() + attr;
					
					// The result is ignored, so a duplicate entry is silently dropped.
					addSugguestion(entry, suggestData);
				}

				node = node.NextInFlow();
			}
			
		}
		
			
		@Override
		public void listUpdated() {}
		
		@Override
		public void imageLoaded(String url, InputStream inputStream) {}

		public void audioStateLoaded(String url, MSTalkingDictionaryManager.EWordState result) {}

		@Override
		public void documentNotFound(String docId) {}
		
		@Override
		public void run()
		{
			// Reset so the search always starts at the first dictionary.
			_idxDictionary = 0;
			MSDictEngine engine = MSDictApp.getEngine();
			
			DictDescriptor[] dictionaries = engine.getDictionaries();
			
			if (dictionaries != null && dictionaries.length != 0)
			{
				// From here on the engine's results reach this object instead of the previous
				// callback.
				_oldCallback = MSDictApp.setCurrentCallback(this);

				String dictionaryId = dictionaries[_idxDictionary].getId();
				engine.exec(dictionaryId + "?" + _query);
				
			}
			else
			{
				// With no dictionaries there is nothing to search, so the waiter is released at
				// once with an empty cursor.
				synchronized (this)
				{
					_done = true;
					notify();
				}
			}
			
		}

		Cursor getCursor()
		{
			return _cursor;
		}
		
		/**
		 * Builds an entry's plain text from n up to the first node after the nearest ancestor,
		 * starting at n's parent, that has a next sibling. If no such ancestor exists, end is
		 * null. Runs of whitespace or line-break nodes collapse to one space before the next text
		 * or image, and trailing ones are dropped. For example, text "a", break, break, text "b"
		 * gives "a b". An image becomes "?".
		 */
		static String extractText(MSVDocumentNode n)
		{
			MSVDocumentNode end = n.Parent();
			while (end != null && end.NextSibling() == null)
				end = end.Parent();
			
			
			if (end != null)
				end = end.NextSibling();
			
			String text = "";
			boolean skipWhiteSpace = false;
			
			while (n != end)
			{
				switch (n.Type())
				{
				    // text
				    case 1:
				    {
				    	if (skipWhiteSpace)
				    		text = text + " ";
				    	
				    	text = text + n.toString();
				    	
				    	skipWhiteSpace = false;
				    }
				    break;
				    
				    // whitespace and line breaks
				    case 10:
				    case 11:
				    {
				    	skipWhiteSpace = true;
				    }
				    break;
				    
				    // image
				    case 13:
				    {
				    	if (skipWhiteSpace)
				    		text = text + " ";
				    	
				    	text = text + "?";
				    	
				    	skipWhiteSpace = false;
				    }
					break;
				}
				
				n = n.NextInFlow();
			}
			
			return text;
		}
		
		boolean addSugguestion(String text, int idx)
		{
			return false;
		}
		
		/**
		 * Scans every existing row for the same text with the same engine name. It returns false
		 * on a match, or true after appending a row whose _ID is the prior row count: 0, 1, 2 and
		 * so on.
		 */
		boolean addSugguestion(String suggestText, String suggestData)
		{
			// An empty cursor makes moveToFirst return false, which skips the scan.
			if (_cursor.moveToFirst())
			{
				int textIdx1 = _cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
				int textIdx2 = _cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2);
				
				do
				{
					// skip dups
					if (_cursor.getString(textIdx1).equals(suggestText) && _cursor.getString(textIdx2).equals(MSDictApp.getEngine().getName()))
						return false;
				} while (_cursor.moveToNext());
			}
			
			Object columnsValues[] = {
					Long.toString(_cursor.getCount()),
					suggestText,
					MSDictApp.getEngine().getName(),
					suggestData,
			};
			
			_cursor.addRow(columnsValues);
			
			return true;
		}
	}
	
	/**
	 * The order here must match the value array built in addSugguestion.
	 */
	private static final String
		COLUMNS[] = new String[]{
				BaseColumns._ID, 
				SearchManager.SUGGEST_COLUMN_TEXT_1, 
				SearchManager.SUGGEST_COLUMN_TEXT_2,
				SearchManager.SUGGEST_COLUMN_INTENT_DATA};
	
	final private static int SEARCH_SUGGEST = 0;
	final private static int SHORTCUT_REFRESH = 1;
	
	private UriMatcher _URIMatcher;
	
	/**
	 * Each path is registered with and without a trailing segment. For example, the suggest query
	 * path followed by "/foo" maps to SEARCH_SUGGEST.
	 */
	private static UriMatcher buildUriMatcher(String authority)
	{
		Log.d("MSDict", "buildUriMatcher(" + authority + ")");
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		
		matcher.addURI(
				authority, 
				SearchManager.SUGGEST_URI_PATH_QUERY, 
				SEARCH_SUGGEST);
				
        matcher.addURI(
        		authority, 
        		SearchManager.SUGGEST_URI_PATH_QUERY + "/*",
        		SEARCH_SUGGEST);
 
        matcher.addURI(
        		authority, 
        		SearchManager.SUGGEST_URI_PATH_SHORTCUT,
        		SHORTCUT_REFRESH);
        
        matcher.addURI(
        		authority, 
        		SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*",
        		SHORTCUT_REFRESH);
 
        return matcher;
    }
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri)
	{
		 switch (_URIMatcher.match(uri)) {
         case SEARCH_SUGGEST:
                 return SearchManager.SUGGEST_MIME_TYPE;
         case SHORTCUT_REFRESH:
                 return SearchManager.SHORTCUT_MIME_TYPE;
         default:
                 return null;
		 }
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		
		// Only the URI selects results, so any selection, argument or sort order is rejected.
		if (!TextUtils.isEmpty(selection))
			throw new IllegalArgumentException("selection not allowed for " + uri);
		
		if (selectionArgs != null && selectionArgs.length != 0)
			throw new IllegalArgumentException("selectionArgs not allowed for " + uri);
		
		if (!TextUtils.isEmpty(sortOrder))
			throw new IllegalArgumentException("sortOrder not allowed for " + uri);
		
		switch (_URIMatcher.match(uri))
		{
		case SEARCH_SUGGEST:
			{
				String query = null;
				
				// The typed text is the last segment. A bare suggest path leaves query null, and
				// getSuggestions then returns null.
				if (uri.getPathSegments().size() > 1)
				{
					query = uri.getLastPathSegment();
				}
				
				return getSuggestions(query, projection);
			}
		case SHORTCUT_REFRESH:
		    {
		    	String shortcutId = null;
				
				if (uri.getPathSegments().size() > 1)
				{
					shortcutId = uri.getLastPathSegment();
				}
				
		    	return refreshShortcut(shortcutId, projection);
		    }

		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void attachInfo(Context context, ProviderInfo info)
	{
		// The authority comes from a string resource, and the matcher is built before
		// super.attachInfo runs.
		_URIMatcher = buildUriMatcher(context.getString(R.string.sugguest_autority));
		super.attachInfo(context, info);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Private methods
	
	private Cursor getSuggestions(String query, String[] projection)
	{
		Log.d("MSDict", "getSuggestions");
		
		// A null return tells the caller there are no suggestions.
		if (query == null)
		{
			Log.w("MSDict", "DONE [query==null]");
			return null;
		}
		
		if (MSDictApp.getApp() == null)
		{
			Log.w("MSDict", "DONE [MSDictApp.getApp()==null]");
			return null;
		}
		
		
		if (MSDictApp.getEngine().getCacheFolder() == null)
		{
			Log.w("MSDict", "DONE [MSDictApp.getEngine().getCacheFolder()==null]");
			return null;
		}
		
		
		Sugguestions s = new Sugguestions(query);

		// the search runs on the main thread; wait here until it signals completion
		synchronized (s)
		{
			try
			{
				new Handler(MSDictApp.getApp().getMainLooper()).post(s);

				
				Log.d("MSDict", "waiting...");
				
				// Blocks the binder thread until run(), operationCompleted() or
				// canResubmitOperation() ends the search.
				while (!s._done)
					s.wait();

				Log.d("MSDict", "query='" + query + "' DONE");
				// All rows were written on the main thread before _done was set under this same
				// lock.
				return s.getCursor();
			} catch (InterruptedException e)
			{
				// Falls through to return null, while the search itself keeps running on the main
				// thread.
				Log.w("MSDict", "query='" + query + "' DONE [interupted]");

			}
		}
		return null;
	}

	private Cursor refreshShortcut(String shortcutId, String[] projection)
	{
		// Shortcut refresh always answers null.
		return null;
	}
	
	
}
