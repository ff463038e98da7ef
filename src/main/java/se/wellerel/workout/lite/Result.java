/*
 * Holds a file and a date for one workout result through protected getters and setters; the date
 * stays null until setDate is called.
 */
package se.wellerel.workout.lite;

import java.io.File;
import java.util.Date;

public class Result {
    private File mOldFile;
    private Date mDate = null;

    protected File getOldFile() {
        return this.mOldFile;
    }

    protected void setOldFile(File aOldFile) {
        this.mOldFile = aOldFile;
    }

    protected Date getDate() {
        return this.mDate;
    }

    protected void setDate(Date aDate) {
        this.mDate = aDate;
    }
}
