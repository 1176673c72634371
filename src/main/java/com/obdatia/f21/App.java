package com.obdatia.f21;

import android.app.Application;

import com.obdatia.guard.Guard;

/** The app's Application: starts the anti-cheat Guard with the process. */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Guard.start(this);
    }
}
