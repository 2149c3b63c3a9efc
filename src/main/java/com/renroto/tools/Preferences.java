/*
 * Stores string values by key in the app's default SharedPreferences; init, called from
 * Manager.init, must run before any other method, since each uses the static preferences field.
 */
package com.renroto.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class Preferences
{
	private static SharedPreferences preferences;

	public static void init(Context context)
	{
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean isInPreferences(String name)
	{
		Log.e("", "JAVA isInPreferences");

		return preferences.contains(name);
	}

	public static String getFromPreferences(String name, String defaultValue)
	{
		Log.e("", "JAVA getFromPreferences: " + name + ", " + defaultValue);

		// getString throws ClassCastException if the key holds a value that is not a string.
		return preferences.getString(name, defaultValue);
	}

	public static void removeFromPreferences(String name)
	{
		Log.e("", "JAVA removeFromPreferences");

		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(name);
		// commit writes synchronously, and its success flag is ignored.
		editor.commit();
	}

	public static void  saveInPreferences(String name, String value, boolean overwrite)
	{
		Log.e("", "JAVA saveInPreferences");

		boolean preference_already_exist = isInPreferences(name);
		// With overwrite false, an existing key keeps its old value: saving "b" over "a" leaves
		// "a".
		if (preference_already_exist && ! overwrite)
		{
			return;
		}
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(name, value);
		editor.commit();
	}

}
