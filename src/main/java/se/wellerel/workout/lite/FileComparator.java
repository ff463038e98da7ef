/*
 * Orders files by the integer before the first dot in each name, so "9.x" sorts before "10.x"
 * rather than by text.
 */
package se.wellerel.workout.lite;

import android.util.Log;

import java.io.File;
import java.util.Comparator;

class FileComparator implements Comparator<File> {
	public int compare(File one, File two) {
		// A name with no dot or no number before the dot is logged, and -1 is returned.
		int result = -1;
		String oneName = one.getName();
		String twoName = two.getName();

		try {
			int oneNumber = Integer.parseInt(oneName.substring(0, oneName.indexOf(".")));
			int twoNumber = Integer.parseInt(twoName.substring(0, twoName.indexOf(".")));
			result = oneNumber - twoNumber;
		} catch (Exception e) {
			Log.e("TimeRunnerUtils", e.getMessage(), e);
		}
		return result;
	}
}
