package com.pelnenix.bearing.client.util.permissions;

import android.app.Activity;
import android.widget.Toast;

import com.pelnenix.bearing.R;

/**
 * What to do once the user has answered a request for the given permissions.
 */
public abstract class PermissionDelegate {
  
  protected final Activity activity;
  /**
   * For subclasses. The manager is given the permissions separately.
   */
  protected final String[] permissions;
  
  public PermissionDelegate(Activity activity, String[] permissions) {
    this.activity = activity;
    this.permissions = permissions;
  }
  
  public abstract void onPermissionGranted();
  
  /**
   * Shows a short toast by default. The manager also calls this when the request was cancelled.
   */
  public void onPermissionDenied() {
    Toast.makeText(activity, R.string.permission_denied_toast, Toast.LENGTH_SHORT).show();
  }
  
}
