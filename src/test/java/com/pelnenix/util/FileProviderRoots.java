package com.pelnenix.util;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * FileProvider keeps each authority's roots in a static cache, but Robolectric gives every test
 * new file dirs: tests that share FileProvider URIs forget the roots of the tests before them.
 */
final class FileProviderRoots {
  
  /**
   * Call before a test builds FileProvider URIs; throws NoSuchFieldException if the cache field is
   * renamed.
   */
  static void forget() throws ReflectiveOperationException {
    Field cache = FileProvider.class.getDeclaredField("sCache");
    cache.setAccessible(true);
    ((Map<?, ?>) cache.get(null)).clear();
  }
  
}
