/*
 * Connects the Android host to a native script engine in both directions. onInit keeps the
 * activity and a main-looper Handler, then registers each extension class that resolves; after
 * that, each lifecycle hook is forwarded by reflection to the same list of classes. run() starts
 * the script once, and doCallback delivers nothing before that. doCallback encodes its values as
 * JSON text and calls the native dispatch synchronously under Mod.scriptLock, while postCallback
 * queues the same call onto the script thread. Calls from the script arrive through onCall, and
 * the push methods put return values on the native stack.
 */
package com.teltavel.engine;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.teltavel.extend.ScriptArray;
import com.teltavel.extend.ScriptEngine;
import com.teltavel.extend.ScriptObject;
import com.teltavel.extend.ScriptTable;

import org.json.JSONArray;
import org.json.JSONException;

public class ModScript {
  /**
   * Guards the one-time start in run() and gates safeDispatch; nothing in this class sets it back
   * to false.
   */
  private static boolean initialized = false;
  private static Activity activity = null;
  private static Handler handler = null;
  /**
   * Each name is resolved through Mod.findClass on every lifecycle call. onInit and onCreate skip
   * names that do not resolve, while the other forwarders pass the lookup result straight to
   * Mod.executeMethod. The array order is the order in which every hook reaches the classes.
   */
  private static String[] scriptClasses = { "com.teltavel.extend.SIMCard",
                                            "com.teltavel.extend.App",
                                            "com.teltavel.extend.Device",
                                            "com.teltavel.extend.Dialog",
                                            "com.teltavel.extend.DownloadDialog",
                                            "com.teltavel.extend.Leiting",
                                            "com.teltavel.extend.ThinkingAnalytics",
                                            "com.teltavel.extend.TalkingData",
                                            "com.teltavel.extend.Umeng" };

  public static boolean hasInitialized() {
    return initialized;
  }

  // called from ModView once the GL surface exists; starts the script only once
  public static void run() {
    if (!initialized) {
      // The flag is set before the command is sent. A later surface creation calls run() again,
      // finds the flag true and does not restart the script.
      initialized = true;
      Mod.runCommand(2);
    }
  }

  // extension support: lifecycle calls are forwarded to every script class that is present
  public static void onNewIntent(Intent intent) {
    for (String className : scriptClasses) {
      // Every class receives the same Intent instance, in array order.
      Mod.executeMethod(Mod.findClass(className), null, "onNewIntent", new Class[] {Intent.class}, new Object[] {intent});
    }
  }

