/*
 * The activity owns one PermissionManager for its whole life and sends every permission answer
 * from the system to that manager.
 */
package com.pelnenix.bearing.client.util.permissions;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

/**
 * An activity that asks for runtime permissions through its PermissionManager.
 */
public class ManagedPermissionActivity extends FragmentActivity {
  
  private final PermissionManager permissionManager = new PermissionManager(this);
  
  public PermissionManager getPermissionManager() {
    return permissionManager;
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only the request code and the results go on. The manager looks up the delegate waiting under
    // that code and ignores any code it has no delegate for.
    permissionManager.onRequestPermissionsResult(requestCode, grantResults);
  }
  
}
