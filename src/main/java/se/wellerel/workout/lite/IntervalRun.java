/*
 * Runs an interval workout from setup to saved result. The setup form collects low and high
 * targets, given as distances or as times, plus a repetition count, and keeps them in the
 * "TimeRunnerPrefs" preferences. The run starts after a warm-up screen and an optional 15 s
 * countdown. In distance mode, reportUpdate switches between low and high once the covered
 * distance reaches the target. In time mode, IntensityCountDown timers alternate through startLow
 * and startHigh. Both paths share mCurrentMode, mFinishedReps, the lap lists and the pace strings
 * that DataCollector samples, and both end in finishWorkOut, which hands the data to ResultsView
 * and XmlSaver.
 */
package se.wellerel.workout.lite;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Map;

/**
 * The radio group on the setup form calls onCheckedChanged here, which switches the form between
 * distance and time input.
 */
public class IntervalRun extends BaseFitActivity implements RadioGroup.OnCheckedChangeListener {
	
	/**
	 * Menu item ids, created in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	private static final int FINISH_EARLY_ID = 65;
	private static final int ABORT_ID = 55;
	
	/* True if distances are shown in miles */
	private boolean mTransformDistance = false;
	/**
	 * Created in onCreate and started in onResume while no run is active. Counting is switched on
	 * in startIntervalRun, and tracking is stopped at the final repetition and in onDestroy.
	 */
	private GpsTracker mGpsTracker;
	/**
	 * Raw momentary pace samples in milliseconds per distance unit. reportUpdate shows their
	 * getMean result, and the list is cleared when each run starts.
	 */
	private MyArrayList<Float> mMomentaryValues = new MyArrayList<Float>();
	/**
	 * Base time for getCurrentPace, moved forward on each call and reset by setSpeedBaseTime.
	 */
	private long mLastTimePaceChecked;
	/**
	 * Time of the previous reportUpdate that had a positive total. Zero means there is no previous
	 * update, so the first update produces no momentary pace.
	 */
	private long mMomentaryPaceLastTime;
	private ActivityRecognitionClient mActivityApiClient;
	private PendingIntent mActivityRecognitionPendingIntent;
	
	/* Used to transform between interval choice (time/distance) */
	protected enum IntervalChoice {
		TIME,
		DISTANCE
	}
	
	/* For knowing what high/low intensity time to reset after. */
	private enum IntervalMode {
		HIGH,
		LOW
	}
	
	private IntervalChoice mIntervalChoice; // Chosen interval type (time or distance)
	protected IntervalMode mCurrentMode; // Current mode (Low or high intensity)
	/**
	 * Incremented when a high interval ends. The run finishes once it reaches mRepititionsValue.
	 */
	protected int mFinishedReps = 0;	 // Currently finished repititions
	/**
	 * -1 means no icon has been drawn for the current layout. 0, 1 and 2 select the red, yellow
	 * and green icons in displayGpsStatus.
	 */
	protected int mGpsStatus = -1;
	/**
	 * Dialog id for the spinner that is shown while finishWorkOut prepares results.
	 */
	protected static final int FINISH_RUN_ID = 0;
	
	private TextView mLowText, mHighText; // Distance high, low or time high, low text
	private float mReportedLowDistance, mReportedHighDistance;	// Reported distance values
	private int mReportedLowMinutes, mReportedLowSeconds, mReportedHighMinutes, mReportedHighSeconds; // Time values
	private int mReportedReps; // Reported repititions 
	/**
	 * Set when the run screen appears. finishWorkOut measures the total elapsed time from it, and
	 * finishWorkOutEarly uses it as the start of a lap when no interval start was recorded.
	 */
	private long mBaseTime; // Base time for chronologger
	
	private Chronometer mChronometer;
	private TextView mUntilChange, mRepititionsCount, mLowPaceText, mHighPaceText;
	private TextView mCurrentLowPace, mCurrentHighPace, mLowPaceUnit, mHighPaceUnit;
	/**
	 * Used only in time mode. A new timer replaces it at every switch, and it is cancelled in
	 * finishWorkOut and onDestroy.
	 */
	private IntensityCountDown mICD; // Current countdown timer
	/**
	 * True before the start button is accepted and again after finishWorkOut. It gates the GPS
	 * restart in onResume, the back key and the home button.
	 */
	private boolean mStopped = true;
	/**
	 * Total distance, in display units, at which the current distance-mode interval began. It is
	 * set to 0 when start is pressed.
	 */
	private Float mLastStart;
	// Keeps information abut what pace option was used, if true use momentary.
	private boolean mUseMomentaryPace;
	
	// Values chosen in the setup form
	private String mHighIntensityString;
	/**
	 * In time mode these hold decimal minutes after the start handler converts them, for example
	 * "02:30" becomes "2.5".
	 */
	private String mLowIntensityString;
	/**
	 * Parsed setup values. Distances are in the displayed unit until finishWorkOut converts miles
	 * back to kilometres.
	 */
	private Integer mRepititionsValue;
	private Float mLowValue, mHighValue;
	
	/**
	 * "km" by default. The value "miles" turns on mTransformDistance in onCreate.
	 */
	private String mDistanceQuantity;
	
	/* Pace values for high/low */
	protected String mHighMinutesPerKm;
	/**
	 * Pace strings in minutes:seconds per displayed unit. The momentary ones stay empty until a
	 * second update with distance has arrived.
	 */
	protected String mLowMinutesPerKm;
	protected String mMomentaryHighMinutesPerKm;
	protected String mMomentaryLowMinutesPerKm;
	
	/* Data collection */
	private ArrayList<Float> mSavedPaces = new ArrayList<Float>();
	/**
	 * Filled by DataCollector with one entry per sample, then read by finishWorkOut after the
	 * collector has been joined.
	 */
	private ArrayList<Double> mSavedAltitude = new ArrayList<Double>();
	/**
	 * Polled by DataCollector after each sleep. It is set true in finishWorkOut and onDestroy, and
	 * set false again just before a new collector starts.
	 */
	private boolean mStopCollecting = false;
	private DataCollector mDc;
	
	private Vibrator mVibrator;
	/**
	 * Android vibrate patterns that alternate off and on durations in milliseconds. Low waits 100
	 * ms and buzzes 1200 ms, high gives three 150 ms buzzes with 100 ms gaps, and end buzzes 3000
	 * ms.
	 */
	private long[] mLowPattern = {100, 1200};
	private long[] mHighPattern = {100, 150, 100, 150, 100, 150};
	private long[] mEndPattern = {100, 3000};
	private MediaPlayer mStartLowMediaPlayer, mStartHighMediaPlayer, mFinalStopMediaPlayer;
	/**
	 * A dim screen wake lock, acquired in onResume and released in onPause, so it is held only
	 * while the activity is in the foreground.
	 */
	private PowerManager.WakeLock mWakeLock;

	// Set when the activity is destroyed.
	private boolean mAborted;
	
	/**
	 * True from startIntervalRun until finishWorkOut. It makes both finish paths run at most once,
	 * and it rejects an early finish before a run has started.
	 */
	private boolean mRunning;
	
	/* Distance */
	private float mLowDistance, mHighDistance;
	
	/* Time */
	private long mLowTime, mHighTime;
		
	/* Start times of the current low/high intervals */
	private long mLastLowStart, mLastHighStart;
	/* Distance of last distance change */
	private float mLastDistanceChange;
	
	/* Lap times and lap distances for intervals */
	private ArrayList<Long> mIntervalTimes = new ArrayList<Long>();
	/**
	 * Time-mode lap distances in meters, one entry per switch, alternating low and high.
	 * mIntervalTimes above holds distance-mode lap durations in the same alternating order.
	 */
	private ArrayList<Float> mIntervalDistances = new ArrayList<Float>();
	
	/**
	 * Feedback options read from preferences in onCreate. The vibration and sound helpers return
	 * early when these are off, and mUseCountdown adds the 15 s countdown before the run.
	 */
	private boolean mUseVibrator;
	private boolean mPlaySound;
	private boolean mUseCountdown;
	
