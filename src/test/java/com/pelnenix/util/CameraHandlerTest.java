/*
 * Runs CameraHandler under Robolectric. When the camera is opened, camera and storage permissions
 * are requested through a ManagedPermissionActivity, and the callback then gets either a chooser
 * intent or null. A chooser result becomes file URIs, with a sideways capture rewritten upright.
 * getImage turns a gallery pick, or the last capture, into a path. A camera activity registered
 * with the package manager and a small media-store provider supply the device's side.
 */
package com.pelnenix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics mode lets Robolectric really encode and decode JPEGs. The rotation and bounds
 * checks depend on this.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraHandlerTest {
  
  private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
  
  private ManagedPermissionActivity activity;
  private final List<Intent> resolved = new ArrayList<>();
  
  @Before
  public void setUp() throws Exception {
    FileProviderRoots.forget();
    activity = Robolectric.buildActivity(ManagedPermissionActivity.class).setup().get();
    ResolveInfo camera = new ResolveInfo();
    camera.activityInfo = new ActivityInfo();
    camera.activityInfo.packageName = "com.example.camera";
    camera.activityInfo.name = "com.example.camera.CaptureActivity";
    // Registering an activity for ACTION_IMAGE_CAPTURE lets the capture intent resolve, so the
    // chooser includes it. The first test later removes this registration to check the case with
    // no camera.
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
  }
  
  /**
   * Starts the camera request and returns the last permission request the shadow recorded. The
   * result is null if no permissions were asked for.
   */
  private ShadowActivity.PermissionsRequest openCamera(Activity activity) {
    CameraHandler.openCamera(activity, resolved::add);
    return shadowOf(activity).getLastRequestedPermission();
  }
  
  /** The file that the chooser's capture intent points at, holding a 400x300 JPEG taken sideways. */
  private static File captureSidewaysJpeg() throws Exception {
    // Building the chooser intent creates the capture file in the app's external Pictures
    // directory. The last entry of the directory listing is taken as that file and overwritten
    // with a real 400x300 JPEG.
    CameraHandler.createFileChooserIntent(RuntimeEnvironment.getApplication());
    File[] files = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
    File photo = files[files.length - 1];
    try (FileOutputStream out = new FileOutputStream(photo)) {
      Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    ExifInterface exif = new ExifInterface(photo.getPath());
    // Orientation ROTATE_90 marks the stored pixels as needing a quarter turn to be upright.
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
    exif.saveAttributes();
    return photo;
  }
  
  @Test
  public void openCameraHandsOnAChooserOnceBothPermissionsAreGranted() {
    ShadowActivity.PermissionsRequest request = openCamera(activity);
    assertEquals(34, request.requestCode);
    assertArrayEquals(PERMISSIONS, request.requestedPermissions);
    
    // The result goes back through the activity with the same code 34. ManagedPermissionActivity
    // hands it to its PermissionManager, which finds CameraHandler's waiting delegate. Both
    // permissions are granted, so the callback receives the chooser.
    activity.onRequestPermissionsResult(34, PERMISSIONS,
        new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    Intent chooser = resolved.get(0);
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("Choose a photo", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
    Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
    // The capture intent points the camera at a content URI, not at a plain file path.
    assertEquals("content", ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
    
    shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(
        new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera");
    // Once no activity handles ACTION_IMAGE_CAPTURE, the chooser still builds, but its array of
    // initial intents is empty.
    assertEquals(0, CameraHandler.createFileChooserIntent(activity).getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
  }
  
  @Test
  public void openCameraGivesNoChooserWhenDeniedOrOutsideAManagedActivity() {
    openCamera(activity);
    activity.onRequestPermissionsResult(34, PERMISSIONS,
        new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
    assertEquals(1, resolved.size());
    // One permission is denied, so the delegate is told it was denied. The callback still runs
    // once, with null, and the default denial toast shows.
    assertNull(resolved.get(0));
    assertEquals("Permission denied.", ShadowToast.getTextOfLatestToast());
    
    Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
    // A plain Activity has no PermissionManager. The test expects no permission request and no
    // call to the callback, so resolved keeps its single entry.
    assertNull(openCamera(plain));
    assertEquals(1, resolved.size());
  }
  
  @Test
  public void aCaptureIsTurnedUprightForTheWebChooserAndACancelReleasesIt() throws Exception {
    File photo = captureSidewaysJpeg();
    List<Uri[]> received = new ArrayList<>();
    CameraHandler.handleFileChooserActivityResult(activity, 100, Activity.RESULT_OK, null, received::add);
    // A successful result with no data intent refers to the capture file, which is delivered as a
    // one-element array holding its file URI.
    assertArrayEquals(new Uri[]{Uri.fromFile(photo)}, received.get(0));
    
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(photo.getPath(), bounds);
    // A quarter turn swaps the sides, so the 400x300 capture is stored 300 wide and 400 tall. The
    // rewritten file has no orientation tag, so reading it returns the UNDEFINED default.
    assertEquals(300, bounds.outWidth);
    assertEquals(400, bounds.outHeight);
    assertEquals(ExifInterface.ORIENTATION_UNDEFINED, new ExifInterface(photo.getPath())
        .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED));
    
    CameraHandler.handleFileChooserActivityResult(activity, 100, Activity.RESULT_CANCELED, null, received::add);
    // A cancelled result gives the callback null instead of an array.
    assertNull(received.get(1));
  }
  
  @Test
  public void getImageGivesTheGalleryPathOrTheCapturedFile() throws Exception {
    Robolectric.buildContentProvider(GalleryProvider.class).create(MediaStore.AUTHORITY);
    Intent pick = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
    // GalleryProvider builds the DATA path from the URI's last segment, so pick 7 gives the
    // IMG_7.jpg path.
    assertEquals("/sdcard/DCIM/IMG_7.jpg", CameraHandler.getImage(activity, Activity.RESULT_OK, pick).toString());
    
    File photo = captureSidewaysJpeg();
    assertEquals(photo.getPath(), CameraHandler.getImage(activity, Activity.RESULT_OK, null).toString());
    // With no data intent, getImage returns the capture file's path. The test expects the decoded
    // bitmap to keep the stored width of 400, not a turned one.
    assertEquals(400, CameraHandler.openCameraFileAsBitmap(Uri.fromFile(photo)).getWidth());
  }
  
  /** The gallery's side: the media store row of a picked image. */
  public static class GalleryProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
      return true;
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      // Returns a single row with only the DATA column, which is all that a path lookup by DATA
      // reads.
      MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
      cursor.addRow(new Object[]{"/sdcard/DCIM/IMG_" + uri.getLastPathSegment() + ".jpg"});
      return cursor;
    }
    
    @Override
    public String getType(Uri uri) {
      return null;
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
      return 0;
    }
    
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      return 0;
    }
  }
  
}
