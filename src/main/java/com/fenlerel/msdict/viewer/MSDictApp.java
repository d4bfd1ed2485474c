/*
 * Application singleton that owns the dictionary engine and relays its events. onCreate stores the
 * instance in a static field, builds the engine with this object as its callback and chooses a
 * cache folder, so the static getters work only after that. Each engine event is forwarded to the
 * single Callback installed through setCurrentCallback, which hands back the previous one so
 * callers can restore it. Errors go to that callback or, without one, to a toast. History is kept
 * in its own preferences file, and network start and finish also toggle the progress indicator of
 * the registered activity.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.widget.Toast;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.debug.DebugUtils;
import com.fenlerel.msdict.viewer.engine.MSDEngineCallback;
import com.fenlerel.msdict.viewer.engine.MSDictEngine;
import com.fenlerel.msdict.viewer.history.AndroidHistory;
import com.fenlerel.tdict.base.TDictException;

import java.io.File;
import java.io.InputStream;

/**
 * Dictionary application.
 * Holds data for the active document and provides a central point from where handlers can be added to
 * receive notifications from the engine.
 *
 */
public class MSDictApp extends Application implements MSDEngineCallback
{
	public static final byte VIEWER_VERSION = 7;
	public static final String PREFKEY_LAST_OPEN_DICT = "LastOpenDict";
	public static final String PREFKEY_TEXT_SIZE = "TextSize";
	public static final String PREFKEY_SHOW_LICENSE_AGREEMENT = "show_license_agreement";

	/**
	 * Extends the engine callback with error and resubmit notifications; whichever implementation
	 * is installed receives every event this class forwards.
	 */
	static interface Callback extends MSDEngineCallback
	{
	    /**
	     * Error notification.
	     * @param e error that occured
	     */
	    public void handleError(Throwable e);

	    /**
	     * Resubmission notification.
	     */
	    public void canResubmitOperation();
	}

	// the singleton instance of this class 
	private static MSDictApp _instance = null;

	/**
	 * Created in onCreate and set back to null in onTerminate, so getEngine returns null outside
	 * that span.
	 */
	private static MSDictEngine _engine = null;
	/**
	 * One slot only: installing a new callback silently replaces the old one, and a null value
	 * makes the forwarding methods drop events.
	 */
	private static Callback _currentCallback = null;

    /**
     * Activity whose indeterminate progress indicator follows network activity and the engine's
     * caching state.
     */
    static Activity _dictionaryActivity = null;

	// the string that was last searched for
	static String _searchText = null;

	public static MSDictApp getApp()
	{
		return _instance;
	}

	public static MSDictEngine getEngine()
	{
		return _engine;
	}

	public static String getMediaDir()
	{
		// Returns the fixed path only when it exists and is a directory; the null result makes
		// setCacheFolder fall back to storage selection.
		File f = new File("/mnt/media");

		return f.exists() && f.isDirectory() ? "/mnt/media" : null;
	}

	public static String getSearchText()
	{
		return _searchText;
	}

	/**
	 * Maps error ids 1 to 8 to message resources; any other id fails the debug assertion and
	 * yields 0.
	 */
	public static int getTDictExceptionResourceId(int errId)
	{
		int resId = 0;

		switch (errId)
		{
		case 1:
			resId = R.string.msg_audioplayer_notinitialized;
			break;

		case 2:
			resId = R.string.msg_module_notloaded;
			break;

		case 3:
			resId = R.string.msg_cannotplaysound;
			break;

		case 4:
			resId = R.string.msg_connection_error;
			break;

		case 5:
			resId = R.string.msg_invalidresponse;
			break;

		case 6:
			resId = R.string.msg_invalidversion;
			break;

		case 7:
			resId = R.string.msg_getlistfailure;
			break;

		case 8:
			resId = R.string.msg_servererror;
			break;

		default:
			DebugUtils.Assert(false);
			break;
		}

		return resId;
	}

	public static String getTDictExceptionText(TDictException e)
	{
		int resId = getTDictExceptionResourceId(e.getErrId());
		return getApp().getApplicationContext().getString(resId);
	}

	/**
	 * Delivery goes to the installed callback when there is one, so a screen or service can show
	 * errors itself; otherwise a long toast is shown.
	 */
	public static void handleError(Throwable e)
	{
	    if (_currentCallback != null)
	        _currentCallback.handleError(e);
	    else
	    {
	        // no callback, show the error in a toast
	        showToastMsg(e);
	    }
	}

	public static AndroidHistory readHistory()
	{
		// readHistory and writeHistory must use the same file name ("#history" appended to the
		// class name) and the same empty key prefix to see each other's data.
		SharedPreferences prefs = getApp().getSharedPreferences(MSDictApp.class.getName() + "#history", Context.MODE_PRIVATE);
		AndroidHistory history = AndroidHistory.readFromPrefs(prefs, "");
		
		// A null result from the stored preferences means no saved history, so an empty history is
		// returned instead of null.
		if (history == null) {
			history = new AndroidHistory();
		}

		return history;
	}

	public static void setCacheFolder()
	{
		String path = getMediaDir();

		// A media partition wins; otherwise the integer selector is 0 when external storage is
		// mounted and 1 when it is not.
		if (path != null) {
		    // set the cache to the partition where the dictionaries are located
			getEngine().setCacheFolder(path + "/.Mobile Systems");
		} else {
            // set the cache to the sdcard, if present of internal storage if not
		    boolean external = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		    
			getEngine().setCacheFolder(external ? 0 : 1);
		}
	}

