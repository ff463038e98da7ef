/*
 * Lists saved workout results grouped by month and lets the user open, delete or export one. On a
 * fresh start the UiUpdater thread scans the storage folder's XML files. It builds one
 * "id|summary" string per file in mResults, maps each summary to its index in mHashMap and records
 * each file's run kind in mWorkoutTypes; updateUi then turns these into month groups for the
 * expandable list adapter. The three collections live in RetainedResultData, so a configuration
 * change rebuilds the list without a rescan. Tapping a row starts PrevParser, which reads the
 * whole file, fills GpsTracker's static route state and launches ResultsView, while long work runs
 * on plain threads that post UI changes through runOnUiThread.
 */
package se.wellerel.workout.lite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Acts as its own dialog-cancel listener and child-click listener, so onCancel handles every
 * spinner it creates and onChildClick handles every row of the results list.
 */
public class PreviousView extends AppCompatActivity implements DialogInterface.OnCancelListener, ExpandableListView.OnChildClickListener {
    private static final String TAG = "PreviousView";
    
    /**
     * Ids for managed dialogs passed to showDialog and removeDialog; onCreateDialog switches on
     * them, so they must stay distinct from the export values below that are also used as dialog
     * ids.
     */
    private static final int OPEN_SINGLE_WAIT_ID = 0;
    private static final int FILL_LIST_WAIT_ID = 1;
    /**
     * Menu item ids and export dialog ids share one sequence after Menu.FIRST; DELETE_ID,
     * EXPORT_KML and EXPORT_GPX are compared with item ids in onContextItemSelected, while the
     * values ending in _ID and EXPORT_DONE_ID are dialog ids.
     */
    private static final int DELETE_ID = Menu.FIRST + 1;
    private static final int EXPORT_KML = Menu.FIRST + 2;
    private static final int EXPORT_KML_ID = Menu.FIRST + 3;
    private static final int EXPORT_GPX = Menu.FIRST + 4;
    private static final int EXPORT_GPX_ID = Menu.FIRST + 5;
    private static final int EXPORT_DONE_ID = Menu.FIRST + 6;
 
    /**
     * Rebuilt on every updateUi call; onChildClick and onContextItemSelected read the clicked
     * row's text back from it to find the result.
     */
    private ResultsExpandableListAdapter mAdapter;
    /**
     * Maps each row's display text to that result's index in mResults, in file order; updateUi
     * groups its keys by month and both click handlers use it to go from a row back to an entry.
     */
    private LinkedHashMap<String, Integer> mHashMap;
    /**
     * Maps a file id to "Distance Run" or "Interval Run", filled during the scan and read by
     * updateUi for each row.
     */
    private HashMap<String, String> mWorkoutTypes;

    /**
     * Shared holder that outlives the activity instance, so a rotation reuses the scanned data
     * instead of reading every file again.
     */
    private RetainedResultData mRetainedResultData;    

    /**
     * Latest worker threads; onCancel checks each with isAlive before raising its stop flag, so a
     * finished or never-started worker is left alone.
     */
    private PrevParser mPrevParser;
    private KmlExporter mKmlExporter;
    private GpxExporter mGpxExporter;

    /**
     * Used by PrevParser's error toast to reach this activity from the background thread.
     */
    private PreviousView mContext;
    
