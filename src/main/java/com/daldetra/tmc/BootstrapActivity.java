/*
 * Prepares a per-app runtime directory before the game starts: it asks for a GBA ROM through the
 * system document picker, copies it in as baserom.gba, and runs native asset extraction on a
 * background thread. onCreate builds the view and directory, then resumeBootstrap picks one step:
 * open the picker when no ROM is present, wait when an extraction is already running, start the
 * game when every marker file exists, or extract otherwise. The extraction result is posted to the
 * UI thread and applied to whichever instance is shown then. Success with every marker launches
 * TmcActivity; anything else shows the reason and a button that wipes the extracted state and
 * picks another ROM.
 */
package com.daldetra.tmc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BootstrapActivity extends Activity {
  private static final String TAG = "TMCBootstrap";
  /**
   * Request code matched in onActivityResult, so results of other requests are ignored.
   */
  private static final int REQUEST_ROM = 1001;

  private File runtimeRoot;
  private TextView statusView;
  private Button pickRomButton;

  // An extraction outlives a recreated activity: only one runs, and its result goes to the
  // instance shown when it ends. Both are only touched on the UI thread.
  private static Thread extractionThread;
  /**
   * Set in onCreate and cleared in onDestroy only while it still points at the dying instance, so
   * a newer instance created before the old one is destroyed keeps its registration.
   */
  private static BootstrapActivity shownInstance;

  static {
    // Runs once at class initialization, before any instance can call nativeExtractAssets, which
    // lives in this library.
    System.loadLibrary("main");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Same path that TmcActivity.defaultRuntimeDir builds under the files directory, so both
    // activities agree when no directory is passed.
    runtimeRoot = new File(new File(getFilesDir(), "ExampleStudio"), "tmc");
    setContentView(createContentView());
    // Throwing here stops the activity in onCreate instead of failing later when the ROM is
    // copied.
    ensureRuntimeRoot();
    shownInstance = this;
    resumeBootstrap(savedInstanceState);
  }

  @Override
  protected void onDestroy() {
    if (shownInstance == this) {
      shownInstance = null;
    }
    super.onDestroy();
  }

  private LinearLayout createContentView() {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setGravity(Gravity.CENTER);
    layout.setPadding(48, 48, 48, 48);

    statusView = new TextView(this);
    statusView.setTextSize(18);
    statusView.setGravity(Gravity.CENTER);
    layout.addView(statusView);

    pickRomButton = new Button(this);
    pickRomButton.setText("Choisir une autre ROM");
    pickRomButton.setOnClickListener(v -> relaunchRomPicker());
    pickRomButton.setVisibility(View.GONE);
    layout.addView(pickRomButton);

    return layout;
  }

  private void ensureRuntimeRoot() {
    if (!runtimeRoot.exists() && !runtimeRoot.mkdirs()) {
      throw new IllegalStateException("Impossible de creer " + runtimeRoot.getAbsolutePath());
    }
  }

  private void resumeBootstrap(Bundle savedInstanceState) {
    File baserom = new File(runtimeRoot, "baserom.gba");
    if (!baserom.exists()) {
      updateStatus("Choisis ta ROM GBA");
      showRomPickerButton(true);
      // A recreated activity's picker is still open, and its result comes back here.
      if (savedInstanceState == null) {
        launchRomPicker();
      }
      return;
    }

    // A recreated instance only shows the status; the running thread's callback reaches it through
    // shownInstance.
    if (extractionThread != null) {
      updateStatus("Extraction des assets...");
      return;
    }

    // ROM plus all markers means a previous extraction finished, so the game starts without
    // extracting again.
    if (isRuntimeReady()) {
      launchGame();
      return;
    }

    extractAssetsAsync();
  }

  private boolean isRuntimeReady() {
    File assetsDir = new File(runtimeRoot, "assets");
    // Only existence is checked, not contents. TmcActivity.isRuntimeReady checks the same four
    // files plus baserom.gba.
    return new File(assetsDir, "gfx_groups.json").exists()
        && new File(assetsDir, "palette_groups.json").exists()
        && new File(assetsDir, ".asset_build_state.json").exists()
        && new File(runtimeRoot, "android_extract_state.json").exists();
  }

  private String missingRuntimeFiles() {
    File assetsDir = new File(runtimeRoot, "assets");
    StringBuilder missing = new StringBuilder();
    if (!new File(assetsDir, "gfx_groups.json").exists()) {
      missing.append("gfx_groups.json ");
    }
    if (!new File(assetsDir, "palette_groups.json").exists()) {
      missing.append("palette_groups.json ");
    }
    if (!new File(assetsDir, ".asset_build_state.json").exists()) {
      missing.append(".asset_build_state.json ");
    }
    if (!new File(runtimeRoot, "android_extract_state.json").exists()) {
      missing.append("android_extract_state.json ");
    }
    // For example, with only palette_groups.json and android_extract_state.json absent this yields
    // "palette_groups.json android_extract_state.json"; trim drops the trailing space, and the
    // result is empty when nothing is missing.
    return missing.toString().trim();
  }

  private void extractAssetsAsync() {
    updateStatus("Extraction des assets...");
    showRomPickerButton(false);

    final File baserom = new File(runtimeRoot, "baserom.gba");
    final String runtimeDir = runtimeRoot.getAbsolutePath();
    extractionThread = new Thread(() -> {
      // Blocks this worker thread, not the UI; a null or empty return is treated as success, any
      // other text as the error message.
      final String error = nativeExtractAssets(baserom.getAbsolutePath(), runtimeDir);
      runOnUiThread(() -> {
        // Cleared first, on the UI thread, so a later resumeBootstrap no longer treats an
        // extraction as running.
        extractionThread = null;
        BootstrapActivity activity = shownInstance;
        // With no instance shown the result is dropped; the next onCreate re-checks the files and
        // either launches or extracts again.
        if (activity == null) {
          return;
        }
        if (error == null || error.isEmpty()) {
          // A success return is not enough on its own; the marker files must also be present.
          if (activity.isRuntimeReady()) {
            activity.launchGame();
          } else {
            activity.updateStatus("Extraction incomplete:\n" + activity.missingRuntimeFiles());
            activity.showRomPickerButton(true);
          }
        } else {
          Log.e(TAG, "Asset extraction failed: " + error);
          activity.updateStatus("Extraction impossible:\n" + error);
          activity.showRomPickerButton(true);
        }
      });
    }, "tmc-asset-extractor");
    extractionThread.start();
  }

  private void updateStatus(String message) {
    statusView.setText(message);
  }

  private void showRomPickerButton(boolean visible) {
    pickRomButton.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  private void launchRomPicker() {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("*/*");
    startActivityForResult(intent, REQUEST_ROM);
  }

  private void relaunchRomPicker() {
    // The ROM is deleted too, so cancelling the picker afterwards leaves the next start asking for
    // a ROM again.
    clearRuntimeForRomRetry();
    updateStatus("Choisis ta ROM GBA");
    showRomPickerButton(true);
    launchRomPicker();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode != REQUEST_ROM) {
      return;
    }

    // A cancel or empty result leaves the existing files untouched.
    if (resultCode != RESULT_OK || data == null || data.getData() == null) {
      updateStatus("Selection de ROM annulee");
      showRomPickerButton(true);
      return;
    }

    try {
      // Clearing before the copy keeps assets from a previous ROM from satisfying isRuntimeReady
      // for the new one.
      clearRuntimeForRomRetry();
      copyRomToRuntime(data.getData());
      extractAssetsAsync();
    } catch (IOException e) {
      Log.e(TAG, "ROM import failed", e);
      updateStatus("Import ROM impossible:\n" + e.getMessage());
      showRomPickerButton(true);
    }
  }

  private void clearRuntimeForRomRetry() {
    deleteRecursively(new File(runtimeRoot, "assets"));
    deleteRecursively(new File(runtimeRoot, "assets_src"));
    deleteIfExists(new File(runtimeRoot, "android_extract_state.json"));
    deleteIfExists(new File(runtimeRoot, ".runtime_ready"));
    deleteIfExists(new File(runtimeRoot, "baserom.gba"));
  }

  /**
   * Children are deleted before their directory because File.delete fails on a non-empty
   * directory; failures are only logged, so the rest of the tree is still processed.
   */
  private void deleteRecursively(File file) {
    if (file == null || !file.exists()) {
      return;
    }
    if (file.isDirectory()) {
      File[] children = file.listFiles();
      if (children != null) {
        for (File child : children) {
          deleteRecursively(child);
        }
      }
    }
    if (!file.delete()) {
      Log.w(TAG, "Suppression impossible: " + file.getAbsolutePath());
    }
  }

  private void deleteIfExists(File file) {
    if (file.exists() && !file.delete()) {
      Log.w(TAG, "Suppression impossible: " + file.getAbsolutePath());
    }
  }

  /**
   * Copies synchronously on the UI thread in 64 KiB chunks; the loop ends when read returns -1.
   */
  private void copyRomToRuntime(Uri uri) throws IOException {
    updateStatus("Copie de la ROM...");
    File output = new File(runtimeRoot, "baserom.gba");
    try (InputStream in = getContentResolver().openInputStream(uri);
         OutputStream out = new FileOutputStream(output)) {
      if (in == null) {
        throw new IOException("Flux ROM indisponible");
      }
      byte[] buffer = new byte[65536];
      int read;
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
    }
  }

  private void launchGame() {
    // The directory goes both into a static and into the intent extra; TmcActivity reads the extra
    // first and falls back to the static. finish removes this screen from the back stack.
    TmcActivity.setPendingRuntimeDir(runtimeRoot.getAbsolutePath());
    Intent intent = new Intent(this, TmcActivity.class);
    intent.putExtra(TmcActivity.EXTRA_RUNTIME_DIR, runtimeRoot.getAbsolutePath());
    startActivity(intent);
    finish();
  }

  private static native String nativeExtractAssets(String romPath, String runtimeDir);
}
