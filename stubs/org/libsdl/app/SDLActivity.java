// Stand-in for SDL's Java activity, which no registry serves: it keeps only what TmcActivity uses.
// It loads the libraries that getLibraries() names and keeps nativeSetenv's variables as JVM system
// properties, where SDL would set them in the native environment. No SDL surface or renderer.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;

public class SDLActivity extends Activity {
  protected String[] getLibraries() {
    // Names only main here, while SDL's own getLibraries also lists its SDL library before main.
    return new String[] {"main"};
  }

  public void loadLibraries() {
    for (String lib : getLibraries()) {
      System.loadLibrary(lib);
    }
  }

  public static void nativeSetenv(String name, String value) {
    System.setProperty(name, value);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    loadLibraries();
  }
}
