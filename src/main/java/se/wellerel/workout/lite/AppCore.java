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
    }
}
