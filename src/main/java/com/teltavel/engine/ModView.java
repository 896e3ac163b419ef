/*
 * Hosts the single GLSurfaceView that drives the engine. Its renderer calls Mod.update and then
 * Mod.render for each frame, touch input becomes per-pointer events on Mod's queue, and size
 * changes go to Mod.setViewSize. The view starts paused and renders continuously only between
 * onResume and onPause. Every surface creation re-detects the graphics context and calls
 * ModScript.run, which starts the script only the first time.
 */
package com.teltavel.engine;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ModView {
  /**
   * Set only by onCreate; every other static method dereferences it, so onCreate must come first.
   */
  private static GLView glView;

  public static GLSurfaceView onCreate(Context context, int r, int g, int b) {
    glView = new GLView(context, r, g, b);
    ModLayout.addView(glView);
    return glView;
  }

  public static void postToGLThread(Runnable task) {
    glView.queueEvent(task);
  }

  public static int getScreenWidth() {
    return glView.getWidth();
  }

  public static int getScreenHeight() {
    return glView.getHeight();
  }

  public static void onPause() {
    glView.onPause();
  }
  
  public static void onResume() {
    glView.onResume();
  }

  private static class GLView extends GLSurfaceView {
    public GLView(Context context, int r, int g, int b) {
      super(context);
      // When b is at least 131072, an OpenGL ES 2 context is requested; otherwise the
      // GLSurfaceView default version applies.
      if (b >= 131072) setEGLContextClientVersion(2);
      setRenderer(new GLRenderer());
      onPause(); // start paused
    }

    @Override
    public void onSizeChanged(int w, int h, int old_w, int old_h) {
      Mod.setViewSize(w, h);
    }
  
    @Override
    public void onPause() {
      // Rendering drops to on-request before pausing and onResume restores continuous frames, so
      // onDrawFrame runs every frame only while resumed.
      setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
      super.onPause();
    }
  
    @Override
    public void onResume() {
      setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
      super.onResume();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      int action = event.getActionMasked();
      boolean isOn;
      // Down actions report every pointer as touching and up actions report them as released,
      // except as noted for POINTER_UP below; CANCEL is consumed with nothing queued.
      switch (action) {
      case MotionEvent.ACTION_DOWN    : isOn = true;  break;
      case MotionEvent.ACTION_POINTER_DOWN : isOn = true; break;
      case MotionEvent.ACTION_UP: isOn = false; break;
      case MotionEvent.ACTION_POINTER_UP : isOn = false; break;
      case MotionEvent.ACTION_CANCEL: return true;
      default:
        // Moves and any other actions report every current pointer as still down, at its rounded
        // position.
        int cnt = event.getPointerCount();
        for (int i = 0; i < cnt; i++) {
          int id = event.getPointerId(i);
          Mod.enqueueTouchEvent(Mod.InputDevice.INPUT_DEVICE.ordinal(), Mod.InputSensor.SENSOR_TOUCH.ordinal(), id, true, Math.round(event.getX(i)), Math.round(event.getY(i)), 1);
        }
        return true;
      }

      int cnt = event.getPointerCount();
      for (int i = 0; i < cnt; i++) {
        int id = event.getPointerId(i);
        // On ACTION_POINTER_UP only the pointer at the action index is lifted; the others stay down.
        boolean on = isOn || (action == MotionEvent.ACTION_POINTER_UP && i != event.getActionIndex());
        // Example: with two fingers down, when the one at index 1 lifts, index 0 is sent with
        // on=true and index 1 with on=false.
        Mod.enqueueTouchEvent(Mod.InputDevice.INPUT_DEVICE.ordinal(), Mod.InputSensor.SENSOR_TOUCH.ordinal(), id, on, Math.round(event.getX(i)), Math.round(event.getY(i)), 1);
      }
  
      return true;
    }
  }

  private static class GLRenderer implements GLSurfaceView.Renderer {
    private boolean ready = false;

    @Override
    public void onDrawFrame(GL10 gl) {
      // Runs on the GL thread; the state update always precedes drawing within a frame.
      Mod.update();
      Mod.render();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
      ModLog.i("GLRenderer onSurfaceChanged: surface CHANGED");
      Mod.setViewSize(w, h);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
      ModLog.i("GLRenderer onSurfaceCreated: surface CREATED");
      Mod.detectGraphicsContext();
      ModScript.run();
    }
  }
}
