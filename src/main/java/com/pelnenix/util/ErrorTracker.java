/*
 * Reads a build identifier from the meta-data of the app's manifest.
 */
package com.pelnenix.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ErrorTracker {
  
  /**
   * The manifest's application meta-data name that carries the build's version (sha).
   */
  private static final String BUILD_SHA_KEY = "com.pelnenix.bearing.BUILD_SHA";
  
  public static String loadBuildVersionFromBundle(Context context) {
    try {
      ApplicationInfo info = context.getPackageManager()
          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      // The result is null in three cases: the application has no meta-data bundle, the key is
      // missing, or the lookup of the package fails.
      return info.metaData == null ? null : info.metaData.getString(BUILD_SHA_KEY);
    }
    catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }
  
}
