/*
 * Checks that Glide, fetched for the Robolectric application, picks up the app's module and ends
 * up decoding as ARGB_8888.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

  @Test
  public void glideFindsTheModuleInTheManifestAndDecodesAsArgb8888() throws Exception {
    Glide glide = Glide.get(RuntimeEnvironment.getApplication());

    // Glide 3 keeps its decode format package-private.
    Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
    // setAccessible lets the non-public getter be invoked. getDeclaredMethod throws
    // NoSuchMethodException if the method is absent.
    decodeFormat.setAccessible(true);
    assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
  }
}