	/**
	 * Formatters from ConvertUtils: the first is used for distances, the second for the minute and
	 * second fields of times and paces.
	 */
	private NumberFormat mDistanceDf;
	private NumberFormat mTimeDf;
	
	/** 
	 * Sets up the ui.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.interval_settings_screen);
		
		// Adds the up arrow and title, and enables the custom view that later holds the GPS status
		// icon.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle("Interval Run");
			actionBar.setDisplayShowCustomEnabled(true);
		}		
		
		// Selects radio button
		RadioGroup rg = findViewById(R.id.interval_radio_group);
		// The button is checked before the listener is attached, so this initial check does not
		// reach onCheckedChanged. setDistanceContent is called explicitly further down instead.
		rg.check(R.id.interval_radio_distance);
		rg.setOnCheckedChangeListener(this);
		
		// Sets distance mode
		mIntervalChoice = IntervalChoice.DISTANCE;
		
		// Gets views
		mHighText = findViewById(R.id.high_intensity_text);
		mLowText = findViewById(R.id.low_intensity_text);
		
		// Sets click listeners for the setup buttons.
		Button button = findViewById(R.id.low_intensity_value);
		// All three value buttons share one listener, which opens the picker that fits the button
		// and the current mode.
		button.setOnClickListener(mSetupClickListener);	
		button = findViewById(R.id.high_intensity_value);
		button.setOnClickListener(mSetupClickListener);
		button = findViewById(R.id.repititions_value);
		button.setOnClickListener(mSetupClickListener);
		
		button = findViewById(R.id.interval_settings_start_button);
		// The start button leads to the warm-up screen once the entered values pass validation.
		button.setOnClickListener(mWarmUpClickListener);
		
		// Defaults when nothing is stored yet: 1 for each distance, 2:00 low, 4:30 high and 4
		// repetitions.
		SharedPreferences prefs = getSharedPreferences("TimeRunnerPrefs", 0);
		mReportedLowDistance = prefs.getFloat("preset_low_distance", 1);
		mReportedHighDistance = prefs.getFloat("preset_high_distance", 1);
		mReportedLowMinutes = prefs.getInt("preset_low_minutes", 2);
		mReportedLowSeconds = prefs.getInt("preset_low_seconds", 0);
		mReportedHighMinutes = prefs.getInt("preset_high_minutes", 4);
		mReportedHighSeconds = prefs.getInt("preset_high_seconds", 30);
		mReportedReps = prefs.getInt("preset_repititions", 4);
		mUseVibrator = prefs.getBoolean("use_vibration_2", true);
		mPlaySound = prefs.getBoolean("use_sounds_2", false);
		mUseCountdown = prefs.getBoolean("use_countdown_2", false);
		mUseMomentaryPace = prefs.getBoolean("use_momentary_pace", true);
		mDistanceQuantity = prefs.getString("distance_quantity", "km");
		
		LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// The tracker receives the preferences and the activity, so it can read settings and
		// report back.
		mGpsTracker = GpsTracker.getIntervalDefault(this, lm, prefs);
		mVibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
		
		mDistanceDf = ConvertUtils.getTwoFractionFormatter();
		mTimeDf = ConvertUtils.getTwoIntFormatter();

		// Sets media player sounds
		mStartLowMediaPlayer = MediaPlayer.create(this, R.raw.start_low);
		// One player per cue, played by playSound and released in onDestroy.
		mStartHighMediaPlayer = MediaPlayer.create(this, R.raw.start_high);
		mFinalStopMediaPlayer = MediaPlayer.create(this, R.raw.final_stop);
		
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "tr:TimeRunnerIntervalWakeLock");

		// This must be set before setDistanceContent below, so the labels name the right unit.
		mTransformDistance = mDistanceQuantity.equals("miles");
		
        /* Adds correct text to settings screen */
		setDistanceContent();
		
		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// mAborted becomes true only in onDestroy, and mRunning only once the run screen starts.
		mAborted = false;
		mRunning = false;

		Intent intent = new Intent(this, ActivityRecognitionIntentService.class);
		// FLAG_MUTABLE, since Play services hands the result over as the fill-in intent.
		mActivityRecognitionPendingIntent =	PendingIntent.getService(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		mActivityApiClient = ActivityRecognition.getClient(this);
		// Activity updates are requested every 30000 ms and removed in finishWorkOut or onDestroy.
		mActivityApiClient.requestActivityUpdates(30000, mActivityRecognitionPendingIntent);
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		// -1 here means no icon has been drawn yet, so the yellow searching state is shown first.
		if (mGpsStatus == -1) {
			displayGpsStatus(1);
		}

		// Tracking is restarted only while no run is active. During a run onResume leaves the
		// tracker as it is.
		if (mStopped) {
			mGpsTracker.updateAccuracy();
			mGpsTracker.startTracking();
		}
		// Paired with the release in onPause.
		mWakeLock.acquire();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mWakeLock.release();
	}
	
	/**
	 * Stops the media players and gps loggers etc.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops and clears the tracker whether or not a run is in progress, which also covers the
		// abort menu path that ends in finish().
		mGpsTracker.stopTracking(false);
		mGpsTracker.clearTracker();
		
		// A time-mode countdown would otherwise go on firing callbacks after destruction.
		if (mICD != null)
			mICD.cancel();
		// An aborted run ends its collector and activity recognition here.
		mStopCollecting = true;
		if (mDc != null)
			mDc.interrupt();
		mActivityApiClient.removeActivityUpdates(mActivityRecognitionPendingIntent);
    	releaseMediaPlayer(mStartLowMediaPlayer);
    	releaseMediaPlayer(mStartHighMediaPlayer);
    	releaseMediaPlayer(mFinalStopMediaPlayer);
		// Checked by the warm-up countdown, so a countdown that ends after destruction does not
		// start a run.
		mAborted = true;
	}
	
	/**
	 * Called when the different radio buttons are pressed
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each content setter also records the new mIntervalChoice, which the pickers and the
		// start handler read.
		if (checkedId == R.id.interval_radio_distance)
			setDistanceContent();			
		else if (checkedId == R.id.interval_radio_time)
			setTimeContent();
	}

	/**
	 * Sets the content of the setup form with time values
	 */
	private void setTimeContent() {
		mHighText.setText("High in minutes");
		mLowText.setText("Low in minutes");
		Button button = findViewById(R.id.low_intensity_value);
		// The button shows minutes and seconds joined by ":". The start handler later splits the
		// label at that colon.
		button.setText(mTimeDf.format(mReportedLowMinutes) + ":" + mTimeDf.format(mReportedLowSeconds));
		button = findViewById(R.id.high_intensity_value);
		button.setText(mTimeDf.format(mReportedHighMinutes) + ":" + mTimeDf.format(mReportedHighSeconds));
		button = findViewById(R.id.repititions_value);
		button.setText(Integer.toString(mReportedReps));		
		// Switching modes keeps the stored values for both modes, so toggling back shows the
		// earlier numbers again.
		mIntervalChoice = IntervalChoice.TIME;		
	}	
	/**
	 * Sets the content of the setup form with distance values
	 */
	private void setDistanceContent() {
		// Only the labels change with the unit. The stored numbers are shown as they are, in
		// whatever unit was active when they were entered.
		if (mTransformDistance) {
			mHighText.setText("High in miles");
			mLowText.setText("Low in miles");
		} else {
			mHighText.setText("High in kilometers");
			mLowText.setText("Low in kilometers");			
		}

		Button button = findViewById(R.id.low_intensity_value);
		button.setText(mDistanceDf.format(mReportedLowDistance));
		button = findViewById(R.id.high_intensity_value);
		button.setText(mDistanceDf.format(mReportedHighDistance));
		button = findViewById(R.id.repititions_value);
		button.setText(Integer.toString(mReportedReps));
		
		mIntervalChoice = IntervalChoice.DISTANCE;
	}

