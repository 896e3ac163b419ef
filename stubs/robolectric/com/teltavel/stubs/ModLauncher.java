/*
 * Starts the app under Robolectric, the host here (the README's start command runs it): launches
 * Mod, lets the main looper run until the script named by -Dmod.script has done its work, with the
 * log printed as it comes, then pauses, stops and destroys the activity.
 */
package com.teltavel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.teltavel.engine.Mod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ModLauncher {
  @Test
  public void launch() throws InterruptedException {
    ShadowLog.stream = System.out;
    ActivityController<Mod> controller = Robolectric.buildActivity(Mod.class).setup();
    // the work is done once the log has been quiet for half a second
    for (int quiet = 0, seen = -1; quiet < 5; Thread.sleep(100)) {
      shadowOf(Looper.getMainLooper()).idle();
      int now = ShadowLog.getLogs().size();
      quiet = now == seen ? quiet + 1 : 0;
      seen = now;
    }
    controller.pause().stop().destroy();
  }
}
