/*
 * Robolectric tests drive BootstrapActivity from the manifest's launcher intent through the ROM
 * picker result and the background extraction thread. They check the files it leaves under the
 * runtime directory and its handoff to TmcActivity. The helpers read the status text and the
 * button from the screen and pop the intents the activity started. Each intent can be popped only
 * once, so tests call pickerRequest once per picker launch they expect. Extraction is awaited by
 * joining the thread named "tmc-asset-extractor" and then draining the main looper. gbaRom and
 * writeCompleteRuntime are also used by TmcActivityTest.
 */
package com.daldetra.tmc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BootstrapActivityTest {
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * The directory the activity is expected to create and to pass to TmcActivity as
   * EXTRA_RUNTIME_DIR.
   */
  private final File runtime = new File(new File(context.getFilesDir(), "ExampleStudio"), "tmc");

  /**
   * Builds 1024 zero bytes with a title at 0xA0, "BTST" at 0xAC and 0x96 at 0xB2. Clearing byte
   * 0xB2 is what makes the failure test's header check reject it.
   */
  static byte[] gbaRom() {
    byte[] rom = new byte[1024];
    byte[] title = "TESTGAME".getBytes(StandardCharsets.US_ASCII);
    System.arraycopy(title, 0, rom, 0xA0, title.length);
    System.arraycopy("BTST".getBytes(StandardCharsets.US_ASCII), 0, rom, 0xAC, 4);
    rom[0xB2] = (byte) 0x96;
    return rom;
  }

  /**
   * Writes the five files the tests treat as a finished runtime, each holding the two bytes "{}".
   * The assets folder is created first so the nested writes don't fail.
   */
  static void writeCompleteRuntime(File dir) throws IOException {
    new File(dir, "assets").mkdirs();
    for (String name : new String[] {"baserom.gba", "android_extract_state.json",
        "assets/gfx_groups.json", "assets/palette_groups.json", "assets/.asset_build_state.json"}) {
      Files.write(new File(dir, name).toPath(), new byte[] {'{', '}'});
    }
  }

  /** Starts the manifest's launcher activity, as a tap on the icon does. */
  private BootstrapActivity launch() throws Exception {
    // Going through the package manager makes the cast below fail if the manifest's launcher is
    // not BootstrapActivity; setup() runs create, start and resume.
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Class<?> type = Class.forName(intent.getComponent().getClassName());
    return (BootstrapActivity) Robolectric.buildActivity(type.asSubclass(Activity.class), intent)
        .setup().get();
  }

  private static View child(Activity activity, int index) {
    // Assumes the content root holds one ViewGroup whose child 0 is the status TextView and child
    // 1 the button.
    ViewGroup content = activity.findViewById(android.R.id.content);
    return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
  }

  private static String status(Activity activity) {
    return ((TextView) child(activity, 0)).getText().toString();
  }

  private static boolean buttonShown(Activity activity) {
    return child(activity, 1).getVisibility() == View.VISIBLE;
  }

  /** Waits for the extraction thread, then runs what it posted to the main thread. */
  private static void awaitExtraction() throws InterruptedException {
    // Threads are matched by name, with each join capped at 10 seconds. If no extractor is
    // running, only the looper is drained.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().equals("tmc-asset-extractor")) {
        thread.join(10000);
      }
    }
    // Runs what the extractor posted to the main thread, so status changes and started activities
    // become visible to the asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static Intent pickerRequest(Activity activity) {
    // Removes the intent from the shadow's queue, so a second call needs a second picker launch.
    Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent.getAction());
    assertTrue(intent.hasCategory(Intent.CATEGORY_OPENABLE));
    assertEquals("*/*", intent.getType());
    return intent;
  }

  private Uri pickedDocument(byte[] bytes) {
    Uri uri = Uri.parse("content://com.daldetra.tmc.test/rom.gba");
    // The registered stream is a single ByteArrayInputStream, so the picked document can be read
    // once.
    shadowOf(context.getContentResolver())
        .registerInputStream(uri, new ByteArrayInputStream(bytes));
    return uri;
  }

  private void assertGameStarted(Activity activity) {
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(TmcActivity.class.getName(), started.getComponent().getClassName());
    assertEquals(runtime.getAbsolutePath(), started.getStringExtra(TmcActivity.EXTRA_RUNTIME_DIR));
    assertTrue(activity.isFinishing());
  }

  /**
   * A first launch with no ROM must create the runtime directory, apply the title and theme, and
   * open the picker at once.
   */
  @Test
  public void firstStartWithoutRomAsksForOne() throws Exception {
    BootstrapActivity activity = launch();

    assertTrue(runtime.isDirectory());
    assertEquals("TMC", activity.getTitle().toString());
    TypedArray theme = activity.obtainStyledAttributes(new int[] {android.R.attr.colorPrimary});
    assertEquals(0xFF2E7D32, theme.getColor(0, 0));
    assertEquals("Choisis ta ROM GBA", status(activity));
    assertTrue(buttonShown(activity));
    pickerRequest(activity);
  }

  @Test
  public void pickedRomIsCopiedExtractedAndStartsTheGame() throws Exception {
    BootstrapActivity activity = launch();
    Intent picker = pickerRequest(activity);

    // A RESULT_OK with a data URI makes the activity copy the document, then extract on the
    // background thread.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
        new Intent().setData(pickedDocument(gbaRom())));
    awaitExtraction();

    assertArrayEquals(gbaRom(), Files.readAllBytes(new File(runtime, "baserom.gba").toPath()));
    assertTrue(new File(runtime, "android_extract_state.json").exists());
    assertTrue(new File(runtime, "assets/gfx_groups.json").exists());
    assertTrue(new File(runtime, "assets/palette_groups.json").exists());
    assertTrue(new File(runtime, "assets/.asset_build_state.json").exists());
    assertGameStarted(activity);
  }

  @Test
  public void chooseAnotherRomClearsTheRuntimeAndAsksAgain() throws Exception {
    BootstrapActivity activity = launch();
    pickerRequest(activity);
    // The files are written after launch, so the click alone must remove them.
    writeCompleteRuntime(runtime);
    new File(runtime, "assets_src").mkdirs();
    Files.write(new File(runtime, ".runtime_ready").toPath(), new byte[0]);

    // Child 1 is the button; the click must delete the runtime contents and open the picker again,
    // which the earlier pickerRequest makes the next queued intent.
    child(activity, 1).performClick();

    for (String name : new String[] {"assets", "assets_src", "android_extract_state.json",
        ".runtime_ready", "baserom.gba"}) {
      assertFalse(name, new File(runtime, name).exists());
    }
    assertEquals("Choisis ta ROM GBA", status(activity));
    pickerRequest(activity);
  }

  @Test
  public void restartGoesToTheGameOrResumesExtraction() throws Exception {
    writeCompleteRuntime(runtime);
    // With every file present, the activity goes straight to the game without extracting.
    assertGameStarted(launch());

    // A missing asset with the ROM present must resume extraction without asking for a ROM.
    new File(runtime, "assets/gfx_groups.json").delete();
    Files.write(new File(runtime, "baserom.gba").toPath(), gbaRom());
    BootstrapActivity activity = launch();
    awaitExtraction();
    assertTrue(new File(runtime, "assets/gfx_groups.json").exists());
    assertGameStarted(activity);

    // Turned while the ROM is still being read: one extraction, and the new screen starts the game.
    new File(runtime, "assets/gfx_groups.json").delete();
    Files.delete(new File(runtime, "baserom.gba").toPath());
    new ProcessBuilder("mkfifo", new File(runtime, "baserom.gba").getPath()).start().waitFor();
    ActivityController<BootstrapActivity> turned =
        Robolectric.buildActivity(BootstrapActivity.class).setup().recreate();
    // Earlier extractors were joined and are gone from getAllStackTraces, so a count of 1 means
    // the recreate did not start a second one.
    assertEquals(1, Thread.getAllStackTraces().keySet().stream()
        .filter(thread -> thread.getName().equals("tmc-asset-extractor")).count());
    // Writing opens the pipe's other end and unblocks the waiting extractor.
    Files.write(new File(runtime, "baserom.gba").toPath(), gbaRom());
    awaitExtraction();
    assertGameStarted(turned.get());
  }

  @Test
  public void failedPicksShowTheReasonAndTheButton() throws Exception {
    BootstrapActivity activity = launch();
    Intent picker = pickerRequest(activity);

    // The same picker intent is answered three times, each failure leaving the button visible.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
    assertEquals("Selection de ROM annulee", status(activity));
    assertTrue(buttonShown(activity));

    // This file is never created, so opening it fails during the import step, before any
    // extraction.
    Uri missing = Uri.fromFile(new File(context.getCacheDir(), "missing.gba"));
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(missing));
    assertTrue(status(activity).startsWith("Import ROM impossible:\n"));
    assertTrue(buttonShown(activity));

    byte[] notGba = gbaRom();
    notGba[0xB2] = 0;
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
        new Intent().setData(pickedDocument(notGba)));
    awaitExtraction();
    assertEquals("Extraction impossible:\nROM GBA invalide: octet fixe 0xB2 absent",
        status(activity));
    assertTrue(buttonShown(activity));
    // An extraction failure must keep the activity open rather than finish it.
    assertFalse(activity.isFinishing());
  }
}
