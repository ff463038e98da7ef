/*
 * Parses the integer before the first dot of each file name and returns rhs minus lhs, so higher
 * numbers sort first; a name that fails to parse is logged and lhs is reported as smaller.
 */
package se.wellerel.workout.lite;

import android.util.Log;

import java.io.File;
import java.util.Comparator;

/**
 * Comparator ordering files by the number in their names, highest first.
 */
class ReversedFileComparator implements Comparator<File> {

    @Override
    public int compare(File lhs, File rhs) {
        int num1;
        int num2;
        String lhsName = lhs.getName();
        String rhsName = rhs.getName();
        try {
            num1 = Integer.parseInt(lhsName.substring(0, lhsName.indexOf(".")));
            num2 = Integer.parseInt(rhsName.substring(0, rhsName.indexOf(".")));
        } catch (Exception e) {
            Log.e("TimeRunnerUtils", e.getMessage(), e);
            return -1;
        }
        // E.g. "3.txt" against "7.txt" gives 4, placing 7 first.
        return num2 - num1;
    }

}
