/*
 * Tests Mod end to end through ModHarness: startup registers every extension and starts the script
 * once, onCall logs and counts pushed values, callbacks are dispatched only after start and their
 * values become JSON, lifecycle calls reach the extensions, touches become engine events, and a
 * frame sets the size before updating and rendering.
 */
package com.teltavel.engine;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;

import com.teltavel.extend.ScriptEngine;
import com.teltavel.extend.ScriptFunction;
import com.teltavel.stubs.ShadowGLSurfaceView;
import com.teltavel.stubs.ShadowMod;
import com.teltavel.stubs.ShadowModScript;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

public class ModTest extends ModHarness {

  private GLSurfaceView glView() {
    // ModView keeps the GL view in a private static field, read here by reflection.
    return ReflectionHelpers.getStaticField(ModView.class, "glView");
  }

  @Test
  public void startRegistersEveryExtensionAndRunsTheScriptOnce() {
    // The subscriber id is set first because the provider command's pushed answer depends on it.
    shadowOf(mod.getSystemService(TelephonyManager.class)).setSubscriberId("460010000000000");
    assertEquals(1, call("SIMCard.getProvidersName"));
    assertEquals("CUCC", lastPushed());
    assertEquals(1, call("App.getHostVersion"));
    assertEquals(1, call("Leiting.hasInitialized"));
    assertEquals(1, call("TalkingData.getDeviceId"));
    // Its result is not counted; the check is only that the last log line does not report an
    // unregistered command.
    call("ThinkingAnalytics.calibrateTime", String.valueOf(System.currentTimeMillis()));
    assertFalse(lastLog("Mod").contains("unregistered"));

    ShadowGLSurfaceView gl = Shadow.extract(glView());
    // Calling the renderer's onSurfaceCreated by hand must lead to exactly one runCommand(2) call.
    gl.getRenderer().onSurfaceCreated(null, null);
    assertEquals(1, Collections.frequency(ShadowMod.calls, "runCommand(2)"));
  }

  @Test
  public void onCallCountsPushedValuesAndLogsFailures() {
    assertEquals(1, call("App.getHostVersion"));
    assertEquals(asList("1.6.0"), ShadowModScript.pushed);
    // A call logs the command and the value it pushed.
    assertEquals("ModScript.onCall(App.getHostVersion) = 1.6.0", lastLog("Mod"));

    assertEquals(0, call("No.such", "1"));
    assertEquals("ModScript.onCall(No.such) warning: unregistered command", lastLog("Mod"));

    ScriptEngine.register("Test.fail", new ScriptFunction() {
      @Override
      public void call(ScriptEngine engine) {
        engine.pushBoolean(true);
        // The value pushed before the throw still counts, so the call returns 1 and logs that
        // value after the exception.
        throw new IllegalStateException("broken");
      }
    });
    assertEquals(1, call("Test.fail"));
    assertEquals("broken", loggedError("ModScript.onCall(Test.fail)").getMessage());
    assertEquals("ModScript.onCall(Test.fail) = true", lastLog("Mod"));

    // In debug mode the log also lists the arguments after the command, comma-separated.
    call("Script.setDebugMode", "true");
    call("App.getActivityMetaData", "orientation");
    assertEquals("ModScript.onCall(App.getActivityMetaData,orientation) = landscape", lastLog("Mod"));
  }

  @Test
  public void callbacksDispatchJsonOnlyAfterTheScriptStarts() {
    ShadowModScript.dispatched.clear();
    ReflectionHelpers.setStaticField(ModScript.class, "initialized", false);
    assertNull(ModScript.doCallback("Early", true));
    assertEquals(Collections.emptyList(), ShadowModScript.dispatched);

    ReflectionHelpers.setStaticField(ModScript.class, "initialized", true);
    ModScript.doCallback("A", true);
    ModScript.doCallback("B", "text");
    ModScript.doCallback("C", 1.5f);
    // Expected JSON: true stays true, a string is quoted, 1.5f becomes 1.5, and NaN, which JSON
    // cannot hold, leaves the array empty.
    ModScript.doCallback("D", Float.NaN);
    // postCallback only queues; its callback appears as the fifth entry once idle() runs the main
    // looper.
    ModScript.postCallback("E", "later");
    assertEquals(asList("A[true]", "B[\"text\"]", "C[1.5]", "D[]"), ShadowModScript.dispatched);
    idle();
    assertEquals("E[\"later\"]", ShadowModScript.dispatched.get(4));
  }

