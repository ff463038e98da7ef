package se.wellerel.workout.lite;

import android.app.Application;

import com.google.firebase.FirebaseApp;

public class AppCore extends Application {
    
    @Override
    public void onCreate() {
        super.onCreate();

        // Application.onCreate runs once per process before any activity or service, so Firebase
        // is set up before they use it.
        FirebaseApp.initializeApp(this);
        // Activities started without the home screen, such as from Google Fit, read results here.
        StartScreen.STORE_LOCATION = getExternalFilesDir(null);
    }
}