    /**
     * One "fileId|text" string per scanned file in file order, or null for a file with neither run
     * tag; indexes stored in mHashMap point into this array.
     */
    private String[] mResults;
    /**
     * Read by the export-done dialog for its message and the shared stream; cleared before each
     * export starts.
     */
    private File mExportedFile;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.previous_runs);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);        
        actionBar.setTitle("Results");

        mContext = this;

        // Non-null only when the activity is recreated after a configuration change, because
        // onRetainCustomNonConfigurationInstance hands the same holder to the new instance.
        mRetainedResultData = (RetainedResultData) getLastCustomNonConfigurationInstance();
        if (mRetainedResultData == null) {
            mRetainedResultData = new RetainedResultData();
        }

        // mRetainedResults is set only when a scan finishes or after a delete, so a rotation
        // during the first scan still takes the else branch and scans again.
        if (mRetainedResultData.mRetainedResults != null) { // Flip config, set class fields
            mHashMap = mRetainedResultData.mRetainedHashMap;
            mWorkoutTypes = mRetainedResultData.mRetainedWorkoutTypes;
            mResults = mRetainedResultData.mRetainedResults;
            
            // Called on the UI thread here, so the runOnUiThread block inside updateUi runs at
            // once and the adapter is in place before the list is looked up below.
            updateUi(false); // Nothing to remove because not displayed now
        } else {
            mHashMap = new LinkedHashMap<String, Integer>();
            mWorkoutTypes = new HashMap<String, String>();
            
            // The scan writes into the mHashMap and mWorkoutTypes instances created just above, so
            // they must exist before the thread starts.
            UiUpdater uiUpdater = new UiUpdater();
            uiUpdater.start();
            
            // Showing the spinner after starting the thread still works: the thread's request to
            // remove it is posted to the UI thread and cannot run until onCreate returns.
            showDialog(FILL_LIST_WAIT_ID);
        }
        
        // A tap on a child row opens a result and a long press reaches the context menu, which
        // onCreateContextMenu fills only for child rows.
        ExpandableListView expandableList = findViewById(android.R.id.list);
        expandableList.setOnChildClickListener(this);
        registerForContextMenu(expandableList);
    }

    /**
     * Builds managed dialogs on first use by showDialog; the three spinner kinds differ only in
     * their message, and all of them send cancellation to onCancel.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        switch(id) {
            case OPEN_SINGLE_WAIT_ID:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setProgressStyle(ProgressDialog.STYLE_SPINNER);
                ((ProgressDialog) dialog).setMessage("Loading result...");
                ((ProgressDialog) dialog).setCancelable(true);
                ((ProgressDialog) dialog).setOnCancelListener(this);
                break;
            case FILL_LIST_WAIT_ID:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setProgressStyle(ProgressDialog.STYLE_SPINNER);
                ((ProgressDialog) dialog).setMessage("Fetching results...");
                ((ProgressDialog) dialog).setCancelable(true);
                ((ProgressDialog) dialog).setOnCancelListener(this);
                break;
            // Both export kinds share one spinner layout but keep separate ids, so each is cached
            // and removed under its own id.
            case EXPORT_GPX_ID:
            case EXPORT_KML_ID:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setProgressStyle(ProgressDialog.STYLE_SPINNER);
                ((ProgressDialog) dialog).setMessage("Exporting result...");
                ((ProgressDialog) dialog).setCancelable(true);
                ((ProgressDialog) dialog).setOnCancelListener(this);
                break;
            case EXPORT_DONE_ID:
                // With no exported file there is nothing to name, so null is returned for this id.
                if (mExportedFile == null) {
                    break;
                }

                AlertDialog.Builder completeBuilder = new AlertDialog.Builder(this);
                completeBuilder.setTitle("Export complete");
                completeBuilder.setMessage("Exported file " + mExportedFile.getName() + " to folder \"TimeRunnerExport\" on the SD card");
                // Not cancelable, so it closes only through its buttons, and each button removes
                // the cached dialog so the next export rebuilds it with the new file name.
                completeBuilder.setCancelable(false);
                completeBuilder.setPositiveButton("Send file", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Shares the exported file as a stream; the MIME type is picked from the
                        // file extension, and a file ending in neither .gpx nor .kml is sent
                        // without a type.
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mExportedFile));
                        
                        if (mExportedFile.getName().endsWith(".gpx")) {
                            sendIntent.setType("application/gpx+xml");
                        } else if (mExportedFile.getName().endsWith(".kml")) {
                            sendIntent.setType("application/vnd.google-earth.kml+xml");
                        }
                        
                        startActivity(Intent.createChooser(sendIntent, "Select application"));

                        removeDialog(EXPORT_DONE_ID);
                    }
                });
                completeBuilder.setNeutralButton("Done", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(EXPORT_DONE_ID);
                    }
                });
                dialog = completeBuilder.create();

                break;
        }
        
        return dialog;
    }

    /**
     * Runs when any spinner is cancelled. It does not interrupt the threads; it only raises their
     * flags, which PrevParser checks after parsing and again before launching ResultsView.
     */
    public void onCancel(DialogInterface dialog) {
        if (mPrevParser != null && mPrevParser.isAlive()) {
            mPrevParser.mStop = true;
        }

        if (mGpxExporter != null && mGpxExporter.isAlive()) {
            mGpxExporter.mStop = true;
        }   

        if (mKmlExporter != null && mKmlExporter.isAlive()) {
            mKmlExporter.mStop = true;
        }
    }
    
    /**
     * Offers the delete item only for child rows of the results list; a long press on a month
     * header leaves the menu empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        ExpandableListView.ExpandableListContextMenuInfo info =
            (ExpandableListView.ExpandableListContextMenuInfo)menuInfo;
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);

        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD &&
            v.getId() == android.R.id.list) {
            menu.setHeaderTitle("Select action");
            menu.add(0, DELETE_ID, 0, "Delete record");
        }
    }    
    
    /**
     * Resolves the long-pressed row to two numbers: clickId, its index in mResults found through
     * its display text, and resultId, the number before the first "|" in that entry, which is also
     * the file name. Example: an entry "12|..." gives resultId 12 and file 12.xml.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        ExpandableListView.ExpandableListContextMenuInfo info =
            (ExpandableListView.ExpandableListContextMenuInfo)item.getMenuInfo();

        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        
        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
            String clicked = (String) mAdapter.getChild(groupPos, childPos);
            // Every child text was taken from mHashMap's keys in updateUi, so this lookup returns
            // the index the row was built from.
            final int clickId = mHashMap.get(clicked).intValue();
            String result = mResults[clickId];
            final int resultId = Integer.parseInt(result.substring(0, result.indexOf("|")));
            
            if (id == DELETE_ID) {
                // Deletion waits for the Yes button; both ids are final so the listener can still
                // use them after this method has returned.
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("Confirm delete");
                alertDialog.setMessage("Are you sure you want to delete the result?");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                    
                    public void onClick(DialogInterface dialog, int which) {
                        deleteResult(resultId, clickId);
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                    
                    public void onClick(DialogInterface dialog, int which) {
                        
                    }
                });
                alertDialog.show();
                return true;
            } else if (id == EXPORT_GPX) {
                showDialog(EXPORT_GPX_ID);
                
                // Cleared before each export, so the done dialog, which builds nothing while this
                // is null, never names the file of an earlier export.
                mExportedFile = null;
                mGpxExporter = new GpxExporter(resultId);
                mGpxExporter.start();
            } else if (id == EXPORT_KML) {
                showDialog(EXPORT_KML_ID);
                
                mExportedFile = null;
                mKmlExporter = new KmlExporter(resultId);
                mKmlExporter.start();
            }
        }
        // Every selection is reported as handled, including ids matched by no branch, so none of
        // them reach other handlers.
        return true;
    }

    /**
     * The action bar's up arrow finishes this activity; any other item goes to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case android.R.id.home:
            finish();
            
            return true;
            
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Maps the tapped row to its mResults entry and loads that result on a PrevParser thread
     * behind a cancelable spinner. The bounds check and the null or empty check stop a stale or
     * missing entry from starting a load, yet such taps are still reported as handled.
     */
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        String clickResult = (String) mAdapter.getChild(groupPosition, childPosition);
        int clickId = mHashMap.get(clickResult).intValue();
        
        if (clickId < mResults.length) {
            String result = mResults[clickId];
            
            if (result != null && !result.equals("")) {
                showDialog(OPEN_SINGLE_WAIT_ID);
    
                result = mResults[clickId];
                // The result id is the text before the first "|", the same number that names the
                // XML file PrevParser opens.
                int resultId = Integer.parseInt(result.substring(0, result.indexOf("|")));
                
                mPrevParser = new PrevParser(resultId);
                mPrevParser.start();
    
            }
        }
        return true;
    }
    
    /**
     * Removes one result from the in-memory list and deletes its file. index is the entry's
     * position in mResults and resultId its file number. Every map value above index is lowered by
     * one so it still points at the same entry once the array is compacted. Example: values 0, 1
     * and 2 with index 1 become 0 and 1, the old 2 now being 1.
     */
    private void deleteResult(int resultId, int index) {
        // Checked before any state changes, so with storage unmounted both the list and the file
        // stay as they are.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, "Storage not available! Cannot delete file", Toast.LENGTH_LONG).show();
            
            return;
        }

        mWorkoutTypes.remove(Integer.toString(resultId));

        LinkedHashMap<String, Integer> newHashMap = new LinkedHashMap<String, Integer>();
        
        for (Map.Entry<String, Integer> entry: mHashMap.entrySet()) {
            String date = entry.getKey();
            int id = entry.getValue();
            
            if (id == index) {
                continue;
            }
            
            if (id > index) {
                id--;
            }
            
            newHashMap.put(date, id);
        }
        
        mHashMap = newHashMap;

        // Entries are matched by their id prefix rather than by position, so every entry carrying
        // that id is dropped.
        ArrayList<String> remainingResults = new ArrayList<String>();
        for (int i = 0; i < mResults.length; i++) {
            String result = mResults[i];
            // The null entry of a file with neither run tag stays, so the indices still match.
            if (result == null || Integer.parseInt(result.substring(0, result.indexOf("|"))) != resultId) {
                remainingResults.add(mResults[i]);
            }
        }
        
        mResults = new String[remainingResults.size()];
        remainingResults.toArray(mResults);

        // The holder is updated too, so a rotation after a delete does not bring the removed row
        // back.
        mRetainedResultData.mRetainedResults = mResults;
        mRetainedResultData.mRetainedHashMap = mHashMap;
        mRetainedResultData.mRetainedWorkoutTypes = mWorkoutTypes;
        
        // The list is refreshed before the file is touched; if the file cannot be deleted, only a
        // log line records it, and the row stays hidden until the next scan.
        updateUi(false);
        
        File resultFile = new File(StartScreen.STORE_LOCATION, Integer.toString(resultId) + ".xml");
        
        if (!resultFile.delete()) {
            Log.e(TAG, "Unable to remove " + resultFile.getAbsolutePath());
        }
    }

    // Flip configs
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Hands the same holder to the next instance, where onCreate picks it up through
        // getLastCustomNonConfigurationInstance.
        return mRetainedResultData;
    }
    
    /**
     * Update the main UI ListView.
     */
    public void updateUi(boolean removeDialog) {
        // Create arrays for each month
        LinkedHashMap<String, ArrayList<String>> monthlyMap = new LinkedHashMap<String, ArrayList<String>>();
        // Groups keys by month label in mHashMap's order, so groups appear in the order of their
        // first result and rows keep file order inside a group. The label includes the year, so
        // the same month of two years gives two groups.
        Iterator<String> iterator = mHashMap.keySet().iterator();
        
        while(iterator.hasNext()) {
            String key = iterator.next();
            String month = convertMonth(key);

            ArrayList<String> monthArray = monthlyMap.get(month);
            if (monthArray == null) {
                monthArray = new ArrayList<String>();
            }
            
            monthArray.add(key);      
            monthlyMap.put(month, monthArray);
        }
        
        // groups, children and workoutTypes are parallel: groups[g] names a month, children[g][c]
        // is a row text and workoutTypes[g][c] is that row's run kind.
        int i = 0;
        
        // Convert array of keys from the hashmap
        String[] groups = new String[monthlyMap.size()];
        iterator = monthlyMap.keySet().iterator();
        
        while (iterator.hasNext()) {
            String key = iterator.next();
            
            groups[i++] = key;
        }
        
        String[][] children = new String[monthlyMap.size()][];
        String[][] workoutTypes = new String[monthlyMap.size()][];

        i = 0;
        Iterator<ArrayList<String>> iter = monthlyMap.values().iterator();
        ArrayList<String> list = null;
        Object[] a = null;

        // Convert array of values from the hashmap
        while(iter.hasNext()) {
            list = iter.next();
            a = list.toArray();

            children[i] = new String[a.length];
            workoutTypes[i] = new String[a.length];            
            
            for (int j = 0; j < children[i].length; j++) {
                children[i][j] = (String) a[j];
                
                // mHashMap holds only the indexes of non-null, non-empty entries, so result here
                // is a full "id|text" string with a "|" to split on.
                int index = mHashMap.get(children[i][j]);
                String result = mResults[index];
                String resultId = result.substring(0, result.indexOf("|"));
                
                // Looked up by the id text; the kind is null when none was recorded for that id.
                workoutTypes[i][j] = mWorkoutTypes.get(resultId);
            }    
            
            i++;
        }
        
        // Built on the calling thread, which is the scan thread when called from UiUpdater; only
        // attaching it to the list is posted to the UI thread.
        mAdapter = new ResultsExpandableListAdapter(this, groups, children, workoutTypes);
      
        runOnUiThread(new Runnable() {
            public void run() {
                // true only when called from UiUpdater.run, matching the fetching spinner shown by
                // onCreate's scan branch.
                if (removeDialog) { 
                    // Remove the "loading results" dialog
                    removeDialog(FILL_LIST_WAIT_ID);
                }
                
                ExpandableListView list = findViewById(android.R.id.list);          
                list.setAdapter(mAdapter);
            }       
        });
    }  
    
    /**
     * Turns a row text into a group label: the month name, a comma and the first four characters
     * of the text as the year. The parse reads only the leading yyyy-MM-dd part and ignores the
     * rest of the text, so a middle part "-05-" gives Calendar.MONTH 4 and the name "May". If the
     * date does not parse, the label starts with "?", so such rows of one year share a group. The
     * text needs at least four characters.
     */
    private String convertMonth(String date) {
        String result = "?";
        String[] monthNames = new String[]{"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        
        try {
            Date resultDate = format.parse(date);
            Calendar cLocal = Calendar.getInstance();
            cLocal.setTime(resultDate);

            int month = cLocal.get(Calendar.MONTH);
            
            // Calendar.MONTH counts from zero, so 0 to 11 index the twelve names; the check keeps
            // any other value from overrunning the array and leaves "?".
            if (month < 12) {
                result = monthNames[month];
            }
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        
        result += ", " + date.substring(0, 4);
        
        return result;
    }   

    /**
     * Loads all results in the background and populates mHashMap, which
     * is used when populating the list view with results.
     */
    class UiUpdater extends Thread {
        /**
         * Runs once per fresh activity. Each entry's map key is everything after its first "|".
         * Null or empty entries get no key but keep their slot, so indexes in mHashMap still point
         * into mResults. Two entries with identical text share one key, the later index wins, and
         * only one row shows.
         */
        @Override
        public void run() {
            // Null when storage is unmounted or the folder cannot be listed; the map then stays
            // empty and updateUi shows no groups.
            mResults = getAllResults(); // Fetch all results
            
            if (mResults != null) {
                for (int i = 0; i < mResults.length; i++) {
                    if (mResults[i] != null && !mResults[i].equals("")) {
                        mHashMap.put(mResults[i].substring(mResults[i].indexOf("|") + 1), i);
                    }
                }
            }
            
    
            // Keep the loaded data across configuration changes
            mRetainedResultData.mRetainedResults = mResults;
            mRetainedResultData.mRetainedHashMap = mHashMap;
            mRetainedResultData.mRetainedWorkoutTypes = mWorkoutTypes;
            
            // Passing true removes the fetching spinner shown by onCreate; this also runs when
            // loading failed, so the spinner is closed on that path too.
            updateUi(true);
        }    
        
        /**
         * Reads each file only as far as its first interval_run or distance_run start tag. A file
         * with neither tag adds a null entry and is still recorded as an interval run. A file
         * whose parsing throws is logged and adds nothing, so it has no slot at all.
         */
        private String[] getAllResults() {
            ArrayList<String> results = new ArrayList<String>();
            
            try {
                if (!"mounted".equals(Environment.getExternalStorageState())) {
                    
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(PreviousView.this, "Storage not available! Cannot load results", Toast.LENGTH_LONG).show();
                        }                    
                    });
                    
                    return null;
                }
                
                File[] xmlFiles = StartScreen.STORE_LOCATION.listFiles(new XmlFileNameFilter());
                
                if (xmlFiles == null) {
                    // No results found
                    return null;
                }
                
                // Files are ordered by ReversedFileComparator, and that order fixes the indexes in
                // mResults and the order of rows and groups on screen.
                Arrays.sort(xmlFiles, new ReversedFileComparator());
                
                // Fetch result from each found result file
                for(int iF = 0; iF < xmlFiles.length; iF++) {
                    try {
                        File file = xmlFiles[iF];
                        String fileName = file.getName();
                        
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        XmlPullParser xpp = factory.newPullParser();
                        
                        FileInputStream input = new FileInputStream(file);
                        xpp.setInput(input, null);  
                        int eventType = xpp.getEventType();
                        
                        ResultData resultData = new ResultData();
    
                        // The label lets both tag branches leave the while loop directly; a plain
                        // break would only leave the switch.
                        parsing:
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            switch(eventType) {
                            case XmlPullParser.START_DOCUMENT:                        
                                break;
                                
                            case XmlPullParser.START_TAG:
                                String name = xpp.getName();
                                
                                if (name.equals("interval_run")) {
                                    resultData.mDistanceRun = false;
                                    resultData.mResultString = parseResultData(fileName, xpp);
                                    
                                    break parsing;
                                } else if (name.equals("distance_run")) {
                                    resultData.mDistanceRun = true;
                                    resultData.mResultString = parseResultData(fileName, xpp);
                                    
                                    break parsing;
                                }
                            }
                            
                            eventType = xpp.next();
                        }
                        input.close();
    
                        // Added even when null, so each entry's index still matches its file's
                        // place in the sorted order.
                        results.add(resultData.mResultString); // Add to list of results
    
                        // The id is the name up to the first dot, e.g. 12 from 12.xml, and matches
                        // the prefix parseResultData writes into the entry.
                        String fileId = fileName.substring(0, fileName.indexOf("."));
                        String workoutType = resultData.mDistanceRun ? "Distance Run" : "Interval Run"; 
                        mWorkoutTypes.put(fileId, workoutType);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            
            // Convert list of results to an array
            String[] resultArray = new String[results.size()];
            results.toArray(resultArray);
    
            return resultArray;
        }
        
        /**
         * Builds "fileId|when, distance unit, [time]" from the run tag's attributes. The distance
         * is divided by 1000, so 5230 becomes 5.23 before formatting. When the distance_quantity
         * preference is not "km", the value is multiplied by SettingsActivity.KM_TO_MILES and the
         * preference text becomes the unit. A missing distance attribute makes parseDouble throw,
         * and getAllResults then skips the file.
         */
        private String parseResultData(String fileName, XmlPullParser xpp) {
            String result = "";
            
            // The unit preference is read on every call, so each row uses the setting in force at
            // scan time.
            SharedPreferences settings = getSharedPreferences("TimeRunnerPrefs", MODE_PRIVATE);
            String distanceQuantity = settings.getString("distance_quantity", "km");
                    
            String fileId = fileName.substring(0, fileName.indexOf("."));
            
            String date = xpp.getAttributeValue(null, "when");
            
            String distanceString = xpp.getAttributeValue(null, "distance");
            String time = xpp.getAttributeValue(null, "time");
    
            double distance = Double.parseDouble(distanceString) / 1000;
    
            if (!distanceQuantity.equals("km")) {
                // Kilometres to miles
                distance = distance * SettingsActivity.KM_TO_MILES;
            }
    
            result = fileId + "|" + date + ", " + ConvertUtils.getOneFractionFormatter().format(distance) + " " + distanceQuantity + ", [" + time + "]";    
           
            return result;
        }             
    }

    /**
     * Loads one result file with a DOM parser, fills GpsTracker's static route fields from it and
     * starts ResultsView with the run's figures as extras.
     */
    class PrevParser extends Thread {
        /**
         * Volatile because onCancel sets it on the UI thread while run reads it on this thread.
         */
        public volatile boolean mStop;
        
        private int runId;
        
        public PrevParser(int runId) {
            this.runId = runId;
            
            mStop = false;
        }

        @Override
        public void run() {
            // Declared outside the try so the finally block can close the stream and decide
            // whether to launch.
            FileInputStream fis = null;
            Intent intent = null;
            
            try {
                // GpsTracker is reset first, so nothing from a previously opened result carries
                // over. The four limits set here are the defaults that stay when the file has no
                // full set of four.
                GpsTracker.locations.clear();
                GpsTracker.colorRouteChanges.clear();
                GpsTracker.colorRouteFinished = false;
                GpsTracker.firstRouteInterval = -1;
                GpsTracker.limitOne = 3.50f;
                GpsTracker.limitTwo = 4.50f;
                GpsTracker.limitThree = 5.0f;
                GpsTracker.limitFour = 6.0f;

                if (!"mounted".equals(Environment.getExternalStorageState())) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(PreviousView.this, "Storage not available! Cannot load result", Toast.LENGTH_LONG).show();
                        }                    
                    });
                    return; // Storage not mounted.
                }

                // The file name is the run id plus .xml, the same name deleteResult removes.
                fis = new FileInputStream(new File(StartScreen.STORE_LOCATION, this.runId + ".xml"));
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(fis);
                // distance_run is checked before interval_run, so a file holding both opens as a
                // distance run.
                NodeList distanceListResults = document.getElementsByTagName("distance_run");

                if (distanceListResults.getLength() > 0) {
                    intent = parseDistanceRun(distanceListResults);
                } else {
                    NodeList intervalListResults = document.getElementsByTagName("interval_run");

                    if (intervalListResults.getLength() > 0) {
                        intent = parseIntervalRun(intervalListResults);
                    } else {
                        // No known run type in the file
                        return;
                    }
                }
                
                // A cancel during the parse stops here, before locations are read; the finally
                // block still closes the spinner and the stream.
                if (mStop) {
                    return;
                }
                
                // Read locations
                ArrayList<Location> locations = new ArrayList<Location>();
                // Only the first locations element is read, and each of its element children must
                // carry numeric latitude and longitude attributes or the whole load fails.
                NodeList locationListResults = document.getElementsByTagName("locations");
                
                if (locationListResults.getLength() > 0) {
                    Node locationsNode = locationListResults.item(0);
                    
                    if (locationsNode.getNodeType() == Node.ELEMENT_NODE) {
                        NodeList locationList = locationsNode.getChildNodes();
                        
                        // GpsTracker.locations is replaced only here; without a locations element
                        // it stays the list cleared at the start.
                        if (locationList.getLength() > 0) {
                            for (int i = 0; i < locationList.getLength(); i++) {
                                if (locationList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                                    Location location = new Location(LocationManager.GPS_PROVIDER);
                                    location.setLatitude(Double.parseDouble(((Element) locationList.item(i)).getAttribute("latitude")));
                                    location.setLongitude(Double.parseDouble(((Element) locationList.item(i)).getAttribute("longitude")));
                                    
                                    locations.add(location);
                                }
                            }
                            
                            GpsTracker.locations = locations;
                        }                        
                    }
                }
            } catch (Exception e) {
                // Any failure, including a number that does not parse, discards the intent so a
                // partly read result is never shown.
                intent = null;
                
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(mContext, "Error loading result file...", Toast.LENGTH_SHORT).show();
                    }
                    
                });
                
                Log.e(TAG, "Got exception, not sending to result activity");
                Log.e(TAG, e.getMessage(), e);
            } finally {
                // This runs on every exit path, including the early returns and exceptions, so the
                // "Loading result..." spinner never stays open. Managed dialogs belong to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        removeDialog(OPEN_SINGLE_WAIT_ID);
                    }
                });
                
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            
                // Checked last, so a cancel that arrives after parsing still prevents the launch.
                if (!mStop && intent != null) {
                    startActivity(intent);                
                }
            }   
        }
   
        /**
         * Reads only the first element node in the list, since the loop breaks after it. Missing
         * attributes come back as empty strings, so a missing numeric attribute such as highValue
         * throws and ends the load, while a missing intervalLaps yields a single empty lap.
         */
        private Intent parseIntervalRun(NodeList list) {
            Intent intent = new Intent(PreviousView.this, ResultsView.class);
            
            for (int i = 0; i < list.getLength(); i++) {
                Node intervalrun = list.item(i);
                
                if (intervalrun.getNodeType() == Node.ELEMENT_NODE) {
                    
                    Element intervalRunElement = (Element) intervalrun;
                    
                    String totalTime = intervalRunElement.getAttribute("time");
                    float distance = Float.parseFloat(intervalRunElement.getAttribute("distance"));
                    String runPace = intervalRunElement.getAttribute("pace");
                    String lowPace = intervalRunElement.getAttribute("lowPace");
                    float hValue = Float.parseFloat(intervalRunElement.getAttribute("highValue"));
                    float lValue = Float.parseFloat(intervalRunElement.getAttribute("lowValue"));
                    int reps = Integer.parseInt(intervalRunElement.getAttribute("repititionsValue"));
                    String sIntervalChoice = intervalRunElement.getAttribute("intervalChoice");
                    String sLaps = intervalRunElement.getAttribute("intervalLaps");
                    // The chart link is stored with escaped ampersands; restoring them lets
                    // Uri.parse split the query into separate parameters.
                    String sRoute = intervalRunElement.getAttribute("chartString").replace("&amp;", "&");
                    String sPaces = intervalRunElement.getAttribute("paces");
                    String sAltitudes = intervalRunElement.getAttribute("altitudes");
                    String firstRouteInterval = intervalRunElement.getAttribute("firstRouteInterval");
                    String sColorRouteChanges = intervalRunElement.getAttribute("colorRouteData");
                    String sColorRouteLimits = intervalRunElement.getAttribute("colorRouteLimits");
                    
                    String[] laps = sLaps.split(";");
                    String[] colorRouteChanges = sColorRouteChanges.split(";");
                    String[] colorRouteLimits = sColorRouteLimits.split(";");
                    
                    ArrayList<String> lapsList = new ArrayList<String>();
                    LinkedHashMap<Integer, Integer> colorRouteChangesMap = new LinkedHashMap<Integer, Integer>();
                    
                    for (int index = 0; index < laps.length; index++) {
                        lapsList.add(laps[index]);
                    }
                    
                    if (!firstRouteInterval.equals("")) {
                        GpsTracker.firstRouteInterval = Integer.parseInt(firstRouteInterval);
                    }
                    
                    // Each ;-separated entry is "interval,color", e.g. "0,1;5,2" gives {0=1, 5=2}.
                    // An entry with a non-numeric part is logged and skipped, and that includes
                    // the single empty entry produced by a missing attribute.
                    for (int index = 0; index < colorRouteChanges.length; index++) {
                        String[] intervalAndColor = colorRouteChanges[index].split(",");
                        
                        try {
                            int interval = Integer.parseInt(intervalAndColor[0]);
                            int color = Integer.parseInt(intervalAndColor[1]);
                            
                            colorRouteChangesMap.put(interval, color);
                        } catch (NumberFormatException e) {
                            Log.w(TAG, e.getMessage(), e);
                        }
                    }
                    
                    GpsTracker.colorRouteChanges = colorRouteChangesMap;
                    
                    // Only a full set of four limits replaces the defaults, e.g.
                    // "3.0;4.0;5.0;6.5"; any other count keeps the values set in run.
                    if (colorRouteLimits.length == 4) {
                        GpsTracker.limitOne = Float.parseFloat(colorRouteLimits[0]);
                        GpsTracker.limitTwo = Float.parseFloat(colorRouteLimits[1]);
                        GpsTracker.limitThree = Float.parseFloat(colorRouteLimits[2]);
                        GpsTracker.limitFour = Float.parseFloat(colorRouteLimits[3]);
                    }
                    
                    GpsTracker.colorRouteFinished = true;
                    
                    ArrayList<Float> paces = new ArrayList<Float>();
                    ArrayList<Double> altitudes = new ArrayList<Double>();

                    // Values from the chart link come first. chd holds altitudes and paces
                    // separated by "|", and the first two characters of the altitude part are
                    // dropped before it is split on commas. Example: chd "ab10,12|5.1,5.3" gives
                    // altitudes 10.0 and 12.0 and paces 5.1 and 5.3.
                    if (!sRoute.isEmpty()) {
                        Uri routeUri = Uri.parse(sRoute);
                        
                        if (routeUri != null) {
                            String chd = routeUri.getQueryParameter("chd");
                            
                            if (chd != null) {
                                String[] data = chd.split("\\|");
                                
                                if (data.length == 2) {
                                    String[] altStrings = data[0].substring(2).split(",");
                                    
                                    for (String altString: altStrings) {
                                        altitudes.add(Double.parseDouble(altString));
                                    }
                                    
                                    String[] paceStrings = data[1].split(",");
                                    
                                    for (String paceString: paceStrings) {
                                        paces.add(Float.parseFloat(paceString));
                                    }
                                }
                            }
                        }
                    }
                           
                    // The paces and altitudes attributes are appended after any chart values, so a
                    // file with both sources yields the two lists joined.
                    if (!sPaces.isEmpty()) {
                        String[] paceStrings = sPaces.split(";");
                        
                        for (String paceString: paceStrings) {
                            paces.add(Float.parseFloat(paceString));
                        }
                    }    
                    
                    if (!sAltitudes.isEmpty()) {
                        String[] altStrings = sAltitudes.split(";");
                        
                        for (String altString: altStrings) {
                            altitudes.add(Double.parseDouble(altString));
                        }
                    }
    
                    
                    // Paces and altitudes travel as serializable list extras and the laps as a
                    // string list, alongside the interval settings read above.
                    intent.putExtra("runMode", "interval");
                    intent.putExtra("totalTime", totalTime);
                    intent.putExtra("totalDistance", distance);
                    intent.putExtra("pace", runPace);
                    intent.putExtra("lowPace", lowPace);
                    intent.putStringArrayListExtra("intervalLaps", lapsList);
                    intent.putExtra("highValue", hValue);
                    intent.putExtra("lowValue", lValue);
                    intent.putExtra("respititionsValue", reps);
                    intent.putExtra("intervalChoice", sIntervalChoice);
                    intent.putExtra("paces", paces);
                    intent.putExtra("altitudes", altitudes);
                    
                    break;
                }
            }
            
            return intent;
        }        

        /**
         * Parses a distance run the same way parseIntervalRun parses an interval run, adding the
         * when date and the mileLaps list and sending the laps under kmLaps; it too reads only the
         * first element node.
         */
        private Intent parseDistanceRun(NodeList list) {
            Intent intent = new Intent(PreviousView.this, ResultsView.class);
            
            for (int i = 0; i < list.getLength(); i++) {
                Node distanceRun = list.item(i);
    
                if (distanceRun.getNodeType() == Node.ELEMENT_NODE) {
                    Element distanceRunElement = (Element) distanceRun;
    
                    String date = distanceRunElement.getAttribute("when");                
                    String totalTime = distanceRunElement.getAttribute("time");
                    float distance = Float.parseFloat(distanceRunElement.getAttribute("distance"));
                    String runPace = distanceRunElement.getAttribute("pace");
                    String lowPace = distanceRunElement.getAttribute("lowPace");
                    String sLaps = distanceRunElement.getAttribute("laps");
                    String sMileLaps = distanceRunElement.getAttribute("mileLaps");
                    String sRoute = distanceRunElement.getAttribute("chartString").replace("&amp;", "&");
                    String sPaces = distanceRunElement.getAttribute("paces");
                    String sAltitudes = distanceRunElement.getAttribute("altitudes");
                    String firstRouteInterval = distanceRunElement.getAttribute("firstRouteInterval");
                    String sColorRouteChanges = distanceRunElement.getAttribute("colorRouteData");
                    String sColorRouteLimits = distanceRunElement.getAttribute("colorRouteLimits");
    
                    // Splitting an empty attribute yields one empty string, so a missing laps or
                    // mileLaps gives a one-item list holding "".
                    String[] laps = sLaps.split(";");
                    String[] mileLaps = sMileLaps.split(";");
                    String[] colorRouteChanges = sColorRouteChanges.split(";");
                    String[] colorRouteLimits = sColorRouteLimits.split(";");
                    
                    ArrayList<String> lapsList = new ArrayList<String>();
                    ArrayList<String> mileLapsList = new ArrayList<String>();                
                    LinkedHashMap<Integer, Integer> colorRouteChangesMap = new LinkedHashMap<Integer, Integer>();
                    
                    for (int index = 0; index < laps.length; index++) {
                        lapsList.add(laps[index]);
                    }
                    
                    for (int index = 0; index < mileLaps.length; index++) {
                        mileLapsList.add(mileLaps[index]);
                    }
                    
                    if (!firstRouteInterval.equals("")) {
                        GpsTracker.firstRouteInterval = Integer.parseInt(firstRouteInterval);
                    }
                    
                    // Same "interval,color" format as in parseIntervalRun; entries with bad
                    // numbers are logged and skipped.
                    for (int index = 0; index < colorRouteChanges.length; index++) {
                        String[] intervalAndColor = colorRouteChanges[index].split(",");
                        
                        try {
                            int interval = Integer.parseInt(intervalAndColor[0]);
                            int color = Integer.parseInt(intervalAndColor[1]);
                            
                            colorRouteChangesMap.put(interval, color);
                        } catch (NumberFormatException e) {
                            Log.w(TAG, e.getMessage(), e);
                        }
                    }
                    
                    GpsTracker.colorRouteChanges = colorRouteChangesMap;
                    
                    if (colorRouteLimits.length == 4) {
                        GpsTracker.limitOne = Float.parseFloat(colorRouteLimits[0]);
                        GpsTracker.limitTwo = Float.parseFloat(colorRouteLimits[1]);
                        GpsTracker.limitThree = Float.parseFloat(colorRouteLimits[2]);
                        GpsTracker.limitFour = Float.parseFloat(colorRouteLimits[3]);
                    }
                    
                    GpsTracker.colorRouteFinished = true;
                    
                    ArrayList<Float> paces = new ArrayList<Float>();
                    ArrayList<Double> altitudes = new ArrayList<Double>();

                    // Chart values come first, then the paces and altitudes attributes are
                    // appended, in the same order as in parseIntervalRun.
                    if (!sRoute.isEmpty()) {
                        Uri routeUri = Uri.parse(sRoute);
                        
                        if (routeUri != null) {
                            String chd = routeUri.getQueryParameter("chd");
                            
                            if (chd != null) {
                                String[] data = chd.split("\\|");
                                
                                if (data.length == 2) {
                                    String[] altStrings = data[0].substring(2).split(",");
                                    
                                    for (String altString: altStrings) {
                                        altitudes.add(Double.parseDouble(altString));
                                    }
                                    
                                    String[] paceStrings = data[1].split(",");
                                    
                                    for (String paceString: paceStrings) {
                                        paces.add(Float.parseFloat(paceString));
                                    }
                                }
                            }
                        }
                    }
                           
                    if (!sPaces.isEmpty()) {
                        String[] paceStrings = sPaces.split(";");
                        
                        for (String paceString: paceStrings) {
                            paces.add(Float.parseFloat(paceString));
                        }
                    }    
                    
                    if (!sAltitudes.isEmpty()) {
                        String[] altStrings = sAltitudes.split(";");
                        
                        for (String altString: altStrings) {
                            altitudes.add(Double.parseDouble(altString));
                        }
                    }
    
                    intent.putExtra("runMode", "distance");
                    intent.putExtra("when", date);
                    intent.putExtra("totalTime", totalTime);
                    intent.putExtra("totalDistance", distance);
                    intent.putExtra("pace", runPace);
                    intent.putExtra("lowPace", lowPace);
                    intent.putStringArrayListExtra("kmLaps", lapsList);
                    intent.putStringArrayListExtra("mileLaps", mileLapsList);
                    intent.putExtra("paces", paces);
                    intent.putExtra("altitudes", altitudes);
                    
                    break;
                }
            }
            
            return intent;
        }        
    }
    
    class GpxExporter extends Thread {
        protected boolean mStop;
        
        private int mResultId;

        /**
         * Holds the result id chosen in onContextItemSelected; onCancel raises mStop while this
         * thread is alive.
         */
        public GpxExporter(int resultId) {
            mResultId = resultId;
            mStop = false;
        }

        @Override
        public void run() {

        }
    }
    
    class KmlExporter extends Thread {
        protected boolean mStop;
        
        private int mResultId;
        
        /**
         * Same id and stop-flag handling as GpxExporter, started for the KML export choice.
         */
        public KmlExporter(int resultId) {
            mResultId = resultId;
            mStop = false;
        }
        
        @Override
        public void run() {

        }
    }
    
    /**
     * Passed across configuration changes by onRetainCustomNonConfigurationInstance. UiUpdater.run
     * and deleteResult set all three fields together, and a non-null mRetainedResults tells
     * onCreate to skip the scan.
     */
    class RetainedResultData {
        public String[] mRetainedResults;
        public LinkedHashMap<String, Integer> mRetainedHashMap;
        public HashMap<String, String> mRetainedWorkoutTypes;
    }
    
    /**
     * Scratch values for one file in getAllResults; mResultString stays null and mDistanceRun
     * false when the file has neither run tag.
     */
    class ResultData {
        public boolean mDistanceRun;
        public String mResultString;
    }
}
