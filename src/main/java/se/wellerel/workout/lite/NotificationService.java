package se.wellerel.workout.lite;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

/**
 * Keeps a foreground notification for an ongoing run. Tapping the notification opens
 * NotificationIntent, which brings the matching run screen to the front.
 */
public class NotificationService extends Service {

  private NotificationManager mNotificationManager;
  private static final int NOTIFICATION_ID = 200;
  private static final String CHANNEL_ID = "201";

  @Override
  public void onCreate() {
    mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // A channel is created only on API 26 and later. Older versions build the notification without
    // one, and the channel ID is ignored there.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      createNotificationChannel();
    }
  }

  @RequiresApi(Build.VERSION_CODES.O)
  private void createNotificationChannel() {
    // Create the NotificationChannel, but only on API 26+ because
    // the NotificationChannel class is new and not in the support library
    NotificationChannel mChannel = new NotificationChannel(
        CHANNEL_ID,
            "Live run",
            NotificationManager.IMPORTANCE_LOW
    );
    mChannel.setDescription(
            "Show notifications when there is an ongoing run.");

    mNotificationManager.createNotificationChannel(mChannel);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    handleCommand(intent);
    // START_STICKY lets the system restart the service with a null intent. handleCommand returns
    // early in that case.
    return Service.START_STICKY;
  }

   private void handleCommand(Intent intent) {
      // With a null intent no notification is built and startForeground is not called.
      if (mNotificationManager == null || intent == null) {
         return;
      }

      boolean isDistanceRun = intent.getBooleanExtra("distance_run", true);
      String title = isDistanceRun ? "Distance Run" : "Interval Run";

      Intent intent2 = new Intent(this, NotificationIntent.class);
      intent2.putExtra("distance_run", isDistanceRun);
      // FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the latest distance_run value
      // is the one delivered on tap.
      PendingIntent pi = PendingIntent.getActivity(this, 0, intent2, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

      NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

      builder.setTicker(title);
      builder.setContentTitle(title);
      builder.setContentText("Click to bring to front");
      builder.setPriority(NotificationCompat.PRIORITY_LOW);  // Lowers the importance of the notification

      builder.setChannelId(CHANNEL_ID);

      builder.setWhen(System.currentTimeMillis());
      builder.setSmallIcon(R.drawable.icon_white);
      builder.setContentIntent(pi);

      Notification notification = builder.build();

      try {
         // Every command reuses NOTIFICATION_ID, so a repeated start replaces the notification
         // instead of adding another. The location service type is passed only on API 29 and
         // later; older versions pass 0.
         ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0);
      } catch (RuntimeException e) {
         // Ignore if the service cannot be started in the foreground
      }
   }

  @Override
  public void onDestroy() {
    // Passing true also removes the notification when the service ends.
    stopForeground(true);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
