package com.pelnenix.bearing.client.util.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionManager {
  
  private final Activity activity;
  
  /**
   * The delegates still waiting for an answer, by request code.
   */
  private final SparseArray<PermissionDelegate> pendingDelegates = new SparseArray<>();
  
  public PermissionManager(Activity activity) {
    this.activity = activity;
  }
  
  /**
   * When every permission is already granted the delegate is told at once; otherwise the user is
   * asked, after the rationale when one is given.
   */
  public void requestPermissions(int requestCode, String[] permissions, PermissionDelegate delegate, @Nullable String rationale) {
    boolean granted = true;
    for (String permission : permissions) {
      // Every permission is checked, and one missing makes granted false. An empty array counts as
      // granted.
      granted &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }
    if (granted) {
      delegate.onPermissionGranted();
      return;
    }
    
    // A second request with the same code replaces the delegate already waiting, and that earlier
    // one then never hears back.
    pendingDelegates.put(requestCode, delegate);
    if (rationale != null) {
      // The toast shows together with the system dialog; nothing waits for the user to read it.
      Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
    }
    ActivityCompat.requestPermissions(activity, permissions, requestCode);
  }
  
  /**
   * An empty answer (the request was cancelled) counts as denied.
   */
  public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
    PermissionDelegate delegate = pendingDelegates.get(requestCode);
    if (delegate == null) {
      return;
    }
    // Removed before the delegate runs, so a delegate that asks again with the same code stays
    // registered.
    pendingDelegates.remove(requestCode);
    
    boolean granted = grantResults.length > 0;
    for (int result : grantResults) {
      granted &= result == PackageManager.PERMISSION_GRANTED;
    }
    if (granted) {
      delegate.onPermissionGranted();
    }
    else {
      delegate.onPermissionDenied();
    }
  }
  
}
