/*
 * Base class for the Robolectric tests: before each test it clears the static state the engine
 * keeps, builds and fully starts Mod, and drains the main looper so tasks posted during startup
 * have run. Subclasses then drive script commands through call and inspect the log, the pushed
 * values and the dispatched callbacks.
 */
package com.teltavel.engine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.teltavel.extend.ScriptEngine;
import com.teltavel.stubs.ShadowMod;
import com.teltavel.stubs.ShadowModScript;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Launches Mod as Android does and lets the test call commands as the engine does. One sandbox
 * serves every test, so the engine's started flag, debug mode and the stand-ins' records are reset
 * first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ModHarness {
  protected ActivityController<Mod> controller;
  protected Mod mod;

  @Before
  public void launch() {
    // These resets must come before buildActivity, since setup() runs Mod.onCreate and the rest of
    // startup against this state.
    ReflectionHelpers.setStaticField(ModScript.class, "initialized", false);
    ReflectionHelpers.setStaticField(ScriptEngine.class, "debugMode", false);
    ShadowMod.calls.clear();
    ShadowModScript.pushed.clear();
    ShadowModScript.dispatched.clear();
    controller = Robolectric.buildActivity(Mod.class).setup();
    mod = controller.get();
    idle();
  }

  protected static int call(String... args) {
    // Returns the number of values the command pushed, 0 for an unregistered command.
    return ModScript.onCall(0, args);
  }

  protected static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  protected static List<String> logs(String tag) {
    List<String> messages = new ArrayList<String>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
      messages.add(item.msg);
    }
    return messages;
  }

  protected static String lastLog(String tag) {
    List<String> messages = logs(tag);
    // Throws when nothing was logged under the tag.
    return messages.get(messages.size() - 1);
  }

  // the error last logged with a message that starts so, or null
  protected static Throwable loggedError(String message) {
    Throwable error = null;
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Mod")) {
      // Keeps the last match, so a later error with the same prefix wins.
      if (item.msg.startsWith(message) && item.throwable != null) error = item.throwable;
    }
    return error;
  }

  protected static String lastPushed() {
    return ShadowModScript.pushed.get(ShadowModScript.pushed.size() - 1);
  }
}