	/**
	 * Picker callback for a time value. It updates the field, the button label and the preferences
	 * for the low or high button. Any other id falls through the switch, and an empty edit is
	 * applied.
	 */
	protected void reportTimeSave(int viewId, int minutes, int seconds) {
		Button button;
		SharedPreferences prefs = getSharedPreferences("TimeRunnerPrefs", 0);
		SharedPreferences.Editor editor = prefs.edit();
		switch (viewId) {
			case R.id.low_intensity_value :
				mReportedLowMinutes = minutes;
				mReportedLowSeconds = seconds;				
				button = findViewById(R.id.low_intensity_value);
				button.setText(mTimeDf.format(mReportedLowMinutes) + ":" + mTimeDf.format(mReportedLowSeconds));
				editor.putInt("preset_low_minutes", minutes);
				editor.putInt("preset_low_seconds", seconds);
				break;
			case R.id.high_intensity_value :
				mReportedHighMinutes = minutes;	
				mReportedHighSeconds = seconds;
				button = findViewById(R.id.high_intensity_value);
				button.setText(mTimeDf.format(mReportedHighMinutes) + ":" + mTimeDf.format(mReportedHighSeconds));
				editor.putInt("preset_high_minutes", minutes);
				editor.putInt("preset_high_seconds", seconds);
				break;
		}
		editor.apply();
	}

	/**
	 * Dialog callback function. Sets text view value to dialog result.
	 * @param viewId
	 * View to set value to. Decides which instance variable to set value to as well.
	 * @param value
	 * Value from dialog
	 */
	protected void reportSave(int viewId, float value) {
		SharedPreferences prefs = getSharedPreferences("TimeRunnerPrefs", 0);
		SharedPreferences.Editor editor = prefs.edit();
		Button button;

		switch (viewId) {
			case R.id.low_intensity_value :
				mReportedLowDistance = value;
				button = findViewById(R.id.low_intensity_value);
				button.setText(mDistanceDf.format(mReportedLowDistance));
				editor.putFloat("preset_low_distance", value);
				break;
			case R.id.high_intensity_value :
				mReportedHighDistance = value;
				button = findViewById(R.id.high_intensity_value);
				button.setText(mDistanceDf.format(mReportedHighDistance));
				editor.putFloat("preset_high_distance", value);
				break;
			case R.id.repititions_value :
				// The count is floored, so 4.7 becomes 4, and the same floored value is persisted.
				mReportedReps = (int) Math.floor(value);
				button = findViewById(R.id.repititions_value);
				button.setText(Integer.toString(mReportedReps));
				editor.putInt("preset_repititions", (int) Math.floor(value));
				break;
		}
		editor.apply();
	}	

	/**
	 * Called when a setup value button is pressed. Displays the matching picker dialog.
	 */
	View.OnClickListener mSetupClickListener = new View.OnClickListener() {
		// The distance picker receives only the view id, while the time and repetition pickers
		// also receive the current values.
		public void onClick(View v) {
			if (v.getId() == R.id.low_intensity_value) {
				if (mIntervalChoice == IntervalChoice.DISTANCE)
					(new DistanceIntervalPickerDialog(IntervalRun.this, v.getId())).show();
				else if (mIntervalChoice == IntervalChoice.TIME)
					(new TimeIntervalPickerDialog(IntervalRun.this, mReportedLowMinutes, mReportedLowSeconds, v.getId())).show();
			} else if (v.getId() == R.id.high_intensity_value) {
				if (mIntervalChoice == IntervalChoice.DISTANCE)
					(new DistanceIntervalPickerDialog(IntervalRun.this, v.getId())).show();
				else if (mIntervalChoice == IntervalChoice.TIME)
					(new TimeIntervalPickerDialog(IntervalRun.this, mReportedHighMinutes, mReportedHighSeconds, v.getId())).show();				
			} else if (v.getId() == R.id.repititions_value) {
				(new RepititionsPickerDialog(IntervalRun.this, mReportedReps, v.getId())).show();
			}
		}
	};

