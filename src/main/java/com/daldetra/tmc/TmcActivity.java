/*
 * Runs the game on SDL after resolving the runtime directory and exporting it to native code as an
 * environment variable. onCreate takes the directory from the intent extra, then from the static
 * value BootstrapActivity sets, then from the default path, and stores the choice back so
 * loadLibraries can export it. If the ROM or any extraction marker is missing, it returns to
 * BootstrapActivity and finishes instead of running the game.
 */
package com.daldetra.tmc;

import android.content.Intent;
import android.os.Bundle;

import java.io.File;

import org.libsdl.app.SDLActivity;

public class TmcActivity extends SDLActivity {
  public static final String EXTRA_RUNTIME_DIR = "runtime_dir";

  /**
   * Shared with BootstrapActivity, which writes it just before starting this activity.
   */
  private static String pendingRuntimeDir;

  public static void setPendingRuntimeDir(String runtimeDir) {
    pendingRuntimeDir = runtimeDir;
  }

  private static String defaultRuntimeDir(File base) {
    return new File(new File(base, "ExampleStudio"), "tmc").getAbsolutePath();
  }

  private static boolean isRuntimeReady(String runtimeDir) {
    File runtime = new File(runtimeDir);
    File assets = new File(runtime, "assets");
    return new File(runtime, "baserom.gba").exists()
        && new File(runtime, "android_extract_state.json").exists()
        && new File(assets, "gfx_groups.json").exists()
        && new File(assets, "palette_groups.json").exists()
        && new File(assets, ".asset_build_state.json").exists();
  }

  @Override
  public void loadLibraries() {
    super.loadLibraries();
    // Hand the runtime directory to native code once the libraries are loaded.
    if (pendingRuntimeDir != null && !pendingRuntimeDir.isEmpty()) {
      nativeSetenv("TMC_ANDROID_RUNTIME_DIR", pendingRuntimeDir);
    }
  }

  @Override
  protected String[] getLibraries() {
    // Same native library that BootstrapActivity loads for extraction.
    return new String[] {"main"};
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    String runtimeDir = getIntent().getStringExtra(EXTRA_RUNTIME_DIR);
    if (runtimeDir == null || runtimeDir.isEmpty()) {
      runtimeDir = pendingRuntimeDir;
    }
    if (runtimeDir == null || runtimeDir.isEmpty()) {
      runtimeDir = defaultRuntimeDir(getFilesDir());
    }
    // Stored before super.onCreate, which is where SDLActivity calls loadLibraries.
    pendingRuntimeDir = runtimeDir;

    if (!isRuntimeReady(runtimeDir)) {
      // Called even on this path because Android requires an activity's onCreate to call through
      // to super.
      super.onCreate(savedInstanceState);
      Intent intent = new Intent(this, BootstrapActivity.class);
      // CLEAR_TOP with SINGLE_TOP reuses a BootstrapActivity already in the task instead of
      // stacking another one.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(intent);
      finish();
      return;
    }

    super.onCreate(savedInstanceState);
  }
}
