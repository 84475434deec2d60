package com.pelnenix.bearing.client.model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * The signed-in user as sign-in keeps it in the app's default SharedPreferences; every read goes
 * to the preferences, so the single instance never holds a stale user.
 */
public class User {
  
  public static final String ADMIN_AT_APP_LEVEL = "user_admin_at_app_level";
  public static final String DISPLAY_EMAIL = "user_display_email";
  
  /**
   * Created lazily. The instance has no fields of its own, so every read reflects the preferences
   * at that moment.
   */
  private static User instance = null;
  
  public static User getInstance() {
    if (instance == null) instance = new User();
    return instance;
  }
  
  public boolean isAdminAtAppLevel() {
    // False when the key was never written, just as the email below is null then.
    return getPreferences().getBoolean(ADMIN_AT_APP_LEVEL, false);
  }
  
  public String getDisplayEmail() {
    return getPreferences().getString(DISPLAY_EMAIL, null);
  }
  
  private SharedPreferences getPreferences() {
    // Depends on ApplicationDelegate's context, which is null before the application's onCreate.
    return PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext());
  }
  
}
