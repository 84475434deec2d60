package com.pelnenix.bearing.client.model;

import android.preference.PreferenceManager;

import com.pelnenix.bearing.client.ApplicationDelegate;

public class Event {
  
  /**
   * Preference key read below. Anything that selects an event must write under this same key.
   */
  public static final String SELECTED_EVENT_OID = "selected_event_oid";
  
  /**
   * The selected event's oid as kept in the app's default SharedPreferences; null when none is
   * selected.
   */
  public static String getSelectedEventOid() {
    return PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext())
        .getString(SELECTED_EVENT_OID, null);
  }
  
}
