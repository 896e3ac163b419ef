/*
 * Stand-in for the native script engine's value stack and callback entry (the natives of
 * ModScript), as a Robolectric shadow: keeps and logs what is pushed and dispatched.
 */
package com.teltavel.stubs;

import android.util.Log;

import com.teltavel.engine.ModScript;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ModScript.class)
public class ShadowModScript {
  static final String TAG = "ModEngine";
  public static final List<String> pushed = new ArrayList<String>();
  public static final List<String> dispatched = new ArrayList<String>();

  // no script function answers a callback here
  @Implementation
  protected static String dispatch(String name, String json) {
    dispatched.add(name + json);
    Log.i(TAG, "dispatch " + name + json);
    return null;
  }

  @Implementation
  protected static void pushNil(long state) {
    push("nil");
  }

  @Implementation
  protected static void pushBoolean(long state, boolean v) {
    push(String.valueOf(v));
  }

  @Implementation
  protected static void pushNumber(long state, double v) {
    push(String.valueOf(v));
  }

  @Implementation
  protected static void pushString(long state, String v) {
    push(v);
  }

  @Implementation
  protected static void pushJson(long state, String v) {
    push(v);
  }

  private static void push(String value) {
    pushed.add(value);
    Log.i(TAG, "push " + value);
  }
}
