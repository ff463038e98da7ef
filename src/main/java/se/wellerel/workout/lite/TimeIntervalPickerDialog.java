/*
 * Lets the user edit minutes and seconds in two fields, each stepped by plus and minus buttons. A
 * tap steps once. Holding a button starts a LongClickHandler thread that repeats the step every
 * 150 ms until release. The hold and the click that follows it share the mLongClicked and
 * mReleased flags, so the release click ends the repeat instead of stepping. Save parses both
 * fields and, if each is below 60, reports them with the constructor's button id to
 * IntervalRun.reportTimeSave. The title tracks the current fields.
 */
package se.wellerel.workout.lite;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.text.NumberFormat;

/**
 * A picker dialog for choosing a time interval that is reported back to the
 * parent context.
 */
public class TimeIntervalPickerDialog extends Dialog
        implements View.OnClickListener, View.OnLongClickListener {
    private IntervalRun mContext;

    private EditText mInputMinutes;

    private EditText mInputSeconds;

    /**
     * Passed back unchanged in reportTimeSave, so the caller can tell which of its values this
     * dialog was editing.
     */
    private int mButtonId;

    private int mMinutes;

    private int mSeconds;

    private NumberFormat mTimeDf;

    public TimeIntervalPickerDialog(IntervalRun context, int minutes, int seconds, int buttonId) {
        super(context, true, (DialogInterface.OnCancelListener) null);
        setContentView(R.layout.time_picker);

        mContext = context;
        mButtonId = buttonId;
        // The same formatter is used for the fields and for the title, so the stepped values and
        // the title look alike.
        mTimeDf = ConvertUtils.getTwoIntFormatter();

        mMinutes = minutes;
        mInputMinutes = findViewById(R.id.time_picker_input_minutes);
        mInputMinutes.setText(mTimeDf.format(mMinutes));

        mSeconds = seconds;
        mInputSeconds = findViewById(R.id.time_picker_input_seconds);
        mInputSeconds.setText(mTimeDf.format(mSeconds));

        this.setTitle("Choose interval");

        Button buttonSave = findViewById(R.id.time_picker_save);
        buttonSave.setOnClickListener(this);
        Button buttonCancel = findViewById(R.id.time_picker_cancel);
        buttonCancel.setOnClickListener(this);

        Button increase_s = findViewById(R.id.time_picker_increment_seconds);
        increase_s.setOnClickListener(this);
        increase_s.setOnLongClickListener(this);

        Button increase_m = findViewById(R.id.time_picker_increment_minutes);
        increase_m.setOnClickListener(this);
        increase_m.setOnLongClickListener(this);

        Button decrease_s = findViewById(R.id.time_picker_decrement_seconds);
        decrease_s.setOnClickListener(this);
        decrease_s.setOnLongClickListener(this);

        Button decrease_m = findViewById(R.id.time_picker_decrement_minutes);
        decrease_m.setOnClickListener(this);
        decrease_m.setOnLongClickListener(this);
        
        // Both flags start false, so the first tap steps normally.
        mLongClicked = false;
        mReleased = false;
    }

    public void onClick(View view) {
    	// A set mLongClicked means this click is the release of a held button. It stops the
    	// thread's loop through mReleased and is not counted as a step.
    	if(mLongClicked) {
    		mReleased=true;
    		mLongClicked = false;
    		return;
    	}
        // Empty or non-numeric field text throws here, and the catch abandons the action. On Save
        // this also skips dismiss, so the dialog stays open.
        try {
            switch (view.getId()) {
                case R.id.time_picker_save:
                    mMinutes = Integer.parseInt(mInputMinutes.getText().toString());
                    mSeconds = Integer.parseInt(mInputSeconds.getText().toString());
                    // A field value of 60 or more is not reported, but the dialog still closes
                    // below.
                    if (mMinutes < 60 && mSeconds < 60) {
                        mContext.reportTimeSave(mButtonId, mMinutes, mSeconds);
                    }
                    dismiss();
                    break;
                case R.id.time_picker_cancel:
                    cancel();
                    break;
                case R.id.time_picker_increment_seconds:
                    int s = Integer.parseInt(mInputSeconds.getText().toString()) + 1;
                    // Stepping wraps within 0 to 59: 59 + 1 gives 60, which becomes 0, and the
                    // decrements below turn -1 into 59.
                    s = s <= 59 ? s : 0;
                    mInputSeconds.setText(mTimeDf.format(s));
                    setNewTitle();
                    break;
                case R.id.time_picker_increment_minutes:
                    int m = Integer.parseInt(mInputMinutes.getText().toString()) + 1;
                    m = m <= 59 ? m : 0;
                    mInputMinutes.setText(mTimeDf.format(m));
                    setNewTitle();
                    break;
                case R.id.time_picker_decrement_seconds:
                    int ds = Integer.parseInt(mInputSeconds.getText().toString()) - 1;
                    ds = ds >= 0 ? ds : 59;
                    mInputSeconds.setText(mTimeDf.format(ds));
                    setNewTitle();
                    break;
                case R.id.time_picker_decrement_minutes:
                    int dm = Integer.parseInt(mInputMinutes.getText().toString()) - 1;
                    dm = dm >= 0 ? dm : 59;
                    mInputMinutes.setText(mTimeDf.format(dm));
                    setNewTitle();
                    break;
            }
        } catch (NumberFormatException ignored) {

        }
    }

    /**
     * The title shows the current fields as minutes:seconds, using the same formatter as the
     * fields. Non-numeric text leaves the title as it was, since the held steps call this on the
     * UI thread where nothing would catch the exception.
     */
    private void setNewTitle() {
        try {
            int m = Integer.parseInt(mInputMinutes.getText().toString());
            int s = Integer.parseInt(mInputSeconds.getText().toString());
            setTitle(mTimeDf.format(m) + ":" + mTimeDf.format(s));
        } catch (NumberFormatException ignored) {

        }
    }

    /**
     * Set by the hold thread on each pass. It marks the next click as a release rather than a tap.
     */
    private boolean mLongClicked;
    /**
     * Set by that release click, and read by the hold thread as its signal to stop looping.
     */
    private boolean mReleased;

    /**
     * Repeats one button's step until release. It reads the field on this thread but posts each
     * change to the UI thread.
     */
    private class LongClickHandler extends Thread {
        private View mView;

        public LongClickHandler(View view) {
            mView = view;
        }

        @Override
        public void run() {
            try {
                // Repeats until onClick sets mReleased after the button is let go.
                while (!mReleased) {
                    //enough time has passed since button down
                    mLongClicked = true;
                    Runnable runOnUI = null;
                    switch (mView.getId()) {
                        case R.id.time_picker_increment_seconds:
                            // The next value is computed here, and the 0 to 59 wrap is applied
                            // inside the Runnable just as in the tap path.
                            final int s = Integer.parseInt(mInputSeconds.getText().toString()) + 1;
                            runOnUI = new Runnable() {
								public void run() {
				                    mInputSeconds.setText(mTimeDf.format(s <= 59 ? s : 0));
				                    setNewTitle();
								}
                            }; 
                            break;
                        case R.id.time_picker_increment_minutes:
                            final int m = Integer.parseInt(mInputMinutes.getText().toString()) + 1;
                            runOnUI = new Runnable() {
								public void run() {
				                    mInputMinutes.setText(mTimeDf.format(m <= 59 ? m : 0));
				                    setNewTitle();
								}
                            };
                            break;
                        case R.id.time_picker_decrement_seconds:
                            final int ds = Integer.parseInt(mInputSeconds.getText().toString()) - 1;
                            runOnUI = new Runnable() {
								public void run() {
									mInputSeconds.setText(mTimeDf.format(ds >= 0 ? ds : 59));
				                    setNewTitle();
								}
                            }; 
                            break;
                        case R.id.time_picker_decrement_minutes:
                            final int dm = Integer.parseInt(mInputMinutes.getText().toString()) - 1;
                            runOnUI = new Runnable() {
								public void run() {
				                    mInputMinutes.setText(mTimeDf.format(dm >= 0 ? dm : 59));
				                    setNewTitle();
								}
                            };
                    }
                	// Views may only be changed on the UI thread, so each step is posted through
                	// the IntervalRun's runOnUiThread.
                	TimeIntervalPickerDialog.this.mContext.runOnUiThread(runOnUI);
                    try {
                        // 150 ms between steps gives roughly six or seven steps per second while
                        // the button is held.
                        Thread.sleep(150);
                    } catch (InterruptedException e) {
                        //ignored
                    }
                }
                // The release may have come between the check and the flag above; the next click
                // is an ordinary one again.
                mLongClicked = false;
            } catch (NumberFormatException ignored) {

            }
        }
    }

    /**
     * mReleased is cleared before the thread starts, so a stop flag left by an earlier hold cannot
     * end this loop at once. Returning false leaves the press unconsumed, so lifting the finger
     * still delivers the click that stops the loop.
     */
    public boolean onLongClick(View view) {
        mReleased = false;
        new LongClickHandler(view).start();
        //did not consume the event
        return false;
    }
}
