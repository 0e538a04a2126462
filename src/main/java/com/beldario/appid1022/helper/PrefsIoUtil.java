package com.beldario.appid1022.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.beldario.appid1022.MyApplication;

import java.util.Collections;
import java.util.Set;

/**
 * Static access to the default SharedPreferences of the context from
 * MyApplication.getAppContext(). Preferences are looked up again on every call. Every write uses
 * apply(), which updates the in-memory values at once and writes to disk in the background without
 * reporting a result.
 */
public final class PrefsIoUtil {
	
	/**
	 * Retrieve a String value from the preferences.
	 * 
	 * @param resId The ID of the key for the preference.
	 * @param defaultValue Value to return if this preference does not exist.
	 * @return The String value, or <code>null</code> if there is no such preference and no default value was specified.
	 */
	public static String getString(int resId, String defaultValue) {
		// The int overloads turn the resource id into its string via getKey and then use that text
		// as the key. An unknown id throws Resources.NotFoundException.
		return getString(getKey(resId), defaultValue);
	}

	/**
	 * Set a String value in the preferences.
	 * 
	 * @param resId The ID of the key for the preference.
	 * @param value The new value for the preference.
	 */
	public static void setString(int resId, String value) {
		setString(getKey(resId), value);
	}

	/**
	 * Retrieve a Set of String values from the preferences.
	 * 
	 * Don't modify the returned Set. See {@link android.content.SharedPreferences#getStringSet(String, java.util.Set)} for more info.
	 * 
	 * @param resId The ID of the key for the preference.
	 * @param defaultValue Value to return if this preference does not exist.
	 * @return Returns the preference values if they exist, or defValues. Don't modify the returned Set, {@code null} if there is no such preference, and {@code defaultValues} was <code>null</code>.
	 */
	public static Set<String> getStringSet(int resId, Set<String> defaultValue) {
		return getStringSet(getKey(resId), defaultValue);
	}

	/**
	 * Set a Set of String values in the preferences.
	 * 
	 * @param resId The ID of the key for the preference.
	 * @param value The new value for the preference. This may not be <code>null</code>.
	 */
	public static void setStringSet(int resId, Set<String> value) {
		setStringSet(getKey(resId), value);
	}

	/**
	 * Retrieve a long value from the preferences.
	 * 
	 * @param resId The ID of the key for the preference.
	 * @param defaultValue Value to return if this preference does not exist.
	 * @return Returns the preference value if it exists, or {@code defaultValue}.
	 */
	public static long getLong(int resId, long defaultValue) {
		return getLong(getKey(resId), defaultValue);
	}

	/**
	 * Set a long value in the preferences.
	 * 
	 * @param resId The ID of the key for the preference.
	 * @param value The new value for the preference.
	 */
	public static void setLong(int resId, long value) {
		setLong(getKey(resId), value);
	}

	/**
	 * Retrieve an int value from the preferences.
	 * 
	 * @param resId The ID of the key for the preference.
	 * @param defaultValue Value to return if this preference does not exist.
	 * @return Returns the preference value if it exists, or {@code defaultValue}.
	 */
	public static int getInt(int resId, int defaultValue) {
		return getInt(getKey(resId), defaultValue);
	}

	/**
	 * Set a int value in the preferences.
	 * 
	 * @param resId The ID of the key for the preference.
	 * @param value The new value for the preference.
	 */
	public static void setInt(int resId, int value) {
		setInt(getKey(resId), value);
	}

	/**
	 * Retrieve a boolean value from the preferences.
	 * 
	 * @param resId The ID of the key for the preference.
	 * @param defaultValue Value to return if this preference does not exist.
	 * @return Returns the preference value if it exists, or {@code defaultValue}.
	 */
	public static boolean getBoolean(int resId, boolean defaultValue) {
		return getBoolean(getKey(resId), defaultValue);
	}

	/**
	 * Set a boolean value in the preferences.
	 * 
	 * @param resId The ID of the key for the preference.
	 * @param value The new value for the preference.
	 */
	public static void setBoolean(int resId, boolean value) {
		setBoolean(getKey(resId), value);
	}

	/**
	 * Retrieve a String value from the preferences.
	 * 
	 * @param key Unique not empty key identifies the preference.
	 * @param defaultValue Value to return if this preference does not exist.
	 * @return The String value, or <code>null</code> if there is no such preference and no default value was specified.
	 */
	public static String getString(String key, String defaultValue) {
		// Like every getter here, this throws ClassCastException if the key holds a value of a
		// different type.
		return getPreferences().getString(key, defaultValue);
	}

	/**
	 * Set a String value in the preferences.
	 * 
	 * @param key Unique not empty key identifies the preference.
	 * @param value The new value for the preference.
	 */
	public static void setString(String key, String value) {
		// Passing a null value removes the key, as putString defines.
		edit().putString(key, value).apply();
	}
	
