package com.fenlerel.msdict.viewer;

import android.app.Activity;

/**
 * Base of the app's activities. While resumed, it is the app's current activity, whose progress
 * indicator follows the engine's network operations.
 */
public class DictionaryActivity extends Activity
{
	@Override
	protected void onPause()
	{
		MSDictApp.setCurrentActivity(null);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MSDictApp.setCurrentActivity(this);
	}
}
