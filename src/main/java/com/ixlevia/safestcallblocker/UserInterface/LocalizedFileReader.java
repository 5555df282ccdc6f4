/*
 * Reads a UTF-16 text asset, trying locale-specific folders before the assets root, and returns an
 * empty sequence instead of throwing when no readable, non-empty file is found.
 */
package com.ixlevia.safestcallblocker.UserInterface;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class LocalizedFileReader {
	private static final String TAG = "LocalizedFileReader";

	/*
	 * Loads a UTF-16 text asset, trying the full locale folder first,
	 * then the language folder, then the assets root.
	 */
	public static CharSequence LoadLocalizedFile(
			String strFileName,
			Activity activity)
	{
		CharSequence returnValue;
		Locale current = Locale.getDefault();
		// Locale.toString returns "LC_CC"
		String strLanguageCode = current.getLanguage();
		// For example, with the default locale en_US and the name EULAText, the paths tried are
		// en_US/EULAText, en/EULAText, then EULAText.
		String strFullLocale = current.toString();
		String strFilePath = strFullLocale + "/" + strFileName;

		returnValue = LoadExactFile(strFilePath, activity);
		// An empty file counts the same as a missing one, so an empty localized file falls through
		// to the next path.
		if (returnValue.length() == 0) {
			strFilePath = strLanguageCode + "/" + strFileName;
			returnValue = LoadExactFile(strFilePath, activity);
		}
		if (returnValue.length() == 0) {
			strFilePath = strFileName;
			returnValue = LoadExactFile(strFilePath, activity);
		}
		if (returnValue.length() == 0) {
			Log.e(TAG, "Text read  of " + strFileName + " FAILED.  ");
		} 

		return returnValue; 
	}

	public static CharSequence LoadExactFile(
			String strFilePathName,
			Activity activity)
	{
		CharSequence returnValue;
		try {
			AssetManager assetManager = activity.getAssets();
			InputStream inputStream = assetManager.open(strFilePathName);
			BufferedReader bufReader = new BufferedReader(new InputStreamReader(
					inputStream, "UTF-16"));
			StringBuilder result = new StringBuilder();
			returnValue = result;
			String strLine;
			// readLine drops line endings, so '\n' is added back, and the result always ends with
			// a newline.
			while ((strLine = bufReader.readLine()) != null) {
				result.append(strLine).append('\n');
			}
			if (bufReader != null) {
				bufReader.close();
			}
			Log.d(TAG, "Text read  of " + strFilePathName + " succeeded.  ");
		} catch (final IOException e) {
			Log.d(TAG, "Text read  of " + strFilePathName + " failed.  Exception data: " + e.getMessage());
			// Returning an empty string lets LoadLocalizedFile move on to its next fallback path.
			returnValue = "";
		}
		return returnValue;
	}

}
