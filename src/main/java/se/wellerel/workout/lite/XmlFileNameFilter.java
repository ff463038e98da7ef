/*
 * Accepts a file name only if it ends in .xml and the text before its first dot parses as an int,
 * so 42.xml is accepted but run.xml is not.
 */
package se.wellerel.workout.lite;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;

class XmlFileNameFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String filename) {
		if (!filename.endsWith(".xml")) {
			return false;
		}
		try {
			String replaceString = ".";
			// For 12.old.xml this takes 12, so the name is accepted.
			String idString = filename.substring(0, filename.indexOf(replaceString));
			Integer.parseInt(idString);
			return true;
		} catch (Exception e) {
			Log.w("TimeRunnerUtils", e.getMessage(), e);
			return false;
		}
	}
}
