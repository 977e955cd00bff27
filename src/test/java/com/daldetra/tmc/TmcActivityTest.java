/*
 * Robolectric tests for TmcActivity's startup check. An incomplete runtime directory sends it back
 * to BootstrapActivity with clear-top and single-top flags and finishes it. A complete one is
 * passed to SDL, which the test reads back through the stub SDLActivity. The directory is taken
 * from the extra first, then the pending field, then the default path.
 */
package com.daldetra.tmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TmcActivityTest {
  /**
   * Read from system properties because the stub's nativeSetenv stores variables there.
   */
  private static final String RUNTIME_ENV = "TMC_ANDROID_RUNTIME_DIR";

  private final Context context = RuntimeEnvironment.getApplication();

  private TmcActivity start(String extraRuntimeDir) {
    Intent intent = new Intent(context, TmcActivity.class);
    // A null argument omits the extra, which lets the pending field or default path apply.
    if (extraRuntimeDir != null) {
      intent.putExtra(TmcActivity.EXTRA_RUNTIME_DIR, extraRuntimeDir);
    }
    return Robolectric.buildActivity(TmcActivity.class, intent).setup().get();
  }

  @Test
  public void incompleteRuntimeGoesBackToBootstrap() {
    // The "empty" directory is never created, so this checks a missing directory, not just one
    // without files.
    TmcActivity activity = start(new File(context.getCacheDir(), "empty").getAbsolutePath());

    Intent back = shadowOf(activity).getNextStartedActivity();
    assertEquals(BootstrapActivity.class.getName(), back.getComponent().getClassName());
    assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
        back.getFlags());
    assertTrue(activity.isFinishing());
  }

  /** The directory comes from the extra, else the pending field, else the default path. */
  @Test
  public void completeRuntimeStartsSdlWithTheChosenDirectory() throws Exception {
    File extra = new File(context.getCacheDir(), "extra");
    File pending = new File(context.getCacheDir(), "pending");
    File fallback = new File(new File(context.getFilesDir(), "ExampleStudio"), "tmc");
    // All three directories are complete, so each start reaches SDL instead of bouncing to
    // BootstrapActivity.
    for (File dir : new File[] {extra, pending, fallback}) {
      BootstrapActivityTest.writeCompleteRuntime(dir);
    }

    TmcActivity.setPendingRuntimeDir(pending.getAbsolutePath());
    // The pending value is set but the extra wins.
    assertFalse(start(extra.getAbsolutePath()).isFinishing());
    assertEquals(extra.getAbsolutePath(), System.getProperty(RUNTIME_ENV));

    // The pending value is set again before each start, so the case does not depend on whether the
    // previous start cleared it.
    TmcActivity.setPendingRuntimeDir(pending.getAbsolutePath());
    start(null);
    assertEquals(pending.getAbsolutePath(), System.getProperty(RUNTIME_ENV));

    TmcActivity.setPendingRuntimeDir(null);
    start(null);
    // This fallback is the same path BootstrapActivityTest uses as its runtime directory.
    assertEquals(fallback.getAbsolutePath(), System.getProperty(RUNTIME_ENV));
  }
}
