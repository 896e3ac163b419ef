/*
 * Stand-in for the native engine behind Mod (its natives), as a Robolectric shadow: records view
 * size, touches and frames, and on runCommand(2), the start of the script, runs the script file
 * named by the system property mod.script, one command a line as a JSON array of strings (lines
 * that start with # are comments), each through ModScript.onCall as the engine does. The engine
 * library is not loaded.
 */
package com.teltavel.stubs;

import android.util.Log;

import com.teltavel.engine.Mod;
import com.teltavel.engine.ModScript;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@Implements(Mod.class)
public class ShadowMod extends ShadowActivity {
  public static final List<String> calls = new ArrayList<String>();

  @Implementation
  protected static void __staticInitializer__() {
    // Robolectric runs this instead of Mod's own static initializer, so scriptLock is the only
    // static field set up here.
    ReflectionHelpers.setStaticField(Mod.class, "scriptLock", new Object());
  }

  @Implementation
  protected static void runCommand(int command) {
    record("runCommand(" + command + ")");
    String script = System.getProperty("mod.script");
    if (command == 2 && script != null) {
      try {
        for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
          if (line.trim().isEmpty() || line.startsWith("#")) continue;
          JSONArray array = new JSONArray(line);
          String[] args = new String[array.length()];
          for (int i = 0; i < args.length; i++) {
            args[i] = array.getString(i);
          }
          ModScript.onCall(0, args);
        }
      } catch (IOException | JSONException ex) {
        throw new IllegalStateException("script " + script, ex);
      }
    }
  }

  @Implementation
  protected static void update() {
    record("update");
  }

  @Implementation
  protected static void render() {
    record("render");
  }

  @Implementation
  protected static void setViewSize(int width, int height) {
    record("setViewSize(" + width + "," + height + ")");
  }

  @Implementation
  protected static void enqueueTouchEvent(int device, int sensor, int id, boolean on, int x, int y, int pressure) {
    record("enqueueTouchEvent(" + device + "," + sensor + "," + id + "," + on + "," + x + "," + y + "," + pressure + ")");
  }

  @Implementation
  protected static void detectGraphicsContext() {
    record("detectGraphicsContext");
  }

  private static void record(String call) {
    calls.add(call);
    Log.i(ShadowModScript.TAG, call);
  }
}
