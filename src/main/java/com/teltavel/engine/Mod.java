/*
 * Bridges Android and the native engine: onCreate builds the layout, the GL view and the script
 * layer, and every later lifecycle, intent, result and permission callback goes on to ModScript,
 * with ModView paused and resumed alongside. The statics are the natives, loaded by the class's
 * static block, plus helpers that queue work on the UI or script thread and reach optional classes
 * by reflection.
 */
package com.teltavel.engine;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;

/**
 * The engine's activity: sets up the layout and the GL view, lets ModScript register the extension
 * classes, and passes every lifecycle call on to ModScript. Its statics are the engine's natives
 * and the helpers that Java code uses to reach the UI and script threads.
 */
public class Mod extends Activity {
  /**
   * Held while a callback is dispatched into the script engine.
   */
  public static final Object scriptLock = new Object();

  /**
   * Each enum has one constant, so its ordinal is 0, which is the device and sensor value the
   * touch test expects in enqueueTouchEvent.
   */
  public enum InputDevice { INPUT_DEVICE }
  public enum InputSensor { SENSOR_TOUCH }

  static {
    // Runs on first use of the class, so the library is loaded before any native below is called.
    System.loadLibrary("mod");
  }

  // interface to the engine
  public native static void runCommand(int command);
  public native static void update();
  public native static void render();
  public native static void setViewSize(int width, int height);
  public native static void enqueueTouchEvent(int device, int sensor, int id, boolean on, int x, int y, int pressure);
  public native static void detectGraphicsContext();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(ModLayout.onCreate(this));
    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    // reqGlEsVersion packs the major version in the upper 16 bits and the minor in the lower, so
    // OpenGL ES 3.0 arrives as 0x30000.
    ModView.onCreate(this, 0, 0, manager.getDeviceConfigurationInfo().reqGlEsVersion);
    ModScript.onInit(this);
    ModScript.onCreate(this);
  }

  @Override
  protected void onStart() {
    super.onStart();
    ModScript.onStart();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    ModScript.onRestart();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // View and script resume after the activity's own onResume, while onPause runs them before
    // super, so each step unwinds in reverse order.
    ModView.onResume();
    ModScript.onResume();
  }

  @Override
  protected void onPause() {
    ModView.onPause();
    ModScript.onPause();
    super.onPause();
  }

  @Override
  protected void onStop() {
    ModScript.onStop();
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    ModScript.onDestroy();
    super.onDestroy();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    ModScript.onNewIntent(intent);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    ModScript.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    ModScript.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  public static void postToUiThread(Runnable task) {
    // A new Handler on the main looper each time, so this works from any thread; the task is
    // always queued, never run inline, even from the UI thread.
    new Handler(Looper.getMainLooper()).post(task);
  }

  // the GL thread is the script thread
  public static void postToScriptThread(Runnable task) {
    ModView.postToGLThread(task);
  }

  /**
   * Returns null when the class is not part of this build.
   */
  public static Class<?> findClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      return null;
    }
  }

  /**
   * Calls a public method by reflection. A null class, or a method that the class does not
   * declare, does nothing and returns null; an exception from the call is logged.
   */
  public static Object executeMethod(Class<?> target, Object object, String name, Class<?>[] types, Object[] args) {
    if (target == null) return null;
    Method method;
    try {
      // getMethod finds only public methods, inherited ones included; for a static method the
      // caller passes a null object.
      method = target.getMethod(name, types);
    } catch (NoSuchMethodException ex) {
      return null;
    }
    try {
      // invoke wraps the method's own exception in an InvocationTargetException and rejects bad
      // arguments by throwing; both are logged through ModLog.e, which also reaches a set crash
      // reporter. A void method returns null too.
      return method.invoke(object, args);
    } catch (Exception ex) {
      ModLog.e("Mod.executeMethod " + target.getName() + "." + name, ex);
      return null;
    }
  }
}
