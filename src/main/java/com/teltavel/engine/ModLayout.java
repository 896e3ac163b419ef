/*
 * A new onCreate replaces the stored layout, and addView works only after onCreate, since the
 * field is null until then.
 */
package com.teltavel.engine;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the activity's content view, made by Mod.onCreate; the engine's views are added to it.
 */
public class ModLayout {
  private static FrameLayout layout;

  public static FrameLayout onCreate(Context context) {
    layout = new FrameLayout(context);
    return layout;
  }

  public static void addView(View view) {
    layout.addView(view);
  }
}
