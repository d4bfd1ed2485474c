package com.fenlerel.msdict.viewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Broadcast receiver that implements the ENUMERATE_DICTS intent
 */
public class DictionaryEnumerationHandler extends BroadcastReceiver {
	private static final String ACTION_ENUMERATE_DICTS = "com.fenlerel.msdict.intent.action.ENUMERATE_DICTS";
	private static final String EXTRA_DICT_IDS = "com.fenlerel.msdict.intent.extra.DICT_IDS";
	private static final String EXTRA_DICT_NAMES = "com.fenlerel.msdict.intent.extra.DICT_NAMES";
	private static final String EXTRA_DICT_PACKAGES = "com.fenlerel.msdict.intent.extra.DICT_PACKAGES";
	
	/**
	 * Appends the ids, names and package of the dictionaries supported by this
	 * application to the result extras of the broadcast.
	 * 
	 * @param context The Context in which the receiver is running.
	 * @param intent The Intent being received.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (ACTION_ENUMERATE_DICTS.equals(action)) {
			// enumerate all dictionaries supported by this application
			DictDescriptor[] dicts = MSDictApp.getEngine().getDictionaries();
			String packageName;
			String packageLabel = null;
			
			// With no dictionary list, nothing is appended and the result extras stay as earlier
			// receivers left them.
			if (dicts == null)
				return;

			packageName = context.getPackageName();

			try {
				PackageManager pm = context.getPackageManager();
				ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);

				packageLabel = appInfo.loadLabel(pm).toString();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				// If our own package can't be resolved, we append nothing, so the three lists
				// never get out of step.
				return;
			}

			// if we already appended information to the result extras gotten
			// from any previous broadcast
			// receivers, continue and append our information, if not create
			// the necessary extras first.
			Bundle ext = getResultExtras(true);

			// These are parallel lists: entry i of ids, names and packages describes the same
			// dictionary. Every branch below adds to all three together. Earlier receivers of the
			// ordered broadcast may already have filled them.
			ArrayList<String> ids = ext.getStringArrayList(EXTRA_DICT_IDS);
			ArrayList<String> names = ext.getStringArrayList(EXTRA_DICT_NAMES);
			ArrayList<String> packages = ext.getStringArrayList(EXTRA_DICT_PACKAGES);

			if (ids == null) {
				ids = new ArrayList<String>(dicts.length);
				ext.putStringArrayList(EXTRA_DICT_IDS, ids);
			}

			if (names == null) {
				names = new ArrayList<String>(dicts.length);
				ext.putStringArrayList(EXTRA_DICT_NAMES, names);
			}

			if (packages == null) {
				packages = new ArrayList<String>(dicts.length);
				ext.putStringArrayList(EXTRA_DICT_PACKAGES, packages);
			}

			// A lone dictionary is listed under the bare app label. Several are listed as "Label
			// (Name)". An empty array takes the else branch, creates the lists and adds nothing.
			if (dicts.length == 1) {
				// if we only have one dictionary, append only the package
				// name to the list of names
				DictDescriptor dict = dicts[0];
				
				ids.add(dict.getId());
				names.add(packageLabel);
				packages.add(packageName);
			} else {
				// if we have more than one dictionaries, append combined
				// package + dictionary name
				int cnt = dicts.length;
				
				for (int i = 0; i < cnt; ++i) {
					DictDescriptor dict = dicts[i];
					
					ids.add(dict.getId());
					names.add(packageLabel + " (" + dict.getName() + ")");
					packages.add(packageName);
				}
			}
		}
	}
}
