/*
 * Helpers that format millisecond durations as colon-separated time strings, with optional
 * rounding up to the next second. They also convert a minutes string to milliseconds and choose
 * the next free numeric id from the result files in a directory.
 */
package se.wellerel.workout.lite;

import android.util.Log;

import java.io.File;
import java.text.NumberFormat;
import java.util.Arrays;

public class TimeRunnerUtils {

	protected static final String TAG = "TimeRunnerUtils";

	private static final String chartStart = "http://chart.apis.google.com/chart?chs=480x240&"
			+ "chxs=0,0033FF,20%7C1,006600,20&cht=lc&chm=B,6699FF,0,0,0&chco=0033FF,006600&chxt=y,r&"
			+ "chls=5%7C5&chem=y;s=text_outline;d=0033FF,20,l,FFFFFF,_,Altitude+(m);po=0.15,0.95%7Cy;"
			+ "s=text_outline;d=006600,20,l,FFFFFF,_,Pace+(min/km);po=0.45,0.95&chf=bg,s,F2F2F2";

	private static final String chartStartMiles = "http://chart.apis.google.com/chart?chs=480x240&"
			+ "chxs=0,0033FF,20%7C1,006600,20&cht=lc&chm=B,6699FF,0,0,0&chco=0033FF,006600&chxt=y,r&"
			+ "chls=5%7C5&chem=y;s=text_outline;d=0033FF,20,l,FFFFFF,_,Altitude+(feet);po=0.1,0.95%7Cy;"
			+ "s=text_outline;d=006600,20,l,FFFFFF,_,Pace+(min/mile);po=0.5,0.95&chf=bg,s,F2F2F2";

	private static final int mDataMaxLength = 178;

	/**
	 * Hours are not capped and leftover milliseconds are dropped: 3,723,500 ms gives 1 hour, 2
	 * minutes and 3 seconds.
	 */
	protected static String millisToTime(long millis) {
		long hours = millis / (3600 * 1000);
		millis = millis - hours * (3600 * 1000);
		long minutes = millis / (60 * 1000);
		millis = millis - minutes * (60 * 1000);
		long seconds = millis / 1000;

        NumberFormat df = ConvertUtils.getTwoIntFormatter();
		return df.format(hours) + ":" + df.format(minutes) + ":"
				+ df.format(seconds);
	}
	
    public static String millisToTime2(long timeValue, boolean roundUp) {
        long hours = timeValue / (3600 * 1000);
        timeValue = timeValue - hours * (3600 * 1000);
        long minutes = timeValue / (60 * 1000);
        timeValue = timeValue - minutes * (60 * 1000);
        long seconds = timeValue / 1000;
        // Rounding adds one second with carry. At 59 s the seconds reset and a minute is added,
        // and at 59:59 both reset and an hour is added: 59,999 ms is 0:59 and rounds to 1:00.
        if(roundUp){
	        if(seconds<59){
	        	seconds +=1;
	        } else if(minutes<59){
	        	minutes +=1;
	        	seconds = 0;
	        } else {
	        	hours +=1;
	        	seconds = 0;
	        	minutes = 0;
	        }
        }
        NumberFormat df = ConvertUtils.getTwoIntFormatter();
        String tmp = df.format(hours);
        String tmpM = df.format(minutes);
        String tmpS = df.format(seconds);
        
        // The hour field is left out when it is zero, giving minutes:seconds only.
        return hours != 0 ? (tmp+":"+tmpM+":"+tmpS) : (tmpM+":"+tmpS);
    }
    
    protected static String millisToMinutes(long itsBeenMillis, boolean roundUp) {

		// Minutes are not wrapped into hours: 3,725,000 ms gives 62 minutes and 5 seconds.
		long minutes = itsBeenMillis / (60 * 1000);
		itsBeenMillis = itsBeenMillis - minutes * (60 * 1000);
		long seconds = itsBeenMillis / 1000;
        if(roundUp){
	        if(seconds<59){
	        	seconds +=1;
	        } else {
	        	minutes +=1;
	        	seconds = 0;
	        }
        }
        NumberFormat df = ConvertUtils.getTwoIntFormatter();
		return df.format(minutes) + ":" + df.format(seconds);
	}

	protected static long minutesToMillis(String minutes) {
		// Fractional minutes are allowed: "1.5" gives 90,000 ms. Non-numeric text throws
		// NumberFormatException.
		return Double.valueOf(Double.parseDouble(minutes) * 60 * 1000)
				.longValue();
	}

	
	/**
	 * Returns one more than the numeric prefix of the last matching file after sorting with
	 * FileComparator, so a last name of "12.xml" gives 13. It returns 0 for a null directory, a
	 * failed listing, no matches, or a name without a numeric prefix.
	 */
	static int getNextId(File homeDir)
	{
		if (homeDir == null) return 0;
		File[] existingFiles = homeDir.listFiles(new XmlFileNameFilter());	

		if(existingFiles == null || existingFiles.length == 0) return 0;
		else 
		{
			Arrays.sort(existingFiles, new FileComparator());
			String name = existingFiles[existingFiles.length - 1].getName();
			try 
			{
				return Integer.parseInt(name.substring(0, name.indexOf("."))) + 1;
			} 
			catch (Exception e) 
			{
				Log.e(TAG, e.getMessage(), e);
				return 0;
			}
		}
	}

}
