package com.fenlerel.msdict.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileInputStream;

/**
 * Starts the app under Robolectric on the dictionary file -Ddict names and the text -Dtext, and
 * prints what a person sees at each entry point. It plays the host's part alone (home screen,
 * search box, the sender of the broadcast) and asserts nothing. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ViewerTest.WidgetHost.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		MSDictApp app = (MSDictApp) RuntimeEnvironment.getApplication();
		File dictionary = new File(System.getProperty("dict"));
		String text = System.getProperty("text");
		ViewerTest.install(dictionary.getName().replaceFirst("\\.xml$", ""), new FileInputStream(dictionary));

		System.out.println("== launcher: ListActivity");
		ActivityController<ListActivity> launcher = Robolectric.buildActivity(ListActivity.class).setup();
		ListAdapter phrases = ((ListView) launcher.get().findViewById(R.id.list)).getAdapter();
		for (int i = 0; i < phrases.getCount(); i++)
			System.out.println(phrases.getItem(i));
		// the person goes back to the home screen
		launcher.pause();

		System.out.println("== home screen: featured-word widget");
		ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
		TextView word = ViewerTest.updateWidget(host, host.createWidget(FeaturedWordsWidget.class, R.layout.featured_words_widget));
		System.out.println(word.getText());
		word.performClick();
		Intent tap = shadowOf(app).getNextStartedActivity();
		System.out.println("tap opens: " + tap.getDataString());

		System.out.println("== widget tap: ListActivity");
		ListActivity article = Robolectric.buildActivity(ListActivity.class, tap).setup().get();
		System.out.println(((TextView) article.findViewById(R.id.article)).getText());

		System.out.println("== search box: suggestions for \"" + text + "\"");
		Cursor rows = ViewerTest.suggest(SearchManager.SUGGEST_URI_PATH_QUERY + "/" + text, null, null, null);
		for (rows.moveToFirst(); !rows.isAfterLast(); rows.moveToNext())
			System.out.println(rows.getString(1) + " (" + rows.getString(2) + ") -> " + rows.getString(3));

		System.out.println("== ordered ENUMERATE_DICTS broadcast");
		Bundle extras = ViewerTest.enumerate(null);
		for (String key : extras.keySet())
			System.out.println(key + " = " + extras.getStringArrayList(key));
	}
}
