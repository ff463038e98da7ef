/*
 * Shows past workouts as an expandable list: each group row gets its label plus a summary of
 * workout count and total distance, and each child row gets its first 16 characters on one line
 * with the workout type and the rest of the row below. The constructor reads the distance unit
 * from the TimeRunnerPrefs preferences and sums every group's distance once, by parsing that
 * number out of the child strings. The getters then just index the three arrays passed in, so
 * childrenRows must have an entry for each group and workTypes must match childrenRows element for
 * element.
 */
package se.wellerel.workout.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;

public class ResultsExpandableListAdapter extends BaseExpandableListAdapter {
    Context mContext;
    private String[] mGroups;
    private String[][] mChildren;
    /**
     * Total distance per group, worked out once in the constructor and indexed by group position
     * in getGroupView.
     */
    private Float[] mGroupDistances;
    private String[][] mWorkoutTypes;
    private int mGroupLeftPadding = 0;
    /**
     * Used both to find where the distance ends in a child row and as the unit shown after each
     * group's total.
     */
    private String mDistanceQuantity = "";

    public ResultsExpandableListAdapter(Context context, String[] groupRows, String[][] childrenRows, String[][] workTypes) {
        this.mContext = context;
        this.mGroups = groupRows;
        this.mChildren = childrenRows;
        this.mWorkoutTypes = workTypes;
        this.mGroupDistances = new Float[groupRows.length];
        SharedPreferences prefs = context.getSharedPreferences("TimeRunnerPrefs", 0);
        // Defaults to "km" when the preference is missing.
        this.mDistanceQuantity = prefs.getString("distance_quantity", "km");
        Float totalDistance = 0.0f;
        // Sum the distance of each child row, which starts at index 18 and ends at the unit
        for (int i = 0; i < this.mGroups.length; i++) {
            for (int e = 0; e < this.mChildren[i].length; e++) {
                String row = this.mChildren[i][e];
                // The number runs from index 18 to the first occurrence of the unit; a row without
                // the unit gives an index of -1 and substring throws, so the list cannot be built.
                String distanceText = row.substring(18, row.indexOf(this.mDistanceQuantity));
                // Decimal commas become dots before parsing, and Float.parseFloat trims
                // whitespace, so text "5,2 " before "km" adds 5.2.
                totalDistance += Float.parseFloat(distanceText.replace(",", "."));
            }
            this.mGroupDistances[i] = totalDistance;
            // Reset so each group's total covers only its own rows.
            totalDistance = 0.0f;
        }
        float scale = context.getResources().getDisplayMetrics().density;
        // 36 dp in pixels: at a density of 2.0 this is 72 px for group text, and child text uses
        // half of it, 36 px.
        this.mGroupLeftPadding = (int) (36.0f * scale);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.mChildren[groupPosition][childPosition];
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout ll = new LinearLayout(this.mContext);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(layoutParams);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        String subLine = getChild(groupPosition, childPosition).toString();
        // Index 16 is dropped between the two parts, and the text after it, from index 17, is
        // appended after the workout type and a comma.
        String datePart = subLine.substring(0, 16);
        String rest = subLine.substring(17);
        TextView textView = new TextView(this.mContext);
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        textView.setPadding(this.mGroupLeftPadding / 2, 5, 0, 0);
        textView.setTextSize(22.0f);
        textView.setTextColor(-13805453);
        textView.setText(datePart);
        ll.addView(textView, 0, dateParams);
        LinearLayout.LayoutParams detailsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView details = new TextView(this.mContext);
        details.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        details.setPadding(this.mGroupLeftPadding / 2, 0, 0, 10);
        details.setTextSize(14.0f);
        details.setTextColor(-13805453);
        details.setText(this.mWorkoutTypes[groupPosition][childPosition] + ", " + rest);
        ll.addView(details, 1, detailsParams);
        return ll;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.mChildren[groupPosition].length;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.mGroups[groupPosition];
    }

    @Override
    public int getGroupCount() {
        return this.mGroups.length;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout ll = new LinearLayout(this.mContext);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(layoutParams);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        ll.setBackgroundColor(-1707338);
        LinearLayout.LayoutParams monthParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView month = new TextView(this.mContext);
        month.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        month.setPadding(this.mGroupLeftPadding, 5, 0, 0);
        month.setTextSize(25.0f);
        month.setTextColor(-13805453);
        month.setText(getGroup(groupPosition).toString());
        ll.addView(month, 0, monthParams);
        LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The total is formatted by the formatter from ConvertUtils.getOneFractionFormatter.
        NumberFormat formatter = ConvertUtils.getOneFractionFormatter();
        TextView textView = new TextView(this.mContext);
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        textView.setPadding(this.mGroupLeftPadding, 0, 0, 10);
        textView.setTextSize(14.0f);
        textView.setTextColor(-13805453);
        textView.setText(getChildrenCount(groupPosition) + " workouts, " + formatter.format(this.mGroupDistances[groupPosition]) + " " + this.mDistanceQuantity);
        ll.addView(textView, 1, summaryParams);
        return ll;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are the group and child positions from getGroupId and getChildId.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