  @Test
  public void lifecycleReachesTheExtensions() {
    Intent intent = new Intent("open");
    controller.pause().stop().restart().resume().newIntent(intent);
    mod.onActivityResult(1, 2, null);
    mod.onRequestPermissionsResult(3, new String[] {"p"}, new int[] {0});
    controller.pause().stop().destroy();
    idle();
    // A restart passes through onRestart, onStart and onResume, so the expected list repeats
    // onStart and onResume after onRestart.
    assertEquals(asList("initSDK[]", "onStart[]", "onResume[]", "onPause[]", "onStop[]", "onRestart[]",
        "onStart[]", "onResume[]", "onNewIntent[" + intent + "]",
        "onActivityResult[1, 2, null]", "onRequestPermissionsResult[3, [p], [0]]",
        "onPause[]", "onStop[]", "onDestroy[]"), logs("LeitingSDK"));
  }

  @Test
  public void touchesReachTheEngineForEachPointer() {
    ShadowMod.calls.clear();
    GLSurfaceView view = glView();
    long t = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10.4f, 20.6f, 0));
    // Pointer index 1 sits above ACTION_POINTER_INDEX_SHIFT, naming the second pointer, id 5, as
    // the one that went down.
    view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)));
    view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE));
    view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 11f, 21f, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 11f, 21f, 0));
    // Coordinates are rounded: 10.4 to 10, 20.6 to 21, 30.5 to 31, 39.5 to 40. Pointer down and
    // move send one on event per pointer, and pointer up sends the lifted id 5 off with id 0 still
    // on. Up sends id 0 off at (11, 21), and the cancel afterwards adds nothing.
    assertEquals(asList("enqueueTouchEvent(0,0,0,true,10,21,1)",
        "enqueueTouchEvent(0,0,0,true,10,21,1)", "enqueueTouchEvent(0,0,5,true,31,40,1)",
        "enqueueTouchEvent(0,0,0,true,10,21,1)", "enqueueTouchEvent(0,0,5,true,31,40,1)",
        "enqueueTouchEvent(0,0,0,true,10,21,1)", "enqueueTouchEvent(0,0,5,false,31,40,1)",
        "enqueueTouchEvent(0,0,0,false,11,21,1)"), ShadowMod.calls);
  }

  // two pointers: id 0 at (10.4, 20.6) and id 5 at (30.5, 39.5)
  private static MotionEvent touch(long time, int action) {
    MotionEvent.PointerProperties first = new MotionEvent.PointerProperties();
    MotionEvent.PointerProperties second = new MotionEvent.PointerProperties();
    first.id = 0;
    second.id = 5;
    MotionEvent.PointerCoords a = new MotionEvent.PointerCoords();
    a.x = 10.4f;
    a.y = 20.6f;
    MotionEvent.PointerCoords b = new MotionEvent.PointerCoords();
    b.x = 30.5f;
    b.y = 39.5f;
    return MotionEvent.obtain(time, time, action, 2, new MotionEvent.PointerProperties[] {first, second},
        new MotionEvent.PointerCoords[] {a, b}, 0, 0, 1, 1, 0, 0, 0, 0);
  }

  @Test
  public void framesUpdateThenRenderAndTheSizeReachesTheEngine() {
    int width = ModView.getScreenWidth();
    int height = ModView.getScreenHeight();
    assertTrue(width > 0 && height > 0);
    assertTrue(ShadowMod.calls.contains("setViewSize(" + width + "," + height + ")"));

    ShadowMod.calls.clear();
    // A pause and resume followed by idle() yields exactly the size again, then update, then
    // render.
    controller.pause().resume();
    idle();
    assertEquals(asList("setViewSize(" + width + "," + height + ")", "update", "render"), ShadowMod.calls);
  }
}