  public static void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    for (String className : scriptClasses) {
      Mod.executeMethod(Mod.findClass(className), null, "onRequestPermissionsResult", new Class[] {int.class, String[].class, int[].class}, new Object[] {requestCode, permissions, grantResults});
    }
  }

  public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    for (String className : scriptClasses) {
      Mod.executeMethod(Mod.findClass(className), null, "onActivityResult", new Class[] {int.class, int.class, Intent.class}, new Object[] {requestCode, resultCode, data});
    }
  }

  /**
   * Must run before anything needs the stored activity. It keeps the activity and a Handler bound
   * to the main looper in this class's statics.
   */
  public static void onInit(Activity activity) {
    ModScript.activity = activity;
    ModScript.handler = new Handler(Looper.getMainLooper());

    for (String className : scriptClasses) {
      Class<?> scriptClass = Mod.findClass(className); 
      if (scriptClass != null) {
        // Both overloads are tried, the Activity form first, so an extension may declare either
        // one; a class that declares both gets both calls.
        Mod.executeMethod(scriptClass, null, "onRegisterScript", new Class[] {Activity.class}, new Object[] {ModScript.activity});
        Mod.executeMethod(scriptClass, null, "onRegisterScript", new Class[] {}, new Object[] {});
      }
    }
  }
  
  public static void onCreate(Activity activity) {
    for (String className : scriptClasses) {
      Class<?> scriptClass = Mod.findClass(className);
      if (scriptClass != null) {
        Mod.executeMethod(scriptClass, null, "onCreate", new Class[] {Activity.class}, new Object[] {activity});
      }
    }
  }
  
  public static void onDestroy() {
    for (String className : scriptClasses) {
      Mod.executeMethod(Mod.findClass(className), null, "onDestroy", new Class[] {}, new Object[] {});
    }
  }
  
  public static void onPause() {
    for (String className : scriptClasses) {
      Mod.executeMethod(Mod.findClass(className), null, "onPause", new Class[] {}, new Object[] {});
    }
  }
  
  public static void onResume() {
    for (String className : scriptClasses) {
      Mod.executeMethod(Mod.findClass(className), null, "onResume", new Class[] {}, new Object[] {});
    }
  }
  
  public static void onStart() {
    for (String className : scriptClasses) {
      Mod.executeMethod(Mod.findClass(className), null, "onStart", new Class[] {}, new Object[] {});
    }
  }

  public static void onRestart() {
    for (String className : scriptClasses) {
      Mod.executeMethod(Mod.findClass(className), null, "onRestart", new Class[] {}, new Object[] {});
    }
  }

  public static void onStop() {
    for (String className : scriptClasses) {
      Mod.executeMethod(Mod.findClass(className), null, "onStop", new Class[] {}, new Object[] {});
    }
  }

  public static int onCall(long state, String[] args) {
    // A new ScriptEngine wraps the native state handle and the args for each call, and the int
    // from invoke is returned unchanged.
    ScriptEngine engine = new ScriptEngine(state, args);
    return engine.invoke("ModScript.onCall");
  }

  // interface to the engine
  public native static String dispatch(String name, String json);

  // these callbacks are dispatched immediately while holding the script lock
  public static String doCallback(String name) { return safeDispatch(name, new JSONArray().toString()); }
  /**
   * Scalars are wrapped in a one-element JSON array: doCallback("X", true) dispatches the text
   * [true], and the name-only form dispatches [].
   */
  public static String doCallback(String name, boolean  v1) { JSONArray array = new JSONArray(); array.put(v1); return safeDispatch(name, array.toString()); }
  /**
   * The float widens to double. JSONArray rejects NaN and infinities with JSONException, which is
   * logged, and then [] is sent.
   */
  public static String doCallback(String name, float    v1) { JSONArray array = new JSONArray(); try { array.put(v1);} catch (JSONException ex) { ModLog.e("JSONException", ex); } return safeDispatch(name, array.toString()); }
  public static String doCallback(String name, String   v1) { JSONArray array = new JSONArray(); array.put(v1); return safeDispatch(name, array.toString()); }
  /**
   * Script objects are sent as their own toString text, not wrapped in an array.
   */
  public static String doCallback(String name, ScriptObject v1) { return safeDispatch(name, v1.toString()); }
  public static String doCallback(String name, ScriptArray  v1) { return safeDispatch(name, v1.toString()); }
  public static String doCallback(String name, ScriptTable  v1) { return safeDispatch(name, v1.toString()); }

  // these callbacks are posted to the script thread
  public static void postCallback(final String name) { postDispatch(name, new JSONArray().toString()); }
  /**
   * Uses the same encodings as the doCallback overloads, but the dispatch happens later on the
   * script thread and its result is dropped.
   */
  public static void postCallback(final String name, final boolean  v1) { JSONArray array = new JSONArray(); array.put(v1); postDispatch(name, array.toString()); }
  public static void postCallback(final String name, final float    v1) { JSONArray array = new JSONArray(); try { array.put(v1);} catch (JSONException ex) { ModLog.e("JSONException", ex); } postDispatch(name, array.toString()); }
  public static void postCallback(final String name, final String   v1) { JSONArray array = new JSONArray(); array.put(v1); postDispatch(name, array.toString()); }
  public static void postCallback(final String name, final ScriptObject v1) { postDispatch(name, v1.toString()); }
  public static void postCallback(final String name, final ScriptArray  v1) { postDispatch(name, v1.toString()); }
  public static void postCallback(final String name, final ScriptTable  v1) { postDispatch(name, v1.toString()); }

  // push values onto the native script stack
  public native static void pushNil(long state);
  public native static void pushBoolean(long state, boolean v);
  public native static void pushNumber(long state, double v);
  public native static void pushString(long state, String v);
  public native static void pushJson(long state, String v);

  private static String safeDispatch(String name, String args) {
    // Before run() has started the script, nothing is dispatched and the caller gets null.
    if (!ModScript.hasInitialized())
      return null;
    // Holding Mod.scriptLock keeps this dispatch from overlapping other code that takes the same
    // lock. The string that dispatch returns becomes the callback result.
    synchronized (Mod.scriptLock) {
      if (ScriptEngine.isDebugMode()) ModLog.i("ModScript.dispatch " + name + args);
      return dispatch(name, args);
    }
  }

  private static void postDispatch(final String name, final String args) {
    // Runs later on the script thread, and the return value of dispatch is discarded.
    Mod.postToScriptThread(new Runnable() {
      @Override
      public void run() {
        if (ScriptEngine.isDebugMode()) ModLog.i("ModScript.dispatch " + name + args);
        dispatch(name, args);
      }});
  }
}