	/**
	 * Retrieve a Set of String values from the preferences.
	 * 
	 * Don't modify the returned Set. See {@link android.content.SharedPreferences#getStringSet(String, java.util.Set)} for more info.
	 * 
	 * @param key Unique not empty key identifies the preference.
	 * @param defaultValue Value to return if this preference does not exist.
	 * @return Returns the preference values if they exist, or defValues. {@code null} if there is no such preference, and {@code defaultValues} was <code>null</code>.
	 */
	public static Set<String> getStringSet(String key, Set<String> defaultValue) {
		Set<String> value = getPreferences().getStringSet(key, defaultValue);
		// Wrapped as unmodifiable because SharedPreferences may hand back its own internal set.
		// null is returned only when the key is absent and the default is null.
		return value == null ? null : Collections.unmodifiableSet(value);
	}
	
	/**
	 * Set a Set of String values in the preferences.
	 * 
	 * @param key Unique not empty key identifies the preference.
	 * @param value The new value for the preference. This may not be <code>null</code>.
	 */
	public static void setStringSet(String key, Set<String> value) {
		edit().putStringSet(key, value).apply();
	}

	/**
	 * Retrieve a long value from the preferences.
	 * 
	 * @param key Unique not empty key identifies the preference.
	 * @param defaultValue Value to return if this preference does not exist.
	 * @return Returns the preference value if it exists, or {@code defaultValue}.
	 */
	public static long getLong(String key, long defaultValue) {
		return getPreferences().getLong(key, defaultValue);
	}

	/**
	 * Set a long value in the preferences.
	 * 
	 * @param key Unique not empty key identifies the preference.
	 * @param value The new value for the preference.
	 */
	public static void setLong(String key, long value) {
		edit().putLong(key, value).apply();
	}

	/**
	 * Retrieve an int value from the preferences.
	 * 
	 * @param key Unique not empty key identifies the preference.
	 * @param defaultValue Value to return if this preference does not exist.
	 * @return Returns the preference value if it exists, or {@code defaultValue}.
	 */
	public static int getInt(String key, int defaultValue) {
		return getPreferences().getInt(key, defaultValue);
	}

	/**
	 * Set a int value in the preferences.
	 * 
	 * @param key Unique not empty key identifies the preference.
	 * @param value The new value for the preference.
	 */
	public static void setInt(String key, int value) {
		edit().putInt(key, value).apply();
	}

	/**
	 * Retrieve a boolean value from the preferences.
	 * 
	 * @param key Unique not empty key identifies the preference.
	 * @param defaultValue Value to return if this preference does not exist.
	 * @return Returns the preference value if it exists, or {@code defaultValue}.
	 */
	public static boolean getBoolean(String key, boolean defaultValue) {
		return getPreferences().getBoolean(key, defaultValue);
	}

	/**
	 * Set a boolean value in the preferences.
	 * 
	 * @param key Unique not empty key identifies the preference.
	 * @param value The new value for the preference.
	 */
	public static void setBoolean(String key, boolean value) {
		edit().putBoolean(key, value).apply();
	}

	/**
	 * Remove the preference for the given key.
	 * 
	 * @param resId The ID of the key for the preference.
	 */
	public static void remove(int resId) {
		remove(getKey(resId));
	}
	
	/**
	 * Remove the preference for the given key.
	 * 
	 * @param key Unique not empty key identifies the preference.
	 */
	public static void remove(String key) {
		// Removing a key that does not exist has no effect.
		edit().remove(key).apply();
	}
	
	/**
	 * Determine whether the preferences contains a preference for the given key.
	 * 
	 * @param resId The ID of the key for the preference.
	 * @return {@code true} if there exists a preference for the given key, otherwise {@code false}.
	 */
	public static boolean contains(int resId) {
		return getPreferences().contains(getKey(resId));
	}

	/**
	 * Determine whether the preferences contains a preference for the given key.
	 * 
	 * @param key Unique not empty key identifies the preference.
	 * @return {@code true} if there exists a preference for the given key, otherwise {@code false}.
	 */
	public static boolean contains(String key) {
		return getPreferences().contains(key);
	}
	
	/**
	 * Return a key for a given resource id.
	 * 
	 * @param resId The ID of the key for the preference.
	 * @param formatArgs The format arguments that will be used for substitution.
	 * @return The formatted string.
	 */
	public static String getKey(int resId, Object... formatArgs) {
		// The resource string is formatted with formatArgs. With no arguments, the resource text
		// itself becomes the key.
		return getResources().getString(resId, formatArgs);
	}
	
	/**
	 * Each write opens its own editor, so consecutive setters are separate apply() calls rather
	 * than one batch.
	 */
	private static SharedPreferences.Editor edit() {
		return getPreferences().edit();
	}
	
	private static SharedPreferences getPreferences() {
		// Needs MyApplication.getAppContext() to return a non-null context before any preference
		// is accessed.
		return PreferenceManager.getDefaultSharedPreferences(getContext());
	}

	private static Resources getResources() {
		return getContext().getResources();
	}

	private static Context getContext() {
		return MyApplication.getAppContext();
	}
	
	/**
	 * Not instantiable; every member is static.
	 */
	private PrefsIoUtil() {
		// Empty
	}
	
}
