/*
 * Shows a dialog where the user types a distance and ticks a half-way box. On save, the typed
 * value and the box state go to the DistanceRun that opened it, through reportSave. Save always
 * closes the dialog, and Cancel cancels it.
 */
package se.wellerel.workout.lite;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class TargetDistancePickerDialog extends Dialog
        implements View.OnClickListener {
    private DistanceRun mContext;

    private EditText mInputDistance;

    private CheckBox mCheckBox;

    public TargetDistancePickerDialog(DistanceRun context, boolean halfWayChecked) {
        super(context, true, (DialogInterface.OnCancelListener) null);
        setContentView(R.layout.distance_notify_picker);

        mContext = context;
        mInputDistance = findViewById(R.id.distance_notify_picker_input);

        this.setTitle("Choose distance");

        Button buttonSave = findViewById(R.id.distance_notify_picker_save);
        buttonSave.setOnClickListener(this);
        Button buttonCancel = findViewById(R.id.distance_notify_picker_cancel);
        buttonCancel.setOnClickListener(this);

        mCheckBox = findViewById(R.id.distance_notify_picker_half_way_checkbox);
        // The box starts in the state the caller passed in, so reopening the dialog shows the
        // previous choice.
        mCheckBox.setChecked(halfWayChecked);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.distance_notify_picker_save:
                // Commas become dots so that input such as "5,5" parses as 5.5 and not as an
                // error.
                String distance = mInputDistance.getText().toString().replace(",", ".");
                if (!distance.equals("")) {
                    try {
                        // Text that does not parse as a float is swallowed by the empty catch, so
                        // nothing is reported.
                        float f = Float.parseFloat(distance);
                        boolean half = mCheckBox.isChecked();
                        
                        mContext.reportSave(f, half);
                    } catch (Exception e) {
                    }
                }
                // Reached for empty, unparsable and valid input alike, so Save never leaves the
                // dialog open.
                dismiss();
                break;
            case R.id.distance_notify_picker_cancel:
                cancel();
                break;
        }
    }
}