	/**
	 * Called when start button is pressed on interval form.
	 */
	View.OnClickListener mWarmUpClickListener = new View.OnClickListener() {
		// Values are read back from the button labels rather than from the fields, so whatever the
		// labels show is what the run uses.
		public void onClick(View v) {
			Button highIntensity = findViewById(R.id.high_intensity_value);
			Button lowIntensity = findViewById(R.id.low_intensity_value);
			Button repititions = findViewById(R.id.repititions_value);
			
			// Setup values may be formatted with a comma decimal separator, and Float.parseFloat
			// accepts only a dot, so commas are swapped first.
			mHighIntensityString = highIntensity.getText().toString().replace(",", ".");
			mLowIntensityString = lowIntensity.getText().toString().replace(",", ".");
			String repititionsString = repititions.getText().toString();
			
			// Time
			float totalTime;
			// A time label such as "02:30" is turned into decimal minutes: 2 + 30/60 = 2.5, stored
			// as the string "2.5".
			if (mIntervalChoice == IntervalChoice.TIME) {
				if (!mLowIntensityString.equals("")) {
					String[] strings = mLowIntensityString.split(":");
					float minutes = Float.parseFloat(strings[0]);
					float seconds = Float.parseFloat(strings[1]);
					totalTime = minutes + (seconds / 60.0f);
					mLowIntensityString = Float.toString(totalTime);
				}
				if (!mHighIntensityString.equals("")) {
					String[] strings = mHighIntensityString.split(":");
					float minutes = Float.parseFloat(strings[0]);
					float seconds = Float.parseFloat(strings[1]);
					totalTime = minutes + (seconds / 60.0f);
					mHighIntensityString = Float.toString(totalTime);
				}
			}
			
			// An empty label in either mode rejects the start before any parsing is attempted.
			if (mLowIntensityString.equals("") || mHighIntensityString.equals("") || repititionsString.equals("")) {
				Toast.makeText(IntervalRun.this, "Input values not valid", Toast.LENGTH_SHORT).show();
				return;
			}
			
			// A parse failure of any kind, or a value of zero or less, shows the same toast and
			// leaves the setup form in place.
			try {
				mLowValue = Float.parseFloat(mLowIntensityString);
				mHighValue = Float.parseFloat(mHighIntensityString);
				mRepititionsValue = Integer.parseInt(repititionsString);
				if (mLowValue <= 0 || mHighValue <= 0 || mRepititionsValue <= 0) {
					Toast.makeText(IntervalRun.this, "Input values not valid", Toast.LENGTH_SHORT).show();
					return;
				}
			} catch (Exception e) {
				Toast.makeText(IntervalRun.this, "Input values not valid", Toast.LENGTH_SHORT).show();
				return;
			}
			// From here on the back key is blocked and onResume no longer restarts tracking.
			mStopped = false;
			
			// Distance-mode switching measures each interval from this total, so the first low
			// interval counts from zero.
			mLastStart = 0.0f;
			
			// Replacing the layout discards the form. The start area of the warm-up screen gets
			// its own click listener.
			setContentView(R.layout.interval_warmup_screen);		
			LinearLayout linearLayout = findViewById(R.id.interval_warmup_start_button);
			linearLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// With the countdown on, a 15000 ms timer ticks every 500 ms. onTick shows the
					// whole seconds left plus one, so 14500 ms shows 15 and 900 ms shows 1.
					if (mUseCountdown) {
						setContentView(R.layout.interval_count_down_screen);
						// The new layout has no icon, so the status is reset to -1 and redrawn
						// with the previous value.
						int prevStatus = mGpsStatus;
						mGpsStatus = -1;
						displayGpsStatus(prevStatus);
						final TextView countDownText = findViewById(R.id.interval_count_down_text);
						CountDownTimer cdt = new CountDownTimer(15000, 500) {
							@Override
							public void onTick(long millisUntilFinished) {
								countDownText.setText(Long.toString(millisUntilFinished / 1000 + 1));
							}

							@Override
							public void onFinish() {
								// The timer is not cancelled on destroy, so this check keeps a
								// late finish from starting a run.
								if (!mAborted) {
									startVibrator(mLowPattern, VibrateType.LOW);
									playSound(mStartLowMediaPlayer);
									startIntervalRun();
								}
							}
						};
						cdt.start();
					} else {
						startVibrator(mLowPattern, VibrateType.LOW);
						playSound(mStartLowMediaPlayer);
						startIntervalRun();
					}
				}
			});
			// The warm-up layout also needs the GPS icon redrawn.
			int prevStatus = mGpsStatus;
			mGpsStatus = -1;
			displayGpsStatus(prevStatus);
		}
	};
		
	/**
	 * Removes setup screen and replaces it with the current (low intensity)
	 * run screen.
	 */
	private void startIntervalRun() {
		// The run layout replaces the warm-up or countdown screen, so the icon is redrawn and
		// every view reference below is looked up again.
		setContentView(R.layout.interval_run_screen);
		int prevStatus = mGpsStatus;
		mGpsStatus = -1;
		displayGpsStatus(prevStatus);
		
		mChronometer = findViewById(R.id.interval_chronometer);
		
		// The same instant is the chronometer base and the start point for the total time that
		// finishWorkOut computes.
		mBaseTime = SystemClock.elapsedRealtime();
		mChronometer.setBase(mBaseTime);
		mChronometer.start();

		mUntilChange = findViewById(R.id.interval_until_change);
		mRepititionsCount = findViewById(R.id.interval_repititions);
		mLowPaceText = findViewById(R.id.low_pace_interval_text);
		mHighPaceText = findViewById(R.id.high_pace_interval_text);
		mCurrentLowPace = findViewById(R.id.low_pace_interval);
		mCurrentHighPace = findViewById(R.id.high_pace_interval);
		mLowPaceUnit = findViewById(R.id.low_pace_interval_unit);
		mHighPaceUnit = findViewById(R.id.high_pace_interval_unit);
		if (mTransformDistance) {
			mLowPaceUnit.setText("min / mile");
			mHighPaceUnit.setText("min / mile");
		} else {
			mLowPaceUnit.setText("min / km");
			mHighPaceUnit.setText("min / km");
		}

		// Without momentary pace the layout's own labels stay, and reportUpdate shows the average
		// interval pace instead.
		if (mUseMomentaryPace) {
			mLowPaceText.setText("Current low pace");
			mHighPaceText.setText("Current high pace");
		}
		// The run begins in low intensity, so the low pace is highlighted.
		changeActivePace(false);
		
		TextView buttonMode = findViewById(R.id.to_go_interval_unit);
		
		if (mIntervalChoice == IntervalChoice.TIME) {
			buttonMode.setText("minutes");
			
			// Decimal minutes are split for display: 2.5 gives an integer part of 2 and (2.5 % 1)
			// * 60 = 30 seconds.
			String t = mTimeDf.format(mLowValue.intValue()) + ":" + mTimeDf.format((mLowValue % 1) * 60);

			mUntilChange.setText(t);
			// In time mode the first low countdown starts right away. true means there is no
			// finished high interval to record.
			startLow(true);
		}
		else if (mIntervalChoice == IntervalChoice.DISTANCE) {
			// In distance mode no timer runs, and reportUpdate both shows the remaining distance
			// and switches modes.
			if (mTransformDistance)
				buttonMode.setText("miles");
			else
				buttonMode.setText("kilometer");

			String t = mDistanceDf.format(mLowValue);

			mUntilChange.setText(t);				
		}
			
		// Shows the repetition in progress, which is one more than the finished count, for example
		// "1 / 4".
		mRepititionsCount.setText(mFinishedReps + 1 + " / " + mRepititionsValue);

		/* Starts the notification service */
		mCurrentMode = IntervalMode.LOW;
		// Starts the notification service with distance_run false. The service is stopped in
		// finishWorkOut and on abort.
		Intent i = new Intent(this, NotificationService.class);
		i.putExtra("distance_run", false);
		startService(i);
		
		// Reinitialize values
		mLowDistance = 0;
		// A zero start time is treated by finishWorkOutEarly as "no interval begun", and it then
		// falls back to mBaseTime.
		mLastLowStart = 0;
		mMomentaryPaceLastTime = 0;
		mLowTime = 0;
		mHighDistance = 0;
		mLastHighStart = 0;
		mHighTime = 0;
		mLastTimePaceChecked = 0;	
		mLastDistanceChange = 0;
		
		// Counting is switched on only now, after the accumulators above have been reset.
		mGpsTracker.setCounting(true);

		logStart();
		// The flag must be false before the collector starts, otherwise the new thread would
		// return after its first wait.
		mStopCollecting = false;
		mSavedAltitude.clear();
		mSavedPaces.clear();
		mDc = new DataCollector();
		mDc.start();
		// Old momentary samples would otherwise mix into the averages of the new run.
		mMomentaryValues.clear();
		mRunning = true;
	}

	private void logStart() {
		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		firebaseAnalytics.logEvent("interval_start", null);
	}

	private void logEnd(float totalDistance, long time) {
		// Runs with a total below 500 are not logged.
		if (totalDistance < 500)
			return;
		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		Bundle bundle = new Bundle();
		bundle.putFloat("distance", totalDistance);
		bundle.putLong("time", time);
		firebaseAnalytics.logEvent("interval_end", bundle);
	}

	/**
	 * Puts the same instant as the base for getCurrentPace and for both interval start times.
	 */
	public void setSpeedBaseTime() {
		long newTime = SystemClock.elapsedRealtime();
		mLastTimePaceChecked = newTime;
		mLastLowStart = newTime;
		mLastHighStart = newTime;
	}

	/**
	 * Main interval update function. Updates the UI and 
	 * switches between low and high intensity.
	 * @param distance
	 * The distance covered since the last update, in meters
	 * @param totalDistance
	 * The total distance of the run, in meters
	 */
	protected void reportUpdate(float distance, Float totalDistance) {
		String pace = "";
		String momentaryPace = "";
		String simulatedString = "";
		String untilChange = "";

		// Skip this if totalDistance is 0
		Float newTotal = totalDistance / 1000.0f;
		// The distance and total are converted from meters to kilometres, and to miles below when
		// the display uses miles.
		Float newDist = distance / 1000.0f;
		// With a zero total every string stays empty. In distance mode the until-change label is
		// then set to empty text and nothing else changes.
		if (newTotal > 0) {
			if (mTransformDistance) {
				newTotal = newTotal * SettingsActivity.KM_TO_MILES;
				newDist = newDist * SettingsActivity.KM_TO_MILES;
			}

			// Calculates and places the minutes per kilometer
			long currentRead = SystemClock.elapsedRealtime();
		
			long runTime = 0;
			float paceMillis = 0.0f;
			// Pace is the accumulated time of the current mode divided by its accumulated
			// distance. For example, 330000 ms over 1.0 unit gives 330000 ms per unit.
			if (mCurrentMode == IntervalMode.LOW) {
				mLowDistance += newDist;
				runTime = currentRead - mLastLowStart + mLowTime;				
				paceMillis = runTime / mLowDistance;
			} else if (mCurrentMode == IntervalMode.HIGH) {
				mHighDistance += newDist;
				runTime = currentRead - mLastHighStart + mHighTime;
				paceMillis = runTime / mHighDistance;
			}

			// Splitting 330000 ms gives mins = 5 and sec = (330000 - 300000) / 1000 = 30, shown as
			// 5 and 30.
			long mins = (long)(paceMillis / 60000.0f);
			int sec = (int) ((paceMillis - mins * 60000L) / 1000.0f);
			
			// Carries a seconds value of 60 or more into the minutes.
			if (sec > 59) {
				sec = 0;
				mins += 1;
			}
						
			pace = mTimeDf.format(mins) + ":" + mTimeDf.format(sec);
			// Set momentary pace
			if (mMomentaryPaceLastTime != 0 && newDist != 0) {
				float momentaryValue = (currentRead - mMomentaryPaceLastTime) / newDist;
				mMomentaryValues.add(momentaryValue);
				
				momentaryValue = mMomentaryValues.getMean();
				
				long minutes = (long) (momentaryValue / 60000.0f);
				int seconds = (int) ((momentaryValue - minutes * 60000L) / 1000.0f);
				if (seconds > 59) {
					seconds = 0;
					minutes += 1;
				}
				momentaryPace = mTimeDf.format(minutes) + ":" + mTimeDf.format(seconds);
			}
			// The timestamp moves on even when no sample was taken, so the next sample covers only
			// the time since this update.
			mMomentaryPaceLastTime = currentRead;
			
			// DataCollector parses the momentary string for the current mode, so it has to be
			// stored under the right mode.
			if (mCurrentMode == IntervalMode.HIGH) {
				mHighMinutesPerKm = pace;
				mMomentaryHighMinutesPerKm = momentaryPace;
			} else if (mCurrentMode == IntervalMode.LOW) {
				mLowMinutesPerKm = pace;
				mMomentaryLowMinutesPerKm = momentaryPace;
			}
		
			// Update until change counts and color change
			if (mIntervalChoice == IntervalChoice.DISTANCE) {
				if (mCurrentMode == IntervalMode.LOW) {
					float compareTotal = newTotal;
					// diff is the target minus the distance covered in this interval. With a
					// target of 1.0, mLastStart 0.5 and a total of 1.35, the diff is 0.15. At a
					// total of 1.52 it is -0.02 and high starts.
					float diff = mLowValue - (compareTotal - mLastStart);
					if (diff > 0) {
						untilChange = mDistanceDf.format(diff + 0.005f);
					} else {
						// Play high feedback
						startVibrator(mHighPattern, VibrateType.HIGH);
						playSound(mStartHighMediaPlayer);
						
						changeActivePace(true);
						// Resetting mLastStart makes the high interval count from this total.
						mLastStart = compareTotal;
						mLowTime = currentRead - mLastLowStart + mLowTime;
						mLastHighStart = currentRead;
						mCurrentMode = IntervalMode.HIGH;
						// The low lap's duration is added before the high one, which keeps the
						// list alternating low and high as finishWorkOut labels it.
						mIntervalTimes.add(currentRead - mLastLowStart);
						untilChange = "0.00";
					}
				}
				else if (mCurrentMode == IntervalMode.HIGH) {
					float compareTotal = newTotal;
					float diff = mHighValue - (compareTotal - mLastStart);
					if (diff > 0)
						untilChange = mDistanceDf.format(diff + 0.005f);
					else {		
						// A repetition is complete when its high interval ends.
						mFinishedReps++;
						mIntervalTimes.add(currentRead - mLastHighStart);
						if (mFinishedReps < mRepititionsValue) {
							// Play low feedback
							startVibrator(mLowPattern, VibrateType.LOW);
							playSound(mStartLowMediaPlayer);
							changeActivePace(false);

							mLastStart = compareTotal;
							// The new repetition label is applied on the UI thread below.
							simulatedString = mFinishedReps + 1 + " / " + mRepititionsValue;

							mHighTime = currentRead - mLastHighStart + mHighTime;
							mLastLowStart = currentRead;
							mCurrentMode = IntervalMode.LOW;
						} else {
							// Tracking stops before the total is read, and the GPS total in meters
							// is passed on.
							mGpsTracker.stopTracking(true);
							mGpsTracker.setCounting(false);
							startVibrator(mEndPattern, VibrateType.END);
							playSound(mFinalStopMediaPlayer);
							finishWorkOut(mGpsTracker.getTotalDistance());
						}
						untilChange = "0.00";
					}
				}
			}
		}
		
		// Final copies let the runnable read this update's values.
		final String fUntilChange = untilChange;
		// The momentary pace is shown when the preference is on, otherwise the average interval
		// pace.
		final String fPace = mUseMomentaryPace ? momentaryPace : pace;
		final String fSimulatedString = simulatedString;
		// The views are changed through runOnUiThread so they are updated on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				if (!fPace.equals("")) {
					if (mCurrentMode == IntervalMode.LOW)
						mCurrentLowPace.setText(fPace);
					else if (mCurrentMode == IntervalMode.HIGH)
						mCurrentHighPace.setText(fPace);
				}
				if (mIntervalChoice == IntervalChoice.DISTANCE) {
					mUntilChange.setText(fUntilChange);
				}
				if (!fSimulatedString.equals("")) {
					mRepititionsCount.setText(fSimulatedString);
				}
			}
		});
	}	

	/**
	 * The active mode's pace text, value and unit get the non-grey color, and the inactive mode's
	 * get grey (169, 169, 169). This is posted to the UI thread.
	 */
	private void changeActivePace(final boolean highActive) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (highActive) {
					mLowPaceText.setTextColor(Color.rgb(169, 169, 169)); 
					mCurrentLowPace.setTextColor(Color.rgb(169, 169, 169));
					mLowPaceUnit.setTextColor(Color.rgb(169, 169, 169));
					mHighPaceText.setTextColor(Color.rgb(45, 88, 115));
					mCurrentHighPace.setTextColor(Color.rgb(45, 88, 115));
					mHighPaceUnit.setTextColor(Color.rgb(45, 88, 115));
				} else {
					mLowPaceText.setTextColor(Color.rgb(45, 88, 115));
					mCurrentLowPace.setTextColor(Color.rgb(45, 88, 115));
					mLowPaceUnit.setTextColor(Color.rgb(45, 88, 115));
					mHighPaceText.setTextColor(Color.rgb(169, 169, 169));
					mCurrentHighPace.setTextColor(Color.rgb(169, 169, 169));
					mHighPaceUnit.setTextColor(Color.rgb(169, 169, 169));
				}
			}
		});
	}

	/**
	 * Gives minutes per kilometre since the last check, taking the distance in meters. For
	 * example, 60000 ms over 200 m gives 60000 / 0.2 / 60000 = 5.0. A distance of zero yields
	 * infinity from float division. Each call moves the base time forward.
	 */
	public float getCurrentPace(float totalDistance) {
		float momentaryValue;
		
		long time = SystemClock.elapsedRealtime();
		momentaryValue = ((time - mLastTimePaceChecked) / (totalDistance / 1000.0f) / 60000.0f);
		mLastTimePaceChecked = time;
		
		return momentaryValue;
	}

	/**
	 * Starts the countdown timer for low intensity
	 * @param highToLow
	 * true if this is first time starting, i.e no low -> high change
	 */
	public void startLow(boolean highToLow) {
		// Does nothing in distance mode, where reportUpdate handles switching instead.
		if (mIntervalChoice == IntervalChoice.TIME) {
			// The countdown length comes from the low decimal-minute string, and it ticks every
			// 500 ms.
			mICD = new IntensityCountDown(TimeRunnerUtils.minutesToMillis(mLowIntensityString), 500);
			mICD.start();
			
			// If this is not the first start we add runtime to distance and interval record
			if (!highToLow) {
				long currentTime = SystemClock.elapsedRealtime();
				// Closes the high interval's time and distance. Together with startHigh this keeps
				// mIntervalDistances alternating low and high.
				mHighTime = currentTime - mLastHighStart + mHighTime;
				mLastLowStart = currentTime;
				
				float distance = mGpsTracker.getTotalDistance();
				mIntervalDistances.add(distance - mLastDistanceChange);
				mLastDistanceChange = distance;
			}
		}			
	}
	
	/**
	 * Starts the countdown timer for high intensity
	 */
	protected void startHigh() {
		// Closes the low interval: its time is added to mLowTime, and its distance since the last
		// switch is recorded.
		if (mIntervalChoice == IntervalChoice.TIME) {
			long currentTime = SystemClock.elapsedRealtime();
			mLowTime = currentTime - mLastLowStart + mLowTime;
			mLastHighStart = currentTime;
			// The high countdown ticks every 500 ms, and its onFinish either starts the next low
			// interval or ends the run.
			mICD = new IntensityCountDown(TimeRunnerUtils.minutesToMillis(mHighIntensityString), 500);
			mICD.start();
			
			float distance = mGpsTracker.getTotalDistance();
			mIntervalDistances.add(distance - mLastDistanceChange);
			mLastDistanceChange = distance;
		}			
	}
		
    /**
     * Writes one finished run to storage on its own thread. Every value is passed in at
     * construction, so later changes to the activity's fields do not affect what it writes.
     */
    class XmlSaver extends Thread {
    	private String mTotalTimeFormatted;
    	private Float totalDistance;
    	private String mHighMinutePerKilometer;
    	private String mLowMinutePerKilometer;
    	private StringBuffer mIntervalSaveLaps;
    	private String mIntervalChoice;
    	private float mLowValue;
    	private float mHighValue;
    	private int mRepititionsValue;
    	private StringBuilder paces;
    	private StringBuilder altitudes;
		private StringBuffer colorRouteDataString;
		private String firstRouteInterval;

    	public XmlSaver(String totalTimeFormatted, float totalDistance, 
    			String highMinutePerKilometer, String lowMinutePerKilometer, 
    			StringBuffer intervalSaveLaps, String intervalChoice, float lowValue, 
    			float highValue, int repititionsValue, StringBuilder paces, StringBuilder altitudes, String firstRouteInterval, StringBuffer colorRouteDataString) {
    		mTotalTimeFormatted = totalTimeFormatted;
    		this.totalDistance = totalDistance;
    		mHighMinutePerKilometer = highMinutePerKilometer;
    		mLowMinutePerKilometer = lowMinutePerKilometer;
    		mIntervalSaveLaps = intervalSaveLaps;
    		mIntervalChoice = intervalChoice;
    		mLowValue = lowValue;
    		mHighValue = highValue;
    		mRepititionsValue = repititionsValue;
    		this.paces = paces;
    		this.altitudes = altitudes;
    		this.colorRouteDataString = colorRouteDataString;
    		this.firstRouteInterval = firstRouteInterval;
    	}
        
        /**
         * Either path ends in the finally block, which finishes the activity or, when syncing,
         * shows an empty screen until the sync completes.
         */
        public void run() {
        	FileOutputStream fos = null;
        	try {
        		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        			runOnUiThread(new Runnable() {
        				@Override
        				public void run() {
        					Toast.makeText(IntervalRun.this, "Storage not available! Result is lost", Toast.LENGTH_LONG).show();
        				}
        			});
        		} else {
        			try {
        				// The file is named after the next free id in the store location, for
        				// example 12.xml.
        				final int id = TimeRunnerUtils.getNextId(StartScreen.STORE_LOCATION);
        				File file = new File(StartScreen.STORE_LOCATION, Integer.toString(id) + ".xml");
        				file.createNewFile();
        				fos = new FileOutputStream(file);
        				@SuppressWarnings("unchecked")
        				ArrayList<Location> locations = (ArrayList<Location>)GpsTracker.locations.clone();
        				Float[] limits = {GpsTracker.limitOne, GpsTracker.limitTwo, 
        						GpsTracker.limitThree, GpsTracker.limitFour};
        				SharedPreferences prefs = getSharedPreferences("TimeRunnerPrefs", 0);
        				// The result writer receives the open stream and returns the title that
        				// the sync below uses.
        				String title = TimeRunnerResults.writeIntervalResult(mTotalTimeFormatted, 
        						totalDistance, mHighMinutePerKilometer, mLowMinutePerKilometer, mIntervalSaveLaps, mIntervalChoice, mLowValue, 
        						mHighValue, mRepititionsValue, fos, locations, prefs, paces, altitudes, firstRouteInterval, colorRouteDataString, limits);
        				// On the sync path, connectToFit leads to onConnected, then sendToFit, and
        				// finally onFitDataSent, which finishes the activity.
        				if (shouldSync()) {
        					setData(locations, Integer.toString(id), "Interval Run", title, mTotalTimeFormatted, totalDistance);
        					connectToFit();
        				}
        			} catch (IOException ioe) {
        				runOnUiThread(new Runnable() {
        					@Override
        					public void run() {
        						Toast.makeText(IntervalRun.this, "Storage not available! Result is lost", Toast.LENGTH_LONG).show();						
        					}
        				});
        				Log.e("IntervalRun", ioe.getMessage(), ioe);				
        			}
        		}
        	} finally {
        		// The stream is closed even if writing failed. A close error is only logged.
        		if (fos != null) {
        			try {
        				fos.close();
        			} catch (IOException ioe) {
        				Log.e("IntervalRun", ioe.getMessage(), ioe);
        			}
        		}

        		// Without sync the activity finishes once the file is written. With sync,
        		// onFitDataSent finishes it later.
        		if (!shouldSync()) {
        			finish();
        		} else {
        			runOnUiThread(new Runnable() {
        				public void run() {
        					setContentView(R.layout.empty_screen);
        				}
        			});
        		}
        	}
        }	
    }		
 
    @Override
    protected Dialog onCreateDialog(int id) {
    	// Only FINISH_RUN_ID is configured. Any other id returns an unconfigured ProgressDialog.
    	ProgressDialog dialog =  new ProgressDialog(this);
		switch(id) {
			case FINISH_RUN_ID:
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.setMessage("Preparing results...");
				dialog.setCancelable(true);
			break;
		}
		return dialog;
    }
    
	private void startVibrator(final long pattern[], final VibrateType type) {
		if (!mUseVibrator)
			return;
		// A repeat index of -1 plays the pattern once.
		mVibrator.vibrate(pattern, -1);
	}
	
	private void playSound(MediaPlayer mediaPlayer) {
		if (!mPlaySound || mediaPlayer == null)
			return;
		
		// A player that is still playing is stopped and has to be prepared again before start. If
		// prepare fails, the error is logged and the cue is skipped.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			try {
				mediaPlayer.prepare();
			} catch (IllegalStateException ise) {
				Log.e("IntervalRun", ise.getMessage(), ise);
				return;
			} catch (IOException ioe) {
				Log.e("IntervalRun", ioe.getMessage(), ioe);
				return;
			}
		}
		
		mediaPlayer.start();
	}

	/**
	 * Finishes a run before all repetitions are done, using the tracker's total distance in
	 * meters.
	 */
	public void finishWorkOutEarly(float totalDistance) {
		if (!mRunning) {
			Toast.makeText(this, "Cannot finish unstarted workout!", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// In distance mode the unfinished lap's duration is added, so the lap list also covers the
		// last partial interval.
		if (mIntervalChoice == IntervalChoice.DISTANCE) {

			Long stopTime = SystemClock.elapsedRealtime();
			// Add the last bit.
			if (mCurrentMode == IntervalMode.LOW) {
				// A zero start means no start time was recorded, so the lap is measured from the
				// run's base time instead.
				if (mLastLowStart == 0)
					mIntervalTimes.add(stopTime - mBaseTime);
				else {
					mIntervalTimes.add(stopTime - mLastLowStart);
				}
			} else if (mCurrentMode == IntervalMode.HIGH) {
				
				if (mLastHighStart == 0)
					mIntervalTimes.add(stopTime - mBaseTime);
				else {
					mIntervalTimes.add(stopTime - mLastHighStart);
				}					
			}
		} else if (mIntervalChoice == IntervalChoice.TIME) {
			// add distances
			float rest = totalDistance - mLastDistanceChange;
			// In time mode the distance covered since the last switch becomes the final lap.
			mIntervalDistances.add(rest);
		}
		
		finishWorkOut(totalDistance);
	}
	
	/**
	 * Cleans up and converts the data collected
	 * from this interval run to a xml file.
	 */
	private void finishWorkOut(final float totalDistance) {
		// A run is finished once; the countdown of time mode ends with it.
		if (!mRunning)
			return;
		// Clearing the flag first makes a second call, from the menu or a timer, return at once.
		mRunning = false;
		// Stops a pending time-mode switch from firing during the cleanup.
		if (mICD != null)
			mICD.cancel();
		// The dialog is shown through the UI thread, since finish can be reached from a timer or
		// from a background caller.
		runOnUiThread(new Runnable() {
			public void run() {
				showDialog(FINISH_RUN_ID);
			}
		});

		// Activity updates are removed here on a normal finish. onDestroy removes them again for
		// an abort.
		if (mActivityApiClient != null) {
			mActivityApiClient.removeActivityUpdates(mActivityRecognitionPendingIntent);
		}

		Intent i = new Intent(this, NotificationService.class);
		stopService(i);
		
		// Collector shutdown and result building run off the UI thread, because join can wait for
		// the collector to wake.
		new Thread() {
			public void run() {
				mChronometer.stop();
				mStopped = true;
				
				mStopCollecting = true;
				// interrupt wakes the collector from its sleep so it sees mStopCollecting and
				// returns; the samples are read once it has.
				mDc.interrupt();
				try {
					mDc.join();
				} catch (InterruptedException e) {
				}
				
				long stopTime = SystemClock.elapsedRealtime();
				// Total time runs from the chronometer base to now, covering all intervals and any
				// pause between them.
				Long elapsedMilliSeconds = stopTime - mBaseTime;
				String time = TimeRunnerUtils.millisToTime(elapsedMilliSeconds);
				
				StringBuffer intervalSaveLaps = new StringBuffer();
				ArrayList<String> intervalLaps = new ArrayList<String>();
				// Laps are numbered from 1 with a leading zero below 10. Odd numbers are low and
				// even numbers high, so the first two entries read "01: <time> (L)" and "02:
				// <time> (H)". Entries are joined with ";" for saving.
				if (mIntervalChoice == IntervalChoice.DISTANCE) {
					int loop = 1;
					Long laptime = 0L;
					String labelTime = "";
					String entry = "";
					for (ListIterator<Long> iter = mIntervalTimes.listIterator(); iter.hasNext();) {
						laptime = iter.next();
						labelTime = TimeRunnerUtils.millisToTime(laptime);
						entry = ((loop % 2 == 0) ? (loop < 10 ? "0" + loop : loop) + ": " + labelTime + " (H)" : (loop < 10 ? "0" + loop : loop) + ": " + labelTime + " (L)");
						intervalLaps.add(entry);
						intervalSaveLaps.append(entry + ";");
						loop++;
					}
				} else if (mIntervalChoice == IntervalChoice.TIME) {
					/* Save interval distances in kilometers */
					int loop = 1;
					float lapDistance;
					NumberFormat df = ConvertUtils.getTwoFractionFormatter();
					String labelDistance = "";
					String entry = "";
					for (ListIterator<Float> iter = mIntervalDistances.listIterator(); iter.hasNext();) {
						lapDistance = iter.next();
						// Time-mode lap distances are stored in meters and shown in kilometres
						// with two decimals.
						labelDistance = df.format(lapDistance / 1000.0f);
						entry = ((loop % 2 == 0) ? (loop < 10 ? "0" + loop : loop) + ": " + labelDistance + " (H)" : (loop < 10 ? "0" + loop : loop) + ": " + labelDistance + " (L)");
						intervalLaps.add(entry);
						intervalSaveLaps.append(entry + ";");
						loop++;
					}				
				}
				
				// Results are stored in kilometres. When miles were shown, paces, pace samples and
				// distance-mode targets are converted back; e.g. a 1.0 mile target becomes 1.609344 km.
				if (mTransformDistance) {
					// Recompute paces and values back to kilometers.
					if (mHighMinutesPerKm != null)
						mHighMinutesPerKm = revertPace(mHighMinutesPerKm);
					if (mLowMinutesPerKm != null)
						mLowMinutesPerKm = revertPace(mLowMinutesPerKm);
					// Pace samples were taken in minutes per mile. Multiplying by KM_TO_MILES
					// turns them into minutes per kilometre.
					for (int i = 0; i < mSavedPaces.size(); i++)
						mSavedPaces.set(i, mSavedPaces.get(i) * SettingsActivity.KM_TO_MILES);
					if (mIntervalChoice == IntervalChoice.DISTANCE) {
						mLowValue = mLowValue * SettingsActivity.MILES_TO_KM;
						mHighValue = mHighValue * SettingsActivity.MILES_TO_KM;						
					}
				}

				// Sends the end event only when the run passes the distance threshold in logEnd.
				logEnd(totalDistance, elapsedMilliSeconds);

				// Call results view, send all the laps also
				String intervalChoice = "";
				Intent intent = new Intent(IntervalRun.this, ResultsView.class);
				intent.putExtra("runMode", "interval");
				if (mIntervalChoice == IntervalChoice.DISTANCE) {
					intervalChoice = "distance";
				} else if (mIntervalChoice == IntervalChoice.TIME) {
					intervalChoice = "time";
				}
								
				// The results screen receives the targets, totals, both paces, the lap labels and
				// the sampled paces and altitudes.
				intent.putExtra("highValue", mHighValue.floatValue());
				intent.putExtra("lowValue", mLowValue.floatValue());
				intent.putExtra("respititionsValue", mRepititionsValue.intValue());
				intent.putExtra("intervalChoice", intervalChoice);
				intent.putExtra("totalTime", time);
				intent.putExtra("totalDistance", totalDistance);
				intent.putExtra("pace", mHighMinutesPerKm);
				intent.putExtra("lowPace", mLowMinutesPerKm);
				intent.putStringArrayListExtra("intervalLaps", intervalLaps);
				intent.putExtra("paces", mSavedPaces);
				intent.putExtra("altitudes", mSavedAltitude);
				startActivity(intent);
								
				// The shared color-change map is read while holding its lock and written as
				// "key,value;" pairs.
				StringBuffer colorRouteDataString = new StringBuffer();
				synchronized (GpsTracker.colorRouteChanges) {
					for (Map.Entry<Integer, Integer> entry : GpsTracker.colorRouteChanges.entrySet()) {
						colorRouteDataString.append(Integer.toString(entry.getKey()) + "," + Integer.toString(entry.getValue()) + ";");
					}
				}
				String firstRoute = Integer.toString(GpsTracker.firstRouteInterval);
				// Samples are joined with ";" after each value, so 5.5 and 6.0 give "5.5;6.0;".
				StringBuilder paces = new StringBuilder();
				for (Float p : mSavedPaces) {
					paces.append(p);
					paces.append(";");
				}
				StringBuilder altitudes = new StringBuilder();
				for (Double a : mSavedAltitude) {
					altitudes.append(a);
					altitudes.append(";");
				}
				// The saver runs on its own thread. The dialog is removed as soon as the saver has
				// started, not after the save.
				XmlSaver xmlSaver = new XmlSaver(time, totalDistance, mHighMinutesPerKm, mLowMinutesPerKm, intervalSaveLaps, intervalChoice, mLowValue, mHighValue, mRepititionsValue, paces, altitudes, firstRoute, colorRouteDataString);
				xmlSaver.start();
				removeDialog(FINISH_RUN_ID);
			}
		}.start();
    }
    
	/**
	 * Stops the media player and frees the resources.
	 */
	private void releaseMediaPlayer(MediaPlayer mediaPlayer) {
		// A null player has nothing to release.
		if (mediaPlayer == null)
			return;
		
		if (mediaPlayer.isPlaying()) { 
			// Gives the correct sound the chance to finish.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
		} else
			mediaPlayer.release();
	}
    
    /**
     * Converts a minutes-per-mile string to minutes per kilometre. "08:00" is 480 s and is scaled
     * by KM_TO_MILES. A scaled value of 297.6 s would give m = 4 and (int)(297.6 - 240) = 57
     * seconds.
     */
    private String revertPace(String min) {
		String[] strings = min.split(":");
		int m = Integer.parseInt(strings[0]);
		int s = Integer.parseInt(strings[1]);
		float v = m * 60 + s;
		v = v * SettingsActivity.KM_TO_MILES;
		m = (int)(v / 60);
		return mTimeDf.format(m) + ":" + mTimeDf.format((int) (v - m * 60));
	}

    /**
     * Sets the action bar content with the small gps status image.
     */
    protected void displayGpsStatus(final int status) {
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
				// The icon already shows this status; a fresh view would come without it.
				if (status == mGpsStatus)
					return;
				// A fresh status view is inflated on every change and set as the action bar's
				// custom view, replacing the previous one.
				final ActionBar actionBar = getSupportActionBar();
		        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
				        ActionBar.LayoutParams.WRAP_CONTENT,
				        ActionBar.LayoutParams.WRAP_CONTENT,
				        Gravity.END | Gravity.CENTER_VERTICAL);
		        
		        // If inflation or the image lookup returns nothing, the action bar is left as it
		        // was.
		        View customNav = LayoutInflater.from(IntervalRun.this).inflate(R.layout.gps_status_view, null);
		        if (customNav == null)
		     	   return;
		
		        ImageView imageView = customNav.findViewById(R.id.gps_status_image);
		        if (imageView == null)
		     	   return;
		        
		        /* Implements current status when needed */
		        switch (status) {
		        	case 0:
		        		// The image is set only when the status differs from mGpsStatus. Callers
		        		// that replace the layout reset mGpsStatus to -1 first: it forces the icon
		        		// to be drawn on the new view. Status values other than 0, 1 and 2 leave
		        		// the image untouched.
		        		if (mGpsStatus != 0) {
		        			imageView.setImageResource(R.drawable.gps_red);
		        			mGpsStatus = 0;
		        		}
		        		break;
		        	case 1:
		        		if (mGpsStatus != 1) {
				        	imageView.setImageResource(R.drawable.gps_yellow);
				        	mGpsStatus = 1;
		        		}
		        		break;
		        	case 2:
		        		if (mGpsStatus != 2) {		        			
		        			imageView.setImageResource(R.drawable.gps_green);
		        			mGpsStatus = 2;
		        		}
		        		break;
		        }
		        actionBar.setCustomView(customNav, params);
    		}
    	});
	}

	@Override
	public void onConnected() {
		// Reached after connectToFit on the sync path, and sends the data set earlier by XmlSaver.
		sendToFit();		
	}

	@Override
	public void onFitDataSent() {
		// The final step of the sync path, which closes the activity that was left on the empty
		// screen.
		finish();		
	}

	@Override
	public void onResolutionFailed() {
	}

	@Override
	public void onPermissionNeeded() {
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While a run is active, back is consumed with a hint, so only the menu can end the run.
		if (keyCode == KeyEvent.KEYCODE_BACK && !mStopped) {
			Toast.makeText(this, "Use menu to abort run", Toast.LENGTH_SHORT).show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
		
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Both items are always present. Finish checks for an active run itself, while abort works
		// at any time.
		menu.add(Menu.NONE, ABORT_ID, Menu.NONE, "Abort workout").setIcon(R.drawable.ic_menu_close_clear_cancel);
		menu.add(Menu.NONE, FINISH_EARLY_ID, Menu.NONE, "Finish workout").setIcon(R.drawable.ic_menu_stop);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        	case FINISH_EARLY_ID : {
        		// Gives distance to return with.
        		finishWorkOutEarly(mGpsTracker.getTotalDistance());
        		return true;
        	}
        	case ABORT_ID : {
        		// Abort saves nothing. finish() leads to onDestroy, which stops the collector, the
        		// countdown and the activity updates.
        		mGpsTracker.clearTracker();
                Intent i = new Intent(this, NotificationService.class);
        		stopService(i);
        		finish();
        		return true;
        	}
	        case android.R.id.home :
	        	// Up navigation is allowed only when no run is active, and it returns to the start
	        	// screen with the stack above it cleared.
	        	if (mStopped) {
		            Intent intent = new Intent(this, StartScreen.class);
		            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            startActivity(intent);
		            finish();
	        	} else
	        		Toast.makeText(this, "Use overflow to abort run", Toast.LENGTH_SHORT).show();
	        	return true;
		   }
		   return super.onOptionsItemSelected(item);
	}

	/**
	 * A countdown for one time-mode interval. Its onFinish moves the workout to the next mode or
	 * ends it.
	 */
	public class IntensityCountDown extends CountDownTimer {
		protected long endTime;
		
		public IntensityCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			// Keeps the end time of this countdown.
			endTime = SystemClock.elapsedRealtime() + millisInFuture;
		}

		@Override
		public void onFinish() {
			// Change back to low intensity mode
			if (mCurrentMode == IntervalMode.HIGH) {
				// As in distance mode, a repetition counts when its high interval ends.
				mFinishedReps++;
				if (mFinishedReps < mRepititionsValue) {
					startVibrator(mLowPattern, VibrateType.LOW);
					playSound(mStartLowMediaPlayer);
					changeActivePace(false);

					mRepititionsCount.setText((mFinishedReps + 1) + " / " + String.valueOf(mRepititionsValue));
					// startLow records the finished high interval's time and distance before the
					// mode flag changes.
					startLow(false);
					mCurrentMode = IntervalMode.LOW;
				} else {
					// Tracking stops before the final distances are read.
					mGpsTracker.stopTracking(true);
					mGpsTracker.setCounting(false);
					
					startVibrator(mEndPattern, VibrateType.END);
					playSound(mFinalStopMediaPlayer);

					float distance = mGpsTracker.getTotalDistance();
					/* Add last bit of time interval */
					// The last high interval's distance is recorded here, since startLow is not
					// called on the final repetition.
					mIntervalDistances.add(distance - mLastDistanceChange);
					finishWorkOut(mGpsTracker.getTotalDistance());
				}
			} else if (mCurrentMode == IntervalMode.LOW) {
				// A low interval always leads to a high one. startHigh records the low lap and
				// starts the high countdown.
				startVibrator(mHighPattern, VibrateType.HIGH);
				playSound(mStartHighMediaPlayer);
 				
				changeActivePace(true);
				startHigh();
				mCurrentMode = IntervalMode.HIGH;
			}
		}

		@Override
		public void onTick(long time) {
			// Shows the remaining time of the current interval on each 500 ms tick.
			mUntilChange.setText(TimeRunnerUtils.millisToMinutes(time, true));
		}
	}
    
	/**
	 * Samples the current mode's momentary pace, as decimal minutes, together with the last
	 * altitude. The first sample comes after 5 s and the rest every 20 s, until mStopCollecting is
	 * seen.
	 */
	private class DataCollector extends Thread {
		private long SLEEP_TIME = 20000;
		private boolean firstTime = true;
		
		@Override
		public void run() {
			while (true) {
				// Waits a short while before the first sample
				if (firstTime) {
					firstTime = false;
					// An interrupted wait simply goes on to the stop check, which is how
					// finishWorkOut and onDestroy end the loop quickly.
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {}
				} 
				
				if (mStopCollecting)
					return;
				
				if (mCurrentMode == IntervalMode.LOW) {
					if (mMomentaryLowMinutesPerKm != null && !mMomentaryLowMinutesPerKm.equals("")) {
						String[] strings = mMomentaryLowMinutesPerKm.split(":");
						// "05:30" becomes 5 + 30/60 = 5.5. An empty string means no momentary pace
						// yet, and then no pace sample is added.
						float minutePerKm = Float.parseFloat(strings[0]) + (Float.parseFloat(strings[1]) / 60.0f);
						mSavedPaces.add(minutePerKm);
					}
				} else if (mCurrentMode == IntervalMode.HIGH) {
					if (mMomentaryHighMinutesPerKm != null && !mMomentaryHighMinutesPerKm.equals("")) {
						String[] strings = mMomentaryHighMinutesPerKm.split(":");
						float minutePerKm = Float.parseFloat(strings[0]) + (Float.parseFloat(strings[1]) / 60.0f);
						mSavedPaces.add(minutePerKm);
					}
				}
				
				// Altitude is recorded on every pass, even when no pace was added, so the two
				// lists can differ in length.
				mSavedAltitude.add(mGpsTracker.getLastAltitude());

				try {
					// The interrupt from finishWorkOut cuts this sleep short, so the loop rechecks
					// the stop flag at once.
					Thread.sleep(SLEEP_TIME);
				} catch (InterruptedException e) {}
			}
		}
	}
}
