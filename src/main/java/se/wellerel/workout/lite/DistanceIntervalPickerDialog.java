/*
 * Shows a small dialog for typing a distance. Save parses the text and passes the number, together
 * with the button id from the constructor, to IntervalRun.reportSave; Cancel cancels the dialog.
 */
package se.wellerel.workout.lite;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class DistanceIntervalPickerDialog extends Dialog implements View.OnClickListener {

	private IntervalRun mContext;
	/**
	 * Id of the button that opened the dialog, returned unchanged with the value so the caller
	 * knows which interval to update.
	 */
	private int mButtonId;

	private EditText mInputDistance;

	public DistanceIntervalPickerDialog(IntervalRun context, int buttonId) {
		super(context, true, (DialogInterface.OnCancelListener) null);
		setContentView(R.layout.distance_picker);
		mContext = context;
		mButtonId = buttonId;

		mInputDistance = findViewById(R.id.distance_picker_input);

		setTitle("Choose interval");

		Button saveButton = findViewById(R.id.distance_picker_save);
		saveButton.setOnClickListener(this);

		Button cancelButton = findViewById(R.id.distance_picker_cancel);
		cancelButton.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.distance_picker_save:
			float intDistance = 0;
			// A decimal comma becomes a dot so "2,5" parses as 2.5; empty or unparsable text skips
			// reportSave, but the dialog is still dismissed.
			String distance = mInputDistance.getText().toString().replace(",",
					".");
			if (!distance.equals("")) {
				try {
					intDistance = Float.parseFloat(distance);
					mContext.reportSave(mButtonId, intDistance);
				} catch (Exception e) {
				}
			}
			dismiss();
			break;
		case R.id.distance_picker_cancel:
			cancel();
			break;
		}

	}
}
