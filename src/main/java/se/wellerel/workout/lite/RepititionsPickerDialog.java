/*
 * Lets the user pick a repetition count by typing it or by using the increment and decrement
 * buttons, then passes it back to the IntervalRun that opened it. Taps step the value once in
 * onClick. A long press starts a LongClickHandler thread that keeps stepping and posts each new
 * value to the UI thread, until the click that ends the press sets mReleased. Save hands the value
 * to IntervalRun.reportSave together with the button id given at construction, then dismisses the
 * dialog.
 */
package se.wellerel.workout.lite;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class RepititionsPickerDialog extends Dialog implements View.OnClickListener, View.OnLongClickListener {
    /**
     * The IntervalRun that receives the saved count and runs the long-press updates on its UI
     * thread.
     */
    private IntervalRun mContext;
    private EditText mInputRepititions;
    /**
     * Passed back unchanged to reportSave, so IntervalRun can tell which of its settings this
     * dialog was opened for.
     */
    private int mButtonId = 0;
    /**
     * Set by the repeating thread on each pass; onClick reads it to treat the click that ends a
     * long press as a release rather than one more step.
     */
    private boolean mLongClicked = false;
    /**
     * The stop signal for the repeating thread; only onClick sets it to true, and onLongClick
     * clears it before each new thread starts.
     */
    private boolean mReleased = false;

    public RepititionsPickerDialog(IntervalRun context, int initial, int buttonId) {
        // Cancelable, with no cancel listener, so backing out just closes the dialog without
        // reporting anything.
        super(context, true, (DialogInterface.OnCancelListener) null);
        setContentView(R.layout.repititions_picker);
        this.mContext = context;
        this.mButtonId = buttonId;
        this.mInputRepititions = findViewById(R.id.repititions_picker_input);
        this.mInputRepititions.setText(Integer.toString(initial));
        // Replaced by the current number after the first step.
        setTitle("Choose repetitions");
        Button okButton = findViewById(R.id.repititions_picker_save);
        Button cancelButton = findViewById(R.id.repititions_picker_cancel);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        Button decrementButton = findViewById(R.id.repititions_picker_decrement);
        decrementButton.setOnClickListener(this);
        decrementButton.setOnLongClickListener(this);
        Button incrementButton = findViewById(R.id.repititions_picker_increment);
        incrementButton.setOnClickListener(this);
        incrementButton.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The click that ends a long press only stops the repeating thread
        if (this.mLongClicked) {
            this.mReleased = true;
            this.mLongClicked = false;
            return;
        }
        // Text that does not parse as an int ends up in the empty catch, so the value stays as
        // typed and Save leaves the dialog open.
        try {
            switch (v.getId()) {
                case R.id.repititions_picker_cancel:
                    cancel();
                    return;
                case R.id.repititions_picker_decrement:
                    // The count never goes below 1: from 1, decrement gives 0, which is clamped
                    // back to 1.
                    int decremented = Integer.parseInt(this.mInputRepititions.getText().toString()) - 1;
                    if (decremented < 1) {
                        decremented = 1;
                    }
                    this.mInputRepititions.setText(Integer.toString(decremented));
                    setTitle(Integer.toString(decremented));
                    return;
                case R.id.repititions_picker_increment:
                    int incremented = Integer.parseInt(this.mInputRepititions.getText().toString()) + 1;
                    this.mInputRepititions.setText(Integer.toString(incremented));
                    setTitle(Integer.toString(incremented));
                    return;
                case R.id.repititions_picker_save:
                    int reps = Integer.parseInt(this.mInputRepititions.getText().toString());
                    this.mContext.reportSave(this.mButtonId, reps);
                    dismiss();
                    return;
                default:
                    return;
            }
        } catch (NumberFormatException e) {
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long press unconsumed, so Android still delivers a click when
        // the finger lifts; that click is what sets mReleased.
        this.mReleased = false;
        new LongClickHandler(v).start();
        return false;
    }

    /* Repeats the increment or decrement every 150 ms until the button is released */
    private class LongClickHandler extends Thread {
        private View mView;

        public LongClickHandler(View view) {
            this.mView = view;
        }

        @Override
        public void run() {
            try {
                Runnable updater = null;
                // Each pass reads the field's current text again, so held steps build on one
                // another: starting at 5 on increment, the field shows 6, 7, 8 at roughly 150 ms
                // intervals.
                while (!RepititionsPickerDialog.this.mReleased) {
                    RepititionsPickerDialog.this.mLongClicked = true;
                    switch (this.mView.getId()) {
                        case R.id.repititions_picker_decrement:
                            int decremented = Integer.parseInt(RepititionsPickerDialog.this.mInputRepititions.getText().toString()) - 1;
                            // The same floor of 1 as a single tap, so holding decrement settles at
                            // 1.
                            final int saveReps = decremented < 1 ? 1 : decremented;
                            updater = new Runnable() {
                                @Override
                                public void run() {
                                    RepititionsPickerDialog.this.mInputRepititions.setText(Integer.toString(saveReps));
                                    RepititionsPickerDialog.this.setTitle(Integer.toString(saveReps));
                                }
                            };
                            break;
                        case R.id.repititions_picker_increment:
                            final int incremented = Integer.parseInt(RepititionsPickerDialog.this.mInputRepititions.getText().toString()) + 1;
                            updater = new Runnable() {
                                @Override
                                public void run() {
                                    RepititionsPickerDialog.this.mInputRepititions.setText(Integer.toString(incremented));
                                    RepititionsPickerDialog.this.setTitle(Integer.toString(incremented));
                                }
                            };
                            break;
                    }
                    // The field and the title are views, so the new value is written through
                    // runOnUiThread and not from this thread.
                    RepititionsPickerDialog.this.mContext.runOnUiThread(updater);
                    try {
                        Thread.sleep(150L);
                    } catch (InterruptedException e) {
                    }
                }
                // The release may have come between the check and the flag above; the next click
                // is an ordinary one again.
                RepititionsPickerDialog.this.mLongClicked = false;
            } catch (NumberFormatException e) {
            }
        }
    }
}
