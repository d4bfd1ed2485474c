package com.fenlerel.msdict.viewer.history;

import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * The URLs of the viewed articles, oldest first, kept in preferences under a prefix.
 */
public class AndroidHistory extends ArrayList<String>
{
	private static final String KEY_COUNT = "count";

	/**
	 * Returns null where the preferences hold no history.
	 */
	public static AndroidHistory readFromPrefs(SharedPreferences prefs, String prefix)
	{
		if (!prefs.contains(prefix + KEY_COUNT))
			return null;

		AndroidHistory history = new AndroidHistory();
		int count = prefs.getInt(prefix + KEY_COUNT, 0);

		for (int i = 0; i < count; i++)
			history.add(prefs.getString(prefix + i, null));

		return history;
	}

	public void writeToPrefs(SharedPreferences.Editor editor, String prefix)
	{
		editor.putInt(prefix + KEY_COUNT, size());

		for (int i = 0; i < size(); i++)
			editor.putString(prefix + i, get(i));
	}
}
