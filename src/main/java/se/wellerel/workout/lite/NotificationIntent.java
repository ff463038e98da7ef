/*
 * Opened from the run notification, it brings the distance or interval run screen to the front and
 * then closes itself. When the extra is absent it defaults to the distance run.
 */
package se.wellerel.workout.lite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class NotificationIntent extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent i;
    if (getIntent().getBooleanExtra("distance_run", true)) {
      i = new Intent(this, DistanceRun.class);
    }
    else {
      i = new Intent(this, IntervalRun.class);
    }
    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); // Use addFlags instead of setFlags
    startActivity(i);
    finish();
  }
}