	public static void setCurrentActivity(DictionaryActivity activity) {
	    _dictionaryActivity = activity;

	    // Syncs the indicator with the current caching state, since a newly registered activity
	    // missed earlier start or finish events.
	    if (_dictionaryActivity != null)
	        _dictionaryActivity.setProgressBarIndeterminateVisibility(getEngine().isCaching());
	}

	public static Callback setCurrentCallback(Callback callback)
	{
		// The previous callback is returned so the caller can keep it and later restore or notify
		// it; passing null uninstalls.
		Callback old = _currentCallback;
		_currentCallback = callback;

		return old;
	}
	
	private static void showToastMsg(Throwable e) {
	    String errMsg = e.getMessage();

        // Engine errors get their localized text; other exceptions use their message, or toString
        // when the message is null.
        if (e instanceof TDictException)
	            errMsg = getTDictExceptionText((TDictException)e);

	    Toast.makeText(getApp().getApplicationContext(), errMsg != null ? errMsg : e.toString(), Toast.LENGTH_LONG).show();
	}

	public static void writeHistory(AndroidHistory history)
	{
		SharedPreferences prefs = getApp().getSharedPreferences(MSDictApp.class.getName() + "#history", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		history.writeToPrefs(editor, "");
		// commit writes synchronously before returning.
		editor.commit();
	}

	/* (non-Javadoc)
	 * @see com.fenlerel.msdict.viewer.engine.MSDEngineCallback#dictionaryChanged()
	 */
	public void dictionaryChanged()
	{
		if (_currentCallback != null)
			_currentCallback.dictionaryChanged();
	}

	/* (non-Javadoc)
	 * @see com.fenlerel.msdict.viewer.engine.MSDEngineCallback#documentNotFound(java.lang.String)
	 */
	public void documentNotFound(String docId)
	{
		if (_currentCallback != null)
			_currentCallback.documentNotFound(docId);
	}

    public int getMSDictVersion() {
        PackageInfo pInfo;
        // Any failure, including an unknown package, reports version 0.
        try {
          pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
          
          return pInfo.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /*
	 * (non-Javadoc)
	 * @see com.fenlerel.asnView.MSVDocCallback#imageLoaded(java.lang.String, java.io.InputStream)
	 */
	public void imageLoaded(String href, InputStream imageData)
	{
		if (_currentCallback != null)
			_currentCallback.imageLoaded(href, imageData);
	}

	/*
	 * (non-Javadoc)
	 * @see com.fenlerel.asnView.MSVDocCallback#listUpdated()
	 */
	public void listUpdated()
	{
		if (_currentCallback != null)
			_currentCallback.listUpdated();
	}

	/*
	 * (non-Javadoc)
	 * @see com.fenlerel.asnView.MSVDocCallback#loadDocument(java.lang.String, com.fenlerel.asnView.MSVDocumentNode, java.lang.String)
	 */
	public void loadDocument(String docId, MSVDocumentNode article, String landingPage)
	{
		if (_currentCallback != null)
			_currentCallback.loadDocument(docId, article, landingPage);
	}

	/* (non-Javadoc)
	 * @see com.fenlerel.msdict.viewer.engine.MSDEngineCallback#networkOperationFinnished()
	 */
	public void networkOperationFinnished() {
        // Both network events update the indicator before forwarding, so it changes even when no
        // callback is installed.
        if (_dictionaryActivity != null)
            _dictionaryActivity.setProgressBarIndeterminateVisibility(false);

		if (_currentCallback != null)
			_currentCallback.networkOperationFinnished();
	}

	/* (non-Javadoc)
	 * @see com.fenlerel.msdict.viewer.engine.MSDEngineCallback#networkOperationStarted()
	 */
	public void networkOperationStarted() {
        if (_dictionaryActivity != null)
            _dictionaryActivity.setProgressBarIndeterminateVisibility(true);

        if (_currentCallback != null)
			_currentCallback.networkOperationStarted();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Application#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// The instance is set first and the engine is assigned before setCacheFolder, which
		// reaches it through getEngine.
		_instance = this;

		DebugUtils.Init(false);

		_engine = new MSDictEngine(this, this);

		setCacheFolder();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Application#onLowMemory()
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Application#onTerminate()
	 */
	@Override
	public void onTerminate() {
		// Clears the instance, closes any open dictionary, then drops the engine so later
		// getEngine calls return null.
		_instance = null;

		_engine.closeDictionary();
		_engine = null;

		super.onTerminate();
	}

	/* (non-Javadoc)
	 * @see com.fenlerel.msdict.viewer.engine.MSDEngineCallback#operationCompleted()
	 */
	public void operationCompleted()
	{
		if (_currentCallback != null)
			_currentCallback.operationCompleted();
	}

	/* (non-Javadoc)
	 * @see com.fenlerel.msdict.viewer.engine.MSDEngineCallback#scrollList(int)
	 */
	public void scrollList(int where) {
		if (_currentCallback != null)
			_currentCallback.scrollList(where);
	}

	/*
	 * (non-Javadoc)
	 * @see com.fenlerel.msdict.viewer.engine.MSDEngineCallback#setSearchText(java.lang.String)
	 */
	public void setSearchText(String text) {
		// don't update global search text if the engine supports TOC
		if (!getEngine().supportsTOC()) {
			// remember the searched for word so it can be restored if necessary
			_searchText = text;
			
			// When the engine supports a table of contents, the text is neither remembered nor
			// forwarded to the callback.
			if (_currentCallback != null)
				_currentCallback.setSearchText(text);
		}
	}
}
