/*
 * Runs the viewer end to end under Robolectric. Dictionaries are written as ID.xml into the
 * engine's cache folder, and then activities, the widget's update service, the suggestions
 * provider and the ENUMERATE_DICTS receiver are started as Android would start them. The helpers
 * install, updateWidget, suggest and enumerate play the host's side, and StartApp reuses them.
 * MSDictApp holds state that all of these share, such as the engine, the current callback, the
 * history and the search text. That is why setUp clears the callback before each test.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.fenlerel.msdict.registration.MSDictSerialNumber;
import com.fenlerel.msdict.viewer.engine.MSDictEngine;
import com.fenlerel.msdict.viewer.history.AndroidHistory;
import com.fenlerel.tdict.base.TDictException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.FutureTask;

/**
 * The viewer's work, through the app's classes as Android joins them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ViewerTest.WidgetHost.class)
public class ViewerTest
{
	/** The home screen's part: pushes a provider's update to its widgets. */
	@Implements(AppWidgetManager.class)
	public static class WidgetHost extends ShadowAppWidgetManager
	{
		/**
		 * Turns an update addressed to the provider into one for each of its widget ids, so
		 * host.getViewFor returns the pushed views.
		 */
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views)
		{
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/**
	 * The markup uses each tag the engine styles (b, i, sub and sup), and the widget test checks
	 * spans at these words' offsets in "water n. H2O x2".
	 */
	static final String CHEMISTRY = "<dictionary name=\"Chemistry\" product=\"5\" site=\"1\">"
			+ "<entry phrase=\"water\"><b>water</b> <i>n.</i> H<sub>2</sub>O x<sup>2</sup></entry></dictionary>";
	/**
	 * The only fixture with toc set; the search-text check below runs against it.
	 */
	static final String THESAURUS = "<dictionary name=\"Thesaurus\" product=\"6\" site=\"1\" toc=\"true\">"
			+ "<entry phrase=\"apple\">fruit</entry></dictionary>";

	MSDictApp app;

	@Before
	public void setUp()
	{
		app = (MSDictApp) RuntimeEnvironment.getApplication();
		// The current callback is static in MSDictApp, so a listener left by an earlier test would
		// otherwise receive this test's engine events.
		MSDictApp.setCurrentCallback(null);
	}

	/** Copies a dictionary into the engine's cache folder as ID.xml. */
	static void install(String id, InputStream in) throws Exception
	{
		// The folder is whichever one the engine reads from now, so install must follow any
		// setCacheFolder change; mkdirs covers a folder that doesn't exist yet.
		File folder = new File(MSDictApp.getEngine().getCacheFolder());
		folder.mkdirs();
		// A file named ID.xml is all a dictionary needs, since getDictionaries lists every .xml
		// file under its name without the extension.
		try (OutputStream out = new FileOutputStream(new File(folder, id + ".xml")))
		{
			in.transferTo(out);
		}
	}

	static void install(String id, String xml) throws Exception
	{
		install(id, new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	static void installGeneral() throws Exception
	{
		// The assertions below expect four phrases from this resource, with apple at index 0 and
		// pineapple at index 1.
		install("general", ViewerTest.class.getResourceAsStream("/general.xml"));
	}

	static String text(ListActivity activity)
	{
		return ((TextView) activity.findViewById(R.id.article)).getText().toString();
	}

	@Test
	public void appStartPicksTheCacheFolderAndTerminateClosesTheDictionary() throws Exception
	{
		// Without mounted external storage the app starts on the internal files folder;
		// setCacheFolder switches folders once storage is mounted.
		assertEquals(app.getFilesDir().getPath(), MSDictApp.getEngine().getCacheFolder());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MSDictApp.setCacheFolder();
		assertEquals(new File(Environment.getExternalStorageDirectory(), ".Mobile Systems").getPath(), MSDictApp.getEngine().getCacheFolder());

		installGeneral();
		MSDictEngine engine = MSDictApp.getEngine();
		engine.exec("general");
		// The engine object is kept so the test can check that onTerminate closed its dictionary
		// as well as dropping it from the app.
		app.onTerminate();
		assertFalse(engine.hasOpenDictionary());
		assertNull(MSDictApp.getEngine());
		// Robolectric terminates the app once more after the test
		app.onCreate();
	}

	@Test
	public void engineEventsGoToTheCurrentCallback() throws Exception
	{
		installGeneral();
		install("thesaurus", THESAURUS);
		ListActivity activity = Robolectric.buildActivity(ListActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.list);
		// general sorts before thesaurus, so ListActivity, started with no intent data, opens
		// general and lists its four phrases.
		assertEquals(4, list.getAdapter().getCount());

		// The click runs general?idx=1 through exec, which loads pineapple's article into the text
		// view.
		list.performItemClick(null, 1, 1);
		assertEquals("pineapple n. a tropical fruit", text(activity));
		MSDictApp.getEngine().exec("general?idx=4");
		// Index 4 is one past the last phrase, so the engine reports documentNotFound.
		assertEquals(app.getString(R.string.word_not_found), text(activity));

		// setCurrentCallback hands back the callback it replaces, here the activity that
		// registered itself in onCreate and onResume.
		assertSame(activity, MSDictApp.setCurrentCallback(null));
		MSDictApp.getEngine().exec("general?idx=0");
		// With no callback set, the article for idx=0 never reaches the activity, so the earlier
		// text stays.
		assertEquals(app.getString(R.string.word_not_found), text(activity));

		MSDictApp.getEngine().exec("general?op=3&text=app");
		// The search text reaches MSDictApp even with no current callback.
		assertEquals("app", MSDictApp.getSearchText());
		// a dictionary with a table of contents keeps the search text
		MSDictApp.getEngine().exec("thesaurus?op=3&text=fruit");
		assertEquals("app", MSDictApp.getSearchText());
	}

	@Test
	public void errorsGoToTheCallbackElseToAToast() throws Exception
	{
		HashSet<String> messages = new HashSet<String>();
		// Ids 1 to 8 each get their own message, and any duplicate would shrink the set below 8.
		for (int id = 1; id <= 8; id++)
			messages.add(MSDictApp.getTDictExceptionText(new TDictException(id)));
		assertEquals(8, messages.size());

		// With no current callback an error becomes a toast: the localized text for an engine
		// error, or the message of any other exception.
		MSDictApp.handleError(new TDictException(2));
		assertEquals(app.getString(R.string.msg_module_notloaded), ShadowToast.getTextOfLatestToast());
		MSDictApp.handleError(new IllegalStateException("plain"));
		assertEquals("plain", ShadowToast.getTextOfLatestToast());

		ListActivity activity = Robolectric.buildActivity(ListActivity.class).setup().get();
		// There is no missing.xml, so read throws TDictException 2. With the activity as the
		// callback, its text shows the module-not-loaded message.
		MSDictApp.getEngine().exec("missing?idx=0");
		assertEquals(app.getString(R.string.msg_module_notloaded), text(activity));
	}

	@Test
	public void historyAndVersionComeFromThePackage()
	{
		// Nothing has been written to history yet, and readHistory still gives an empty list, not
		// null.
		assertTrue(MSDictApp.readHistory().isEmpty());
		AndroidHistory history = new AndroidHistory();
		history.add("general?idx=0");
		history.add("general?idx=3");
		MSDictApp.writeHistory(history);
		// AndroidHistory is an ArrayList, so equals compares the URLs in order.
		assertEquals(history, MSDictApp.readHistory());

		assertEquals(7, app.getMSDictVersion());
	}

	@Test
	public void listActivityShowsTheViewedArticleAndKeepsItInHistory() throws Exception
	{
		installGeneral();
		// A VIEW intent whose data is a dictionary URL makes onCreate exec that URL instead of
		// opening the first dictionary.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("general?idx=0"), app, ListActivity.class);
		ListActivity activity = Robolectric.buildActivity(ListActivity.class, view).setup().get();

		assertEquals("apple n. a round fruit of the rose family", text(activity));
		// loadDocument removes the URL and adds it again at the end, so a single viewing leaves
		// exactly one entry.
		assertEquals(Arrays.asList("general?idx=0"), MSDictApp.readHistory());
	}

	/** Runs the widget's update service as Android would and returns the widget's word view. */
	static TextView updateWidget(ShadowAppWidgetManager host, int widget)
	{
		Application app = RuntimeEnvironment.getApplication();
		// The widget starts its update service by intent; this builds the service from that intent
		// and runs one start command.
		Robolectric.buildService(FeaturedWordsWidget.UpdateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// Work that the update posted to the main looper runs here, before the widget's views are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return host.getViewFor(widget).findViewById(R.id.featured_word);
	}

	@Test
	public void widgetShowsARandomArticleThatATapOpensWhileInTrial() throws Exception
	{
		install("chemistry", CHEMISTRY);
		ListActivity activity = Robolectric.buildActivity(ListActivity.class).setup().get();
		ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
		int widget = host.createWidget(FeaturedWordsWidget.class, R.layout.featured_words_widget);

		TextView word = updateWidget(host, widget);
		// the update borrowed the activity's callback and handed it back
		assertSame(activity, MSDictApp.setCurrentCallback(activity));
		Spanned text = (Spanned) word.getText();
		// Tags vanish and the spaces between them stay, so bold covers "water" at 0-5, italic
		// covers "n." at 6-8, subscript covers 10 and superscript covers 14.
		assertEquals("water n. H2O x2", text.toString());
		assertEquals(1, text.getSpans(0, 5, StyleSpan.class).length);
		assertEquals(1, text.getSpans(6, 8, StyleSpan.class).length);
		assertEquals(1, text.getSpans(10, 11, SubscriptSpan.class).length);
		assertEquals(1, text.getSpans(14, 15, SuperscriptSpan.class).length);
		word.performClick();
		// The tap's data is the dictionary id with index 0, type 0 and op 1, which exec treats as
		// a request for article 0.
		assertEquals("chemistry?idx=0&type=0&op=1", shadowOf(app).getNextStartedActivity().getDataString());

		// once the trial is over, the update button brings a word whose tap opens the app plainly
		new MSDictSerialNumber(app).AddExpiredProductInfo((short) 5, (short) 1, MSDictApp.VIEWER_VERSION);
		// Pressing the update button starts the update service again, and updateWidget then runs
		// it.
		host.getViewFor(widget).findViewById(R.id.button_update).performClick();
		word = updateWidget(host, widget);
		word.performClick();
		Intent tap = shadowOf(app).getNextStartedActivity();
		// After expiry the tap carries no data, only the ListActivity component.
		assertNull(tap.getData());
		assertEquals(ListActivity.class.getName(), tap.getComponent().getClassName());

		// with no dictionary left, the widget says so
		new File(MSDictApp.getEngine().getCacheFolder(), "chemistry.xml").delete();
		host.getViewFor(widget).findViewById(R.id.button_update).performClick();
		// The cache folder holds no dictionary now, so the update has no word to show and writes
		// the widget error message instead.
		assertEquals(app.getString(R.string.msg_widget_error), updateWidget(host, widget).getText().toString());
	}

	static Cursor suggest(String path, String selection, String[] args, String sort) throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Uri uri = Uri.parse("content://" + app.getString(R.string.sugguest_autority) + "/" + path);
		ContentResolver resolver = app.getContentResolver();
		// The provider query runs through a FutureTask on another thread so that its result, or
		// its exception, can be collected here.
		FutureTask<Cursor> query = new FutureTask<Cursor>(() -> resolver.query(uri, null, selection, args, sort));

		// the provider waits off the main thread while the search runs on it
		new Thread(query).start();
		// The main looper is idled over and over until the query completes; a single idle could
		// run before the search is posted.
		while (!query.isDone())
			shadowOf(Looper.getMainLooper()).idle();

		// get rethrows a failure of the query wrapped in an ExecutionException, and the
		// assertThrows checks catch that as Exception.
		return query.get();
	}

	@Test
	public void suggestionsSearchEveryDictionaryAndHandTheCallbackBack() throws Exception
	{
		installGeneral();
		install("thesaurus", THESAURUS);
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("general?idx=3"), app, ListActivity.class);
		Robolectric.buildActivity(ListActivity.class, view).setup();

		// Matching ignores case, so APP finds apple and pineapple in General and apple in
		// Thesaurus.
		Cursor rows = suggest(SearchManager.SUGGEST_URI_PATH_QUERY + "/APP", null, null, null);
		ArrayList<String> found = new ArrayList<String>();
		for (rows.moveToFirst(); !rows.isAfterLast(); rows.moveToNext())
			found.add(rows.getString(1) + "|" + rows.getString(2) + "|" + rows.getString(3));
		// Each row holds the phrase in column 1, the dictionary name in 2 and the article URL in
		// 3, with dictionaries in id order.
		assertEquals(Arrays.asList("apple|General|general?idx=0", "pineapple|General|general?idx=1", "apple|Thesaurus|thesaurus?idx=0"), found);
		// The search opened other dictionaries, yet the engine ends on general, which the activity
		// had open.
		assertEquals("general", MSDictApp.getEngine().getDictionaryId());

		// With no text after the query path, the provider answers null.
		assertNull(suggest(SearchManager.SUGGEST_URI_PATH_QUERY, null, null, null));
		assertEquals(SearchManager.SUGGEST_MIME_TYPE, app.getContentResolver().getType(Uri.parse("content://" + app.getString(R.string.sugguest_autority) + "/" + SearchManager.SUGGEST_URI_PATH_QUERY)));
		// A selection, selection arguments or a sort order each make the query fail.
		assertThrows(Exception.class, () -> suggest(SearchManager.SUGGEST_URI_PATH_QUERY + "/a", "x=1", null, null));
		assertThrows(Exception.class, () -> suggest(SearchManager.SUGGEST_URI_PATH_QUERY + "/a", null, new String[] { "1" }, null));
		assertThrows(Exception.class, () -> suggest(SearchManager.SUGGEST_URI_PATH_QUERY + "/a", null, null, "x"));
	}

	/** Sends ENUMERATE_DICTS ordered, as another app would, and returns the final extras. */
	static Bundle enumerate(Bundle initial)
	{
		Application app = RuntimeEnvironment.getApplication();
		BroadcastReceiver result = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
			}
		};
		// The result receiver runs last and is given the extras left by every receiver, starting
		// from initial.
		app.sendOrderedBroadcast(new Intent("com.fenlerel.msdict.intent.action.ENUMERATE_DICTS"), null, result, null, 0, null, initial);
		shadowOf(Looper.getMainLooper()).idle();
		// Passing false makes getResultExtras return null rather than an empty Bundle when no
		// extras exist.
		return result.getResultExtras(false);
	}

	@Test
	public void enumerateDictsAppendsTheDictionariesToEarlierReceivers() throws Exception
	{
		installGeneral();
		install("thesaurus", THESAURUS);
		Bundle earlier = new Bundle();
		earlier.putStringArrayList("com.fenlerel.msdict.intent.extra.DICT_IDS", new ArrayList<String>(Arrays.asList("other")));
		earlier.putStringArrayList("com.fenlerel.msdict.intent.extra.DICT_NAMES", new ArrayList<String>(Arrays.asList("Other")));
		earlier.putStringArrayList("com.fenlerel.msdict.intent.extra.DICT_PACKAGES", new ArrayList<String>(Arrays.asList("other.app")));

		Bundle extras = enumerate(earlier);
		String label = app.getString(R.string.app_name);
		// The app's dictionaries follow the entries already there, in id order, so the three lists
		// stay aligned by index.
		assertEquals(Arrays.asList("other", "general", "thesaurus"), extras.getStringArrayList("com.fenlerel.msdict.intent.extra.DICT_IDS"));
		// With more than one dictionary, each name is the app label followed by the dictionary's
		// name in parentheses.
		assertEquals(Arrays.asList("Other", label + " (General)", label + " (Thesaurus)"), extras.getStringArrayList("com.fenlerel.msdict.intent.extra.DICT_NAMES"));
		assertEquals(Arrays.asList("other.app", app.getPackageName(), app.getPackageName()), extras.getStringArrayList("com.fenlerel.msdict.intent.extra.DICT_PACKAGES"));

		// a lone dictionary goes under the app's label
		new File(MSDictApp.getEngine().getCacheFolder(), "thesaurus.xml").delete();
		extras = enumerate(null);
		assertEquals(Arrays.asList(label), extras.getStringArrayList("com.fenlerel.msdict.intent.extra.DICT_NAMES"));

		// a cache folder that can't be listed appends nothing
		MSDictApp.getEngine().setCacheFolder(new File(MSDictApp.getEngine().getCacheFolder(), "missing").getPath());
		// File.list gives null for a folder that doesn't exist, so getDictionaries returns null
		// and the receiver adds no extras.
		assertNull(enumerate(null));
	}
}
