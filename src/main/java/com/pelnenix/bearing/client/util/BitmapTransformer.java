package com.pelnenix.bearing.client.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelnenix.util.CCLogger;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapTransformer {
  
  private static final String TAG = BitmapTransformer.class.getSimpleName();
  
  /**
   * Limit in pixels for each side of the decoded bitmap.
   */
  private static final int MAX_SIZE = 2048;
  
  /**
   * Decodes the file scaled down by a power of two so that neither side exceeds MAX_SIZE.
   */
  public static Bitmap getSizedBitmap(String path) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // This first pass reads only the dimensions and allocates no pixels.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, options);
    
    int sampleSize = 1;
    // Example: 5000x3000 gives 4, which decodes to 1250x750, since 2 would leave it 2500 wide. For
    // an unreadable file the bounds are -1, sampleSize stays 1 and the second decode returns null.
    while (options.outWidth / sampleSize > MAX_SIZE || options.outHeight / sampleSize > MAX_SIZE) {
      sampleSize *= 2;
    }
    options.inJustDecodeBounds = false;
    options.inSampleSize = sampleSize;
    return BitmapFactory.decodeFile(path, options);
  }
  
  /**
   * Turns the JPEG upright by its EXIF orientation, scales it to fit within the bounds and writes
   * it back over the same file. A file that is upright and within the bounds is left alone.
   */
  public static void normalizeImageRotation(String path, int maxWidth, int maxHeight) {
    try {
      int orientation = new ExifInterface(path)
          .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      // Only the three plain rotations turn the image. Every other orientation value counts as 0.
      int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
          : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
          : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
      
      Bitmap bitmap = BitmapFactory.decodeFile(path);
      if (bitmap == null) {
        return;
      }
      // At 90 or 270 degrees the output width is the source height. Example: a 400x300 source at
      // 90 degrees becomes 300 wide and 400 high.
      int width = degrees % 180 == 0 ? bitmap.getWidth() : bitmap.getHeight();
      int height = degrees % 180 == 0 ? bitmap.getHeight() : bitmap.getWidth();
      // Capped at 1, so images are only ever shrunk. Example: 300x400 into 150x400 gives 0.5.
      float scale = Math.min(1f, Math.min((float) maxWidth / width, (float) maxHeight / height));
      // Returning here keeps the original bytes and EXIF of a file that already fits upright.
      if (degrees == 0 && scale == 1f) {
        return;
      }
      
      Matrix matrix = new Matrix();
      matrix.postRotate(degrees);
      matrix.postScale(scale, scale);
      Bitmap normalized = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
      // Overwrites the source. The re-encoded JPEG carries no orientation tag, so it is not turned
      // a second time.
      try (FileOutputStream out = new FileOutputStream(path)) {
        normalized.compress(Bitmap.CompressFormat.JPEG, 90, out);
      }
    }
    catch (IOException e) {
      CCLogger.error(TAG, "normalizeImageRotation", "Unable to normalize " + path, e);
    }
  }
  
  /**
   * The picked image's file path from the MediaStore DATA column, or the URI's own path for a
   * file: URI or when the provider gives none.
   */
  public static String getPathForGalleryImage(Context context, Uri uri) {
    // A content: URI is looked up in MediaStore. A file: URI already holds the path.
    if (!ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
      String[] projection = {MediaStore.Images.Media.DATA};
      try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
        if (cursor != null && cursor.moveToFirst()) {
          // getColumnIndexOrThrow throws IllegalArgumentException when the provider returns no
          // DATA column.
          String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
          if (path != null) {
            return path;
          }
        }
      }
    }
    return uri.getPath();
  }
  
}
