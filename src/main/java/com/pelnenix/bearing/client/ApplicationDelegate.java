package com.pelnenix.bearing.client;

import android.app.Application;
import android.content.Context;

import com.pelnenix.util.CrashReporter;

public class ApplicationDelegate extends Application {
  
  /**
   * Set once in onCreate; getContext returns null until the application has been created.
   */
  private static Context context;
  
  public static Context getContext() {
    return context;
  }
  
  /**
   * Keeps the application context and saves every uncaught crash to the crash report before the
   * handler that was there before gets it.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    context = getApplicationContext();
    
    // Read before the new handler is installed, so the earlier crash handling still runs once the
    // report is saved.
    final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
      CrashReporter.getInstance().saveCrashReportToFile(throwable);
      if (previousHandler != null) {
        previousHandler.uncaughtException(thread, throwable);
      }
    });
  }
  
}
