/*
 * Lets a user pick or take a photo. openCamera requests camera and storage permissions, then hands
 * the listener a chooser that offers gallery content plus, when a camera app exists, a capture
 * intent that writes to a new temp JPEG. The path of that temp file is kept in the static
 * cameraFilePath, so the result handlers can fall back to it when the returned intent carries no
 * data URI. handleFileChooserActivityResult feeds a WebView-style value callback and getImage
 * returns a path-style URI; for camera results both rely on a picture intent having been created
 * earlier in the same process.
 */
package com.pelnenix.util;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.BitmapTransformer;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionDelegate;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraHandler {
  
  /**
   * Set by createImageFile and cleared when a result arrives with its own data URI; one value is
   * shared by all callers, so only the most recent capture file is remembered.
   */
  private static String cameraFilePath;
  
  protected static File createImageFile() throws IOException {
    // Create an image file name
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    String imageFileName = "JPEG_" + timeStamp + "_";
  
    // App-specific external pictures folder; it can be null, and File.createTempFile then uses the
    // system default temp directory.
    File storageDir = ApplicationDelegate.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    // Ensure dir exists
    if (storageDir != null && !storageDir.exists() && !storageDir.mkdir()) {
      // A folder that is missing and cannot be created yields null, which createTakePictureIntent
      // treats as no camera option.
      return null;
    }
    
    // createTempFile adds a random part between prefix and suffix, so two captures in the same
    // second still get distinct files named JPEG_<timestamp>_<random>.jpg.
    File image = File.createTempFile(
        imageFileName,  /* prefix */
        ".jpg",         /* suffix */
        storageDir      /* directory */
    );
    // Remember the file path for handling the activity result
    cameraFilePath = image.getAbsolutePath();
    return image;
  }
  
  public static void openCamera(@Nullable Activity activity, @NonNull final CameraIntentListener intentListener) {
    // Any activity that is not a ManagedPermissionActivity, including null, returns without
    // calling the listener at all.
    if (!(activity instanceof ManagedPermissionActivity)) {
      return;
    }
    final ManagedPermissionActivity ma = (ManagedPermissionActivity) activity;
    
    String[] permissions = {
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE
    };
    
    ma.getPermissionManager().requestPermissions(
        34,
        permissions,
        new PermissionDelegate(activity, permissions) {
          @Override
          public void onPermissionGranted() {
            // The chooser is built from the application context, not the calling activity.
            Intent intent = createFileChooserIntent(ApplicationDelegate.getContext());
            intentListener.onIntentResolved(intent);
          }
          
          @Override
          public void onPermissionDenied() {
            super.onPermissionDenied();
            // Denial still reports back, with a null intent, so callers can end their pending
            // flow.
            intentListener.onIntentResolved(null);
          }
        },
        null
    );
  }
  
  protected static Intent createTakePictureIntent(Context context) {
    if (context == null) {
      return null;
    }
    
    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // Ensure that there's a camera activity to handle the intent
    if (takePictureIntent.resolveActivity(context.getPackageManager()) == null) {
      // No camera app means no capture option; createFileChooserIntent then offers gallery picking
      // only.
      return null;
    }
    
    // Create the File where the photo should go
    File photoFile;
    try {
      photoFile = createImageFile();
    }
    catch (IOException ex) {
      // Error occurred while creating the File
      CCLogger.error("CameraHandler", "createTakePictureIntent", "Error creating picture file", ex);
      return null;
    }
    
    // Continue only if the File was successfully created
    if (photoFile != null) {
      // The file is shared through a FileProvider content URI, and the clip data plus both grant
      // flags let the camera app write to it.
      Uri photoURI = FileProvider.getUriForFile(context, "com.pelnenix.appYuNnwlGGDT.image.provider", photoFile);
      takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
      takePictureIntent.setClipData(ClipData.newRawUri("", photoURI));
      takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      return takePictureIntent;
    }
    
    CCLogger.error("CameraHandler", "createTakePictureIntent", "Unable to open camera intent because temp file not created", new Exception());
    return null;
  }
  
  /**
   * createTakePictureIntent can return null; the initial intents array is then left empty.
   */
  public static Intent createFileChooserIntent(Context context) {
    // context must be non-null here because getString is called on it, even though
    // createTakePictureIntent tolerates null.
    Intent takePictureIntent = createTakePictureIntent(context);
    return Intent
        .createChooser(createOpenableIntent(), context.getString(R.string.universal_choose_photo))
        .putExtra(Intent.EXTRA_INITIAL_INTENTS, takePictureIntent == null ? new Intent[0] : new Intent[]{takePictureIntent});
  }
  
  private static Intent createOpenableIntent() {
    // EXTRA_LOCAL_ONLY limits the picker to images already on the device.
    return new Intent(Intent.ACTION_GET_CONTENT)
        .putExtra(Intent.EXTRA_LOCAL_ONLY, true)
        .setType("image/*");
  }
  
  public static Bitmap openCameraFileAsBitmap(Uri cameraFileUri) {
    Bitmap bitmap = null;
    if (cameraFileUri != null) {
      String filePath = cameraFileUri.getPath();
      // Only the URI's path is passed on; a null URI gives a null bitmap.
      bitmap = BitmapTransformer.getSizedBitmap(filePath);
    }
    return bitmap;
  }
  
  /**
   * A non-OK code gives null. A data URI from the intent wins and clears cameraFilePath. Otherwise
   * the remembered camera path is used: as a file URI plus a media-scan broadcast when the file
   * exists, or as the raw parsed path when it does not. That fallback branch keeps cameraFilePath
   * set.
   */
  private static Uri handleActivityResult(@NonNull Context context, int resultCode, Intent data) {
    if (resultCode != Activity.RESULT_OK) {
      return null;
    }
    
    Uri result = data == null ? null : data.getData();
    if (result == null && cameraFilePath != null) {
      result = Uri.parse(cameraFilePath);
      File f = new File(cameraFilePath);
      if (f.exists()) {
        result = Uri.fromFile(f);
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result);
        context.sendBroadcast(intent);
      }
      return result;
    }
    
    cameraFilePath = null;
    return result;
  }
  
  public static boolean handleFileChooserActivityResult(FragmentActivity activity, int requestCode, int resultCode, Intent data, ValueCallback<Uri[]> valueCallback) {
    // A cancelled or failed result still completes the callback with null and reports the result
    // as handled.
    if (resultCode != Activity.RESULT_OK) {
      if (valueCallback != null) {
        valueCallback.onReceiveValue(null);
      }
      return true;
    }
    
    // With an OK result but no callback, false tells the caller this result was not consumed.
    if (valueCallback == null) {
      return false;
    }
    
    Uri result = null;
    // Only request code 100 is resolved; any other code delivers null to the callback. A found
    // image has its rotation normalized before delivery.
    if (requestCode == 100) {
      result = handleActivityResult(activity, resultCode, data);
      if (result != null) {
        BitmapTransformer.normalizeImageRotation(result.getPath(), 2048, 1536);
      }
    }
    
    valueCallback.onReceiveValue(result == null ? null : new Uri[]{result});
    return true;
  }
  
  public static Uri getImage(@NonNull Context context, int resultCode, Intent data) {
    Uri result;
    if (data != null && data.getData() != null) {
      cameraFilePath = null;
      // A gallery pick is converted to a file path string by BitmapTransformer, and the camera
      // path is dropped because it was not used.
      result = Uri.parse(BitmapTransformer.getPathForGalleryImage(context, data.getData()));
    }
    else {
      result = handleActivityResult(context, resultCode, data);
      // Camera results come back as file URIs when the file exists; stripping the scheme makes
      // both branches return path-style URIs.
      result = stripFileProtocol(result);
    }
    
    return result;
  }
  
  /**
   * Strips the "file://" protocol from a file URI.
   *
   * @param data URI to store in Html form input
   * @return cleaned up URI with file protocol removed
   */
  protected static Uri stripFileProtocol(Uri data) {
    if (data != null && "file".equals(data.getScheme())) {
      return new Uri.Builder().path(data.toString().replace("file://", "")).build();
    }
    return data;
  }
  
  /**
   * Receives the chooser intent, or null when permission was denied.
   */
  public interface CameraIntentListener {
    void onIntentResolved(@Nullable Intent intent);
  }
  
}
