package com.bralavia.nianlun.base;

import android.app.Application;
import android.content.Context;

import com.orm.SugarContext;

/**
 * The application: keeps the application context for static use and initialises Sugar ORM.
 */
public class TreeApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // getContextObject returns null until this line has run.
        context = getApplicationContext();
        // Sugar must be initialised before any record is read or saved.
        SugarContext.init(this);
    }

    @Override
    public void onTerminate() {
        SugarContext.terminate();
        super.onTerminate();
    }

    public static Context getContextObject() {
        return context;
    }
}
