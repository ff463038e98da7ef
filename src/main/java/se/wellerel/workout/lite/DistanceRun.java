/*
 * Runs a GPS distance workout in three stages: a warm-up screen where the target distance is
 * picked, an optional 15 second countdown, and a running screen built by startWorkout. While the
 * run lasts, reportUpdate, kmTime and mileTime (not called in this class) update the pace and
 * distance views and the lap lists, and a DataCollector thread samples pace and altitude every 20
 * seconds. finishWorkOut stops the collector on a background thread, turns the laps into text,
 * opens ResultsView and starts an XmlSaver that writes the run to storage and may also send it
 * through BaseFitActivity. The flags mStopped and mStopCollecting and the sample lists are shared
 * between the UI thread, the collector and these worker threads.
 */
package se.wellerel.workout.lite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class DistanceRun extends BaseFitActivity implements PurchasesUpdatedListener {
	/**
	 * Menu item id created in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	private static final int ABORT_ID = 55;

	/**
	 * Target in the unit shown on screen, since reportUpdate compares it after any mile
	 * conversion; 0 means no target, so only the user can end the run.
	 */
	private float mTargetDistance;
	private NumberFormat mDistanceDf;
	private NumberFormat mTimeDf;
	private boolean mUseCountdown;
	/**
	 * True before the run starts and again after finishWorkOut. It decides whether the start/stop
	 * listener starts or ends a run, whether laps are recorded, and whether back and home are
	 * allowed.
	 */
	private boolean mStopped = true;
	private PowerManager.WakeLock mWakeLock;
	private GpsTracker mGpsTracker;
	private Chronometer mChronometer;
	/**
	 * Chronometer base in elapsedRealtime, taken in startWorkout and exposed through getBaseTime.
	 */
	private long mBaseTime;
	private long kmLapStart;
	private long mileLapStart;
	/**
	 * Reference time for getCurrentPace, moved forward on each of its calls and by
	 * setSpeedBaseTime.
	 */
	private long mLastTimePaceChecked;
	/**
	 * 1-based number printed before each lap line; finishWorkOut sets it back to 1 between the km
	 * list and the mile list.
	 */
	private int printLapCount = 1;
	private TextView mCurrentDistanceView;
	private TextView mCurrentMinPerKm;
	/**
	 * Average pace as "mm:ss" since mSpeedBaseTime, per km or per mile depending on
	 * mTransformDistance; null until the first update with a positive distance.
	 */
	private String mMinutesPerKm;
	/**
	 * Start of the average-pace interval; 0 when startWorkout runs, then set by setSpeedBaseTime.
	 */
	private long mSpeedBaseTime;
	/**
	 * Set once the results have been launched, so coming back to this activity clears the old laps
	 * in onResume.
	 */
	private boolean resetOnResume = false;
	/**
	 * True when the "miles" unit is chosen; distances and paces are then multiplied by
	 * SettingsActivity.KM_TO_MILES.
	 */
	private boolean mTransformDistance = false;
	/**
	 * Polled by DataCollector after each sleep; true makes its loop exit.
	 */
	private boolean mStopCollecting = false;
	private ConsentInformation consentInformation;
	private BillingClient billingClient;
	/**
	 * Pace samples in decimal minutes per unit, one per collector cycle once a momentary pace
	 * exists.
	 */
	private ArrayList<Float> mSavedPaces = new ArrayList<>();
	/**
	 * One altitude from the tracker per collector cycle.
	 */
	private ArrayList<Double> mSavedAltitude = new ArrayList<>();
	private DataCollector mDc;

	/**
	 * Lap durations in milliseconds; each lap runs from the previous lap mark (or the start) to
	 * the next one.
	 */
	private ArrayList<Long> kmLaps = new ArrayList<>();
	private ArrayList<Long> mileLaps = new ArrayList<>();
	/**
	 * Formatted lap lines "NN: time" that finishWorkOut hands to ResultsView.
	 */
	private ArrayList<String> kmLapsContent = new ArrayList<>();
	private ArrayList<String> mileLapsContent = new ArrayList<>();
	private boolean mUseVibrator;
	private boolean mPlaySound;
	/**
	 * When true, a lap in the chosen unit vibrates and plays a sound.
	 */
	private boolean mNotifyKmOrMile;
	private String mDistanceQuantity;
	private Vibrator mVibrator;
	private MediaPlayer mKmOrMileMediaPlayer;
	private static final int FINISH_RUN_ID = 4;
	/**
	 * Android patterns alternate wait and vibrate times starting with a wait: three 150 ms pulses
	 * for a lap, and a single 3 second buzz at the end.
	 */
	private long[]mKmOrMilePattern = new long[] {100,150,100,150,100,150};
	private long[]mEndPattern = new long[] {100,3000};
	/**
	 * -1 means no icon shown yet; 0, 1 and 2 are red, yellow and green.
	 */
	protected int mGpsStatus = -1;
	/**
	 * Set in onDestroy so a countdown still running does not start a workout for a closed screen.
	 */
	private boolean mAborted;
	private ActivityRecognitionClient mActivityApiClient;
	private PendingIntent mActivityRecognitionPendingIntent;
	private static final String TAG = "DistanceRun";
    private boolean mUseMomentaryPace;
    /**
     * Time and distance of the previous reportUpdate, from which the momentary pace is measured.
     */
    private long mMomentaryPaceLastTime;
    private float mMomentaryPaceLastDist;
    private String mMomentaryMinutesPerKm;
    /**
     * Recent momentary paces; getMean on it gives the value shown as current pace.
     */
    private MyArrayList<Float> mMomentaryValues = new MyArrayList<>();
    private MediaPlayer mEndMediaPlayer;

	/**
	 * Reads the saved settings, wires the warm-up screen, and creates the tracker, sounds, wake
	 * lock, activity recognition and billing client that later steps use.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.distance_warmup_screen);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle("Distance Run");
			actionBar.setDisplayShowCustomEnabled(true);
		}

		mDistanceDf = ConvertUtils.getTwoFractionFormatter();
		mTimeDf = ConvertUtils.getTwoIntFormatter();

		// Preference defaults: no target (0), lap notice on, unit "km", vibration on, sound off,
		// no countdown, momentary pace on.
		SharedPreferences settings = getSharedPreferences("TimeRunnerPrefs", 0);
		mTargetDistance = settings.getFloat("preset_target_distance", 0f);
		mNotifyKmOrMile = settings.getBoolean("preset_notify_half_way", true);
		mDistanceQuantity = settings.getString("distance_quantity", "km");
		mUseVibrator = settings.getBoolean("use_vibration_2", true);
		mPlaySound = settings.getBoolean("use_sounds_2", false);

		mUseCountdown = settings.getBoolean("use_countdown_2", false);

        mUseMomentaryPace = settings.getBoolean("use_momentary_pace", true);

		// The warm-up start area and the later stop button share mStartStopListener; mStopped
		// decides which action runs.
		LinearLayout ll = findViewById(R.id.distance_warmup_start_button);
		ll.setOnClickListener(mStartStopListener);

		Button b = findViewById(R.id.target_distance_button);
		b.setOnClickListener(mTargetDistanceListener);
		b.setText(mDistanceDf.format(mTargetDistance));

		LocationManager locMan = (LocationManager) getSystemService(LOCATION_SERVICE);

		mGpsTracker = GpsTracker.getDistanceDefault(this, locMan, settings);

		mVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

		mKmOrMileMediaPlayer = MediaPlayer.create(DistanceRun.this, R.raw.start_high);
        mEndMediaPlayer = MediaPlayer.create(DistanceRun.this, R.raw.final_stop);

		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Dim screen lock; onResume acquires it and onPause releases it, so each acquire pairs
		// with exactly one release.
		mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "tr:TimeRunnerDistanceWakeLock");

		// Volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Aborted
		mAborted = false;

		// FLAG_UPDATE_CURRENT keeps one PendingIntent, so the same object can be passed to
		// removeActivityUpdates in finishWorkOut and onDestroy.
		mActivityRecognitionPendingIntent = PendingIntent.getService(this, 0, new Intent(this, ActivityRecognitionIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		mActivityApiClient = ActivityRecognition.getClient(this);
		// Asks for activity updates every 30000 ms. They are removed again in finishWorkOut or
		// onDestroy.
		mActivityApiClient.requestActivityUpdates(30000, mActivityRecognitionPendingIntent);

		// Connect the billing client
		billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
		// Started here so that the purchase query in updateAdUi, made when the workout begins, can
		// use the connection.
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				int responseCode = billingResult.getResponseCode();
			}

			@Override
			public void onBillingServiceDisconnected() {
			}
		});
	}

	/**
	 * Clears the previous run after results have been shown, shows the yellow icon before any
	 * status exists, and turns GPS on only while no run is active.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Reset
		if(resetOnResume)
			resetAll();

		// set gps status to yellow
		if(mGpsStatus == -1)
			displayGpsStatus(1);

		// Turn on GPS
		if(mStopped) {
			mGpsTracker.updateAccuracy();
			mGpsTracker.startTracking();
		}

		// Acquire lock
		mWakeLock.acquire();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Release lock
		mWakeLock.release();
	}

	/**
	 * Also covers runs ended from the abort menu, which do not pass through finishWorkOut; setting
	 * mAborted keeps a pending countdown from starting a run.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		mGpsTracker.stopTracking(false);
		mGpsTracker.clearTracker();
		// An aborted run ends its collector and activity recognition here.
		mStopCollecting = true;
		if (mDc != null) {
			mDc.interrupt();
		}
		mActivityApiClient.removeActivityUpdates(mActivityRecognitionPendingIntent);
		resetAll();
		releaseMediaPlayer(mKmOrMileMediaPlayer);
		releaseMediaPlayer(mEndMediaPlayer);

		mAborted = true;
	}

	OnClickListener mTargetDistanceListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			new TargetDistancePickerDialog(DistanceRun.this, mNotifyKmOrMile).show();
		}
	};

	public long getBaseTime() {
		return mBaseTime;
	}

	/**
	 * Takes a new target and lap-notice choice, shows the target on the button, and stores both
	 * under the keys onCreate reads, so the next launch starts with them.
	 */
	public void reportSave(float targetDist, boolean notifyHalf) {
		mTargetDistance = targetDist;
		mNotifyKmOrMile = notifyHalf;
		Button b = findViewById(R.id.target_distance_button);
		b.setText(mDistanceDf.format(mTargetDistance));

		SharedPreferences settings = getSharedPreferences("TimeRunnerPrefs", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putFloat("preset_target_distance", mTargetDistance);
		editor.putBoolean("preset_notify_half_way", mNotifyKmOrMile);
		editor.apply();
	}

	/**
	 * Switches to the running layout and starts the clocks, the notification service and a new
	 * collector. Resetting mGpsStatus to -1 before displayGpsStatus gets it past its early return,
	 * so the icon is drawn again with the status held before the switch.
	 */
	private void startWorkout() {
		int gpsStatus = mGpsStatus;
		setContentView(R.layout.distance_screen);
		mGpsStatus = -1;
		displayGpsStatus(gpsStatus);
		updateAdUi();

		mChronometer = findViewById(R.id.chronometer);
		Button startButton = findViewById(R.id.start_stop_button);
		startButton.setOnClickListener(mStartStopListener);
		startButton.setText(R.string.stop_button);

		mCurrentDistanceView = findViewById(R.id.current_distance);
		mCurrentMinPerKm = findViewById(R.id.min_per_km);
		TextView curMinPerKmUnit = findViewById(R.id.min_per_km_unit);
		TextView curDUnit = findViewById(R.id.current_distance_unit);

        if (mUseMomentaryPace) {
            TextView paceText = findViewById(R.id.pace_type_text);
            paceText.setText("Current pace");
        }

		// Any unit other than "miles" is treated as kilometres.
		if (mDistanceQuantity.equals("miles")) {
			mTransformDistance = true;
			curDUnit.setText("miles");
			mCurrentDistanceView.setText("0.00");
			curMinPerKmUnit.setText("min / mile");
		} else {
			mTransformDistance = false;
			curDUnit.setText("kilometers");
			mCurrentDistanceView.setText("0.00");
			curMinPerKmUnit.setText("min / km");
		}

		// The service is stopped again in finishWorkOut and on abort.
		Intent i = new Intent(DistanceRun.this, NotificationService.class);
		i.putExtra("distance_run", true);
		startService(i);

		mBaseTime = SystemClock.elapsedRealtime();
		mChronometer.setBase(mBaseTime);
		mChronometer.start();

		// Both lap clocks begin at the run's start, so the first km and first mile laps include
		// the time from the start.
		mileLapStart = kmLapStart = mBaseTime;
		mLastTimePaceChecked = 0;
		mSpeedBaseTime = 0;
        mMomentaryPaceLastTime = 0;
        mMomentaryPaceLastDist = 0;
		mStopped = false;
		mGpsTracker.setCounting(true);

		logStart();

		// Cleared before the new collector starts; otherwise a value left from an earlier run
		// would make it exit at once.
		mStopCollecting = false;
		mSavedAltitude.clear();
		mSavedPaces.clear();
        mMomentaryValues.clear();
		// Start the collector
		mDc = new DataCollector();
		mDc.start();
	}

	/**
	 * When stopped it starts a run, with or without the countdown; while running it asks for
	 * confirmation before finishWorkOut.
	 */
	View.OnClickListener mStartStopListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if(mStopped) {
				if(mUseCountdown) {
					setContentView(R.layout.distance_count_down_screen);
					int gpsStatus = mGpsStatus;
					mGpsStatus = -1;
					displayGpsStatus(gpsStatus);
					final TextView countDownText = findViewById(R.id.distance_count_down_text);

					// Ticks every 500 ms and shows whole seconds rounded up, for example 14500 ms
					// left shows "15" and 200 ms left shows "1".
					new CountDownTimer(15000, 500) {
						public void onTick(long millisUntilFinished) {
							countDownText.setText(Long.toString((millisUntilFinished / 1000) + 1));
						}

						public void onFinish() {
							// onDestroy sets mAborted, so a countdown that ends after the screen
							// is closed does nothing.
							if (!mAborted) {
								startVibrator(mKmOrMilePattern, VibrateType.HIGH);
								playSound(mKmOrMileMediaPlayer);
								startWorkout();
							}
						}
					}.start();
				} else {
					startVibrator(mKmOrMilePattern, VibrateType.HIGH);
					playSound(mKmOrMileMediaPlayer);
					startWorkout();
				}
			} else {
				AlertDialog alert = new AlertDialog.Builder(DistanceRun.this).create();
				alert.setTitle("Finish workout?");
				alert.setMessage("This will end your Distance Run here");
				alert.setIcon(R.drawable.ic_menu_close_clear_cancel);
				alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finishWorkOut();
					}
				});
				alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// cancel
					}
				});
				alert.show();
			}
		}
	};
	private void logStart() {
		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		firebaseAnalytics.logEvent("distance_start", null);
	}
	/**
	 * Runs shorter than 500 in getTotalDistance's unit are not logged.
	 */
	private void logEnd(float distance, long totalTime) {
		if (distance < 500f) {
			return;
		}
		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		Bundle bundle = new Bundle();
		bundle.putFloat("distance", distance);
		bundle.putLong("time", totalTime);
		firebaseAnalytics.logEvent("distance_end", bundle);
	}
	/**
	 * Stores the time since the last km mark as a lap, for example mark at 100000 ms and call at
	 * 400000 ms give a 300000 ms lap. Ignored when no run is active; the lap notice only plays
	 * when kilometres are the shown unit.
	 */
	protected void kmTime() {
		if(!mStopped) {
			Long time = SystemClock.elapsedRealtime();
			Long lapTime = time - kmLapStart;

			kmLaps.add(lapTime);
			kmLapStart = time;

			if (mNotifyKmOrMile) {
				if (!mTransformDistance) {
					startVibrator(mKmOrMilePattern, VibrateType.HIGH);
					playSound(mKmOrMileMediaPlayer);
				}
			}
		}
	}

	/**
	 * Same as kmTime for miles; the notice only plays when miles are the shown unit.
	 */
	protected void mileTime() {
		if(!mStopped) {
			Long time = SystemClock.elapsedRealtime();
			Long lapTime = time - mileLapStart;

			mileLaps.add(lapTime);
			mileLapStart = time;
			if (mNotifyKmOrMile) {
				if (mTransformDistance) {
					startVibrator(mKmOrMilePattern, VibrateType.HIGH);
					playSound(mKmOrMileMediaPlayer);
				}
			}
		}

	}

	/**
	 * Empties the laps and the average pace and clears resetOnResume so the reset happens once.
	 */
	private void resetAll() {
		kmLaps.clear();
		mileLaps.clear();
		printLapCount = 1;
		kmLapsContent.clear();
		mileLapsContent.clear();
		resetOnResume = false;
		mMinutesPerKm = null;
		mSavedAltitude.clear();
		mSavedPaces.clear();
	}

	/**
	 * Only the first purchase returned is checked. If it is the no-ads item in the purchased state
	 * the banner is hidden; any other result loads ads. Both paths switch to the UI thread because
	 * they touch views.
	 */
	private void updateAdUi() {
		if (billingClient == null) {
			return;
		}
		billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, list) -> {
			int responseCode = billingResult.getResponseCode();
			if (responseCode == BillingClient.BillingResponseCode.OK && list.size() > 0) {
				Purchase purchase = list.get(0);
				//User has purchased our in-apps product
				if (purchase.getSkus().contains("se.wellerel.workout.lite.noads") && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
					runOnUiThread(this::removeAds);
					return;
				}
			}
			//User has not purchased yet
			runOnUiThread(this::loadAds);

		});
	}

	/**
	 * Ads load only when the consent information allows requests, and only if the current layout
	 * has an adView.
	 */
	private void loadAds() {
		consentInformation = UserMessagingPlatform.getConsentInformation(this);
		if (consentInformation.canRequestAds()) {
			AdView adView = findViewById(R.id.adView);
			if (adView == null) {
				return;
			}
			adView.setVisibility(View.VISIBLE);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
	}

	private void removeAds() {
		AdView adView = findViewById(R.id.adView);
		if (adView == null) {
			return;
		}
		// INVISIBLE keeps the banner's space in the layout.
		adView.setVisibility(View.INVISIBLE);
	}

	/**
	 * 0 is red, 1 is yellow and 2 is green. Any other value leaves both mGpsStatus and the default
	 * image as they are. A new view is inflated for each new status and replaces the action bar's
	 * custom view.
	 */
	protected void displayGpsStatus(final int status) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The icon already shows this status; a fresh view would come without it.
				if (status == mGpsStatus) {
					return;
				}
				ActionBar actionbar = getSupportActionBar();
				ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
				LayoutInflater layoutInflater = LayoutInflater.from(DistanceRun.this);
				View v = layoutInflater.inflate(R.layout.gps_status_view, null);

				if (v == null) {
					return;
				}
				ImageView img = v.findViewById(R.id.gps_status_image);
				if (img == null) {
					return;
				}
				switch(status) {
					case 0:
						if (mGpsStatus != 0)
							img.setImageResource(R.drawable.gps_red);
						mGpsStatus = 0;
						break;
					case 1:
						if (mGpsStatus != 1)
							img.setImageResource(R.drawable.gps_yellow);
						mGpsStatus = 1;
						break;
					case 2:
						if (mGpsStatus != 2)
							img.setImageResource(R.drawable.gps_green);
						mGpsStatus = 2;
						break;
				}
				actionbar.setCustomView(v, params);
			}
		});
	}

	/**
	 * Makes both the average pace and getCurrentPace measure from now.
	 */
	public void setSpeedBaseTime() {
		mLastTimePaceChecked = mSpeedBaseTime = SystemClock.elapsedRealtime();
	}

	/**
	 * Takes the distance in metres, updates the pace values and the distance text, and ends the
	 * run once the target is passed. The shown distance is 5 m less than f, for example f = 1005
	 * shows "1.00", and f of 5 or less leaves the view unchanged.
	 */
	protected void reportUpdate(Float f) {
		String distanceText = "";

		float distInKm = (f / 1000f);
		float distInKmPrev = ((f-5f) / 1000f);
		if (distInKm > 0) {
			if (mTransformDistance) {
				distInKm *= SettingsActivity.KM_TO_MILES;
				distInKmPrev *= SettingsActivity.KM_TO_MILES;
			}
			long time = SystemClock.elapsedRealtime();
			long elapsedTimeSinceStart = time - mSpeedBaseTime;

			// Milliseconds per unit of distance. For example, 600000 ms over 2 km gives 300000 ms
			// per km, which formats as "05:00".
			float millisPerDist = elapsedTimeSinceStart / distInKm;

			long curMinutes = (long) ((millisPerDist) / 60000f);
			long curMinutesInMillis = curMinutes * 60000L;

			int curSeconds = (int) ((millisPerDist - curMinutesInMillis) / 1000f);

			// Guards against float rounding giving 60 seconds, which becomes the next minute.
			if (curSeconds > 59) {
				curMinutes = curMinutes + 1;
				curSeconds = 0;
			}

			String min = mTimeDf.format(curMinutes);
			String sec = mTimeDf.format(curSeconds);

			mMinutesPerKm = min + ":" + sec;

			// The first update only records a reference point; from the second on, the pace over
			// the last interval is added to the averaged values. For example 0.01 km covered in
			// 3000 ms gives 300000 ms per km, shown as "05:00" once averaged.
			if (mMomentaryPaceLastTime != 0 && mMomentaryPaceLastDist != 0) {
			    float momentaryElapsedTime = time - mMomentaryPaceLastTime;
                float momentaryDistance = distInKm - mMomentaryPaceLastDist;

				float momentaryMillisPerDist = momentaryElapsedTime / momentaryDistance;

				mMomentaryValues.add(momentaryMillisPerDist); //add pace to the averaged values
				float meanMomentaryMillisPerDist = mMomentaryValues.getMean();

                long curMomentaryMinutes = (long) ((meanMomentaryMillisPerDist) / 60000f);
                long curMomentaryMinutesInMillis = curMomentaryMinutes * 60000L;

                int curMomentarySeconds = (int) ((meanMomentaryMillisPerDist - curMomentaryMinutesInMillis) / 1000f);

                if (curMomentarySeconds > 59) {
                    curMomentaryMinutes = curMomentaryMinutes + 1;
                    curMomentarySeconds = 0;
                }

                String momentaryMin = mTimeDf.format(curMomentaryMinutes);
                String momentarySec = mTimeDf.format(curMomentarySeconds);

                mMomentaryMinutesPerKm = momentaryMin + ":" + momentarySec;
            }
            mMomentaryPaceLastTime = time;
            mMomentaryPaceLastDist = distInKm;

			distanceText = (distInKmPrev > 0) ?
					mDistanceDf.format(distInKmPrev) :
					"";
		}
		final String newDistance = distanceText;
		// The momentary pace is null until the second update, so the pace view keeps its old text
		// until then.
		final String newMinPerKm = mUseMomentaryPace ? mMomentaryMinutesPerKm : mMinutesPerKm;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (newMinPerKm != null && !newMinPerKm.equals("")) {
					mCurrentMinPerKm.setText(newMinPerKm);
				}

				if (!newDistance.equals("")) {
					mCurrentDistanceView.setText(newDistance);
				}
			}
		});

		// distInKm is already in miles when miles are used, so the target is in the shown unit.
		// For example a target of 5 and 5.01 reached plays the end signals and finishes; later
		// updates find mStopped set and finishWorkOut returns at once.
		if (mTargetDistance != 0f) {
			if (distInKm > mTargetDistance) {
				startVibrator(mEndPattern, VibrateType.END);
				playSound(mEndMediaPlayer);
				finishWorkOut();
			}
		}

	}

	/**
	 * Minutes per km over the distance since the previous call. For example 500 m in 150000 ms
	 * gives 300000 ms per km, which returns 5.0. A distance of 0 gives Infinity or NaN under float
	 * division.
	 */
	public float getCurrentPace(float distanceDif) {
		long currentTime = SystemClock.elapsedRealtime();

		float distInKm = distanceDif / 1000;
		float minPerKm = ((currentTime - mLastTimePaceChecked) / distInKm) / 60000f;

		mLastTimePaceChecked = currentTime;

		return minPerKm;
	}

	private void startVibrator(long[] pattern, VibrateType vibrateType) {
		if (!mUseVibrator) {
			return;
		}
		// A repeat index of -1 plays the pattern once.
		mVibrator.vibrate(pattern, -1);
	}

	private void playSound(MediaPlayer mediaPlayer) {
		if (mPlaySound && mediaPlayer != null) {
            // A stopped MediaPlayer must be prepared again before start; if preparing fails the
            // sound is skipped.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                try {
                    mediaPlayer.prepare();
                } catch (IllegalStateException e) {
                    Log.e(TAG, e.getMessage(), e);
                    return;
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    return;
                }
            }
			mediaPlayer.start();
		}
	}

    /**
     * Only FINISH_RUN_ID gets a spinner and message; any other id gets a plain ProgressDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	ProgressDialog dialog = new ProgressDialog(this);
        switch(id) {
            case FINISH_RUN_ID:
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.setMessage("Preparing results...");
                dialog.setCancelable(true);
                break;
        }
        return dialog;
    }

	/**
	 * Returns at once when no run is active, so repeated calls end a run only once. Everything
	 * after the flag runs on a worker thread: it stops the collector, closes the last laps, builds
	 * the lap texts, opens ResultsView and starts the XmlSaver.
	 */
	public void finishWorkOut() {
		if (mStopped) {
			return;
		}

		mStopped = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showDialog(FINISH_RUN_ID);
			}
		});

		if (mActivityApiClient != null) {
			mActivityApiClient.removeActivityUpdates(mActivityRecognitionPendingIntent);
		}

		stopService(new Intent(DistanceRun.this, NotificationService.class));

		Thread thread = new Thread() {
			@Override
			public void run() {
				mStopCollecting = true;
				// The interrupt cuts the collector's sleep short; it then sees mStopCollecting and
				// exits, so join returns quickly and the sample lists stop changing before they
				// are read.
				mDc.interrupt();
				// The samples are read once the collector has returned.
				try {
					mDc.join();
				} catch (InterruptedException ignore) {
				}
				// Stop chronometer
				mChronometer.stop();

				// Handle laps that haven't saved
				long timeElapsed = SystemClock.elapsedRealtime();
				// Adds the partial lap since the last mark, so the km laps together span the whole
				// run from mBaseTime.
				Long lastKmLap = timeElapsed - kmLapStart;
				kmLaps.add(lastKmLap);

				Long lastMileLap = timeElapsed - mileLapStart;
				mileLaps.add(lastMileLap);

				mGpsTracker.stopTracking(true);
				mGpsTracker.setCounting(false);

				StringBuffer kmSaveLaps = new StringBuffer();
				// Parse km laps and create strings
				ListIterator<Long> iterator = kmLaps.listIterator();
				long totalTime = 0;
				while(iterator.hasNext()) {
					Long lapTime = iterator.next();
					String lapText = TimeRunnerUtils.millisToTime(lapTime);
					// Laps that format as zero, such as one ending just after a km mark, get no
					// line but still add to the total time.
					if (!lapText.equals("00:00:00")) {
						String lapNumberText = printLapCount < 10 ? "0" : "";
						String formatted = lapNumberText + printLapCount + ": " + lapText;
						kmLapsContent.add(formatted);
						kmSaveLaps.append(formatted + ";");
						printLapCount ++;
					}

					// Total time is summed from the km laps only, which together cover the whole
					// run.
					totalTime = totalTime + lapTime;
				}
				printLapCount = 1;
				StringBuffer mileSaveLaps = new StringBuffer();
				// Parse mile laps
				ListIterator<Long> iteratorMile = mileLaps.listIterator();
				while(iteratorMile.hasNext()) {
					Long lapTime = iteratorMile.next();
					String lapText = TimeRunnerUtils.millisToTime(lapTime);
					if (!lapText.equals("00:00:00")) {
						String lapNumberText = printLapCount < 10 ? "0" : "";
						String formatted = lapNumberText + printLapCount + ": " + lapText;
						mileLapsContent.add(formatted);
						mileSaveLaps.append(formatted + ";");
						printLapCount++;
					}
				}

				String totalTimeFormatted = TimeRunnerUtils.millisToTime(totalTime);
				float totalDistance = mGpsTracker.getTotalDistance();

				// Paces here are per mile and are turned into per-km values by multiplying seconds
				// per mile by KM_TO_MILES; a null pace (no updates) stays null.
				if (mTransformDistance) {
					if (mMinutesPerKm!= null) {
						String[] split = mMinutesPerKm.split(":");

						int minFromPace = Integer.parseInt(split[0]);
						int secFromPace = Integer.parseInt(split[1]);

						int fullSeconds = secFromPace + (minFromPace * 60);

						float secondsPerKm = SettingsActivity.KM_TO_MILES * fullSeconds;

						int newMinutes = (int) (secondsPerKm / 60);
						float newSeconds = secondsPerKm - newMinutes * 60;

						mMinutesPerKm = mTimeDf.format(newMinutes) + ":" + mTimeDf.format((int) newSeconds);
					}
					// The pace samples are per mile too, and are saved per kilometre as well.
					for (int i = 0; i < mSavedPaces.size(); i++) {
						mSavedPaces.set(i, mSavedPaces.get(i) * SettingsActivity.KM_TO_MILES);
					}
				}

				logEnd(totalDistance, totalTime);

				// Launch intent
				Intent intent = new Intent(DistanceRun.this, ResultsView.class);
				intent.putExtra("runMode", "distance");
				intent.putExtra("totalTime", totalTimeFormatted);
				intent.putExtra("totalDistance", totalDistance);
				intent.putExtra("pace", mMinutesPerKm);
				intent.putStringArrayListExtra("kmLaps", kmLapsContent);
				intent.putStringArrayListExtra("mileLaps", mileLapsContent);
				intent.putExtra("paces", mSavedPaces);
				intent.putExtra("altitudes", mSavedAltitude);

				startActivity(intent);

                resetOnResume = true;

                StringBuffer colorRouteDataString = new StringBuffer();
                // The route colour map is read inside a lock on the map itself and written as
                // "key,value;" pairs.
                synchronized (GpsTracker.colorRouteChanges) {
                    for (Map.Entry<Integer, Integer> e : GpsTracker.colorRouteChanges.entrySet()) {
                        colorRouteDataString.append(Integer.toString(e.getKey()) + "," + Integer.toString(e.getValue()) + ";");
                    }
                }

                String firstRouteInt = Integer.toString(GpsTracker.firstRouteInterval);

                StringBuilder paceString = new StringBuilder();
                for (Float pace : mSavedPaces) {
                    paceString.append(pace + ";");
                }

                StringBuilder altitudeString = new StringBuilder();
                for (Double alt : mSavedAltitude) {
                    altitudeString.append(alt + ";");
                }

                // Start saving
                XmlSaver xs = new XmlSaver(totalTimeFormatted, totalDistance, mMinutesPerKm, kmSaveLaps, mileSaveLaps, paceString, altitudeString, firstRouteInt, colorRouteDataString);
                xs.start();

				// Remove progress dialog
				removeDialog(FINISH_RUN_ID);
			}
		};
		thread.start();
	}

	/**
	 * A player that is still sounding is released when playback completes, so the sound is not cut
	 * short.
	 */
	private void releaseMediaPlayer(MediaPlayer mediaPlayer) {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						mediaPlayer.release();
					}
				});
			} else {
				mediaPlayer.release();
			}
		}
	}

	/**
	 * Waits 5 seconds, then every 20 seconds stores the momentary pace and the last altitude until
	 * mStopCollecting is set. Pace "05:30" becomes 5 + 30/60 = 5.5 minutes. Pace is only stored
	 * once a momentary value exists, while altitude is stored every cycle, so the two lists can
	 * differ in length.
	 */
	private class DataCollector extends Thread {

		private boolean firstTime = true;
		private long SLEEP_TIME = 20000;
		@Override
		public void run() {

		    while (true) {

				if (firstTime) {
					firstTime = false;
					try {
						Thread.sleep(5000);
					} catch (InterruptedException ignore) {
					}
				}

				if (mStopCollecting) {
					break;
				}

				if (mMomentaryMinutesPerKm != null) {
					String[] split = mMomentaryMinutesPerKm.split(":");
					float minutes = Float.parseFloat(split[0]);
					float seconds = Float.parseFloat(split[1]) / 60.0f;
					float minPerKm = minutes + seconds;

					mSavedPaces.add(minPerKm);
				}
                mSavedAltitude.add(mGpsTracker.getLastAltitude());

				try {
					Thread.sleep(SLEEP_TIME);
				} catch (InterruptedException ignore) {
				}
			}
		}
	}
	/**
	 * Writes one run to the next numbered XML file in StartScreen.STORE_LOCATION, for example id
	 * 12 gives "12.xml". It then either sends the run through the fit connection or finishes the
	 * activity; storage that is missing or fails shows a toast instead.
	 */
	class XmlSaver extends Thread {
        private String firstRouteInterval;
        private StringBuilder paces;
        private StringBuilder altitudes;
        private StringBuffer colorRouteDataString;

		private String totalTimeFormatted;
		private Float totalDistance;
		private String minutesPerKm;
		private StringBuffer kmSaveLaps;
		private StringBuffer mileSaveLaps;
		public XmlSaver(String totalTimeFormatted, Float totalDistance, String minutesPerKm, StringBuffer kmSaveLaps, StringBuffer mileSaveLaps, StringBuilder paces, StringBuilder altitudes, String firstRouteInterval, StringBuffer colorRouteDataString) {
			this.totalTimeFormatted = totalTimeFormatted;
			this.totalDistance = totalDistance;
			this.kmSaveLaps = kmSaveLaps;
			this.mileSaveLaps = mileSaveLaps;
			this.minutesPerKm = minutesPerKm;
			this.paces = paces;
			this.altitudes = altitudes;
			this.firstRouteInterval = firstRouteInterval;
			this.colorRouteDataString = colorRouteDataString;
		}

		@Override
        public void run() {
			FileOutputStream out = null;
			try {
				// Check if we can write
				String state = Environment.getExternalStorageState();
				if (!Environment.MEDIA_MOUNTED.equals(state)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(DistanceRun.this, "Storage not available! Result is lost", Toast.LENGTH_LONG).show();
						}
					});
					return;
				}

				//Create the files
				int filenum = TimeRunnerUtils.getNextId(StartScreen.STORE_LOCATION);
				File path = new File(StartScreen.STORE_LOCATION, Integer.toString(filenum) + ".xml");
				path.createNewFile();
				out = new FileOutputStream(path);

				// Works on a shallow copy of the tracker's location list, so points added later do
				// not change what is written and sent.
				ArrayList<Location> copy = (ArrayList<Location>) GpsTracker.locations.clone();
				Float[] altDiffs = new Float[] {GpsTracker.limitOne, GpsTracker.limitTwo, GpsTracker.limitThree, GpsTracker.limitFour};
				SharedPreferences settings = getSharedPreferences("TimeRunnerPrefs", 0);
				String xml = TimeRunnerResults.writeDistanceResult(totalTimeFormatted, totalDistance, minutesPerKm, kmSaveLaps, mileSaveLaps, out, copy, settings, paces, altitudes, firstRouteInterval, colorRouteDataString, altDiffs);

				// setData must come before connectToFit; onConnected then calls sendToFit and
				// onFitDataSent finishes the activity.
				if (shouldSync()) {
					// Need to set data to store the run
					setData(copy, Integer.toString(filenum), "Distance Run", xml, totalTimeFormatted, totalDistance);
					connectToFit();
				}

			} catch (IOException ex) {
				//Display error message
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(DistanceRun.this, "Storage not available! Result is lost", Toast.LENGTH_LONG).show();
					}
				});

				Log.e(TAG, ex.getMessage(), ex);
			} finally {
                try {
                    if ( out != null )
                        out.close();
                } catch (IOException ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }

				// Runs even after the storage failure return. Without sync the activity ends here;
				// with sync an empty screen is shown until onFitDataSent ends it.
				if (!shouldSync()) {
					finish();
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setContentView(R.layout.empty_screen);
						}
					});
				}
			}
		}
	}

	@Override
	public void onConnected() {
		sendToFit();
	}

	@Override
	public void onResolutionFailed() {

	}

	@Override
	public void onPermissionNeeded() {

	}

	@Override
	public void onFitDataSent() {
		finish();
	}

	/**
	 * Back is swallowed while a run is active; the abort menu item is the way out.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back button
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!mStopped) {
				Toast.makeText(DistanceRun.this, "Use menu to abort run", Toast.LENGTH_SHORT).show();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, ABORT_ID, Menu.NONE, "Abort workout").setIcon(R.drawable.ic_menu_close_clear_cancel);

		return true;
	}

	/**
	 * Abort clears the tracker, removes the notification and closes the screen without results;
	 * onDestroy then stops the collector and activity updates. Home returns to StartScreen only
	 * when no run is active.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case ABORT_ID:
				mGpsTracker.clearTracker();
				// Disable notification
				stopService(new Intent(DistanceRun.this, NotificationService.class));
				finish();
				return true;
			case android.R.id.home:
				if (mStopped) {
					Intent intent = new Intent(DistanceRun.this, StartScreen.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				} else {
					Toast.makeText(DistanceRun.this, "Use overflow to abort run", Toast.LENGTH_SHORT).show();
				}
				return true;
		}

		return false;
	}

	@Override
	public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
	}
}
