/*
 * Stand-in for the GL device behind android.opengl.GLSurfaceView, as a Robolectric shadow in
 * place of Robolectric's own: keeps the renderer and runs its GL thread on the main looper.
 * onResume creates the surface (once), reports its size and draws a frame once the view is laid
 * out; pause and render mode
 * do nothing.
 */
package com.teltavel.stubs;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
  @RealObject private GLSurfaceView view;
  private final Handler glThread = new Handler(Looper.getMainLooper());
  private GLSurfaceView.Renderer renderer;
  private boolean created = false;

  public GLSurfaceView.Renderer getRenderer() {
    return renderer;
  }

  @Implementation
  protected void setRenderer(GLSurfaceView.Renderer renderer) {
    // GLSurfaceView throws IllegalStateException when a renderer is set a second time; here the
    // new renderer just replaces the old.
    this.renderer = renderer;
  }

  @Implementation
  protected void setEGLContextClientVersion(int version) {
  }

  @Implementation
  protected void setRenderMode(int renderMode) {
  }

  @Implementation
  protected void onPause() {
  }

  // posted through the view, so that it runs once the view is laid out
  @Implementation
  protected void onResume() {
    view.post(new Runnable() {
      @Override
      public void run() {
        if (!created) {
          created = true;
          renderer.onSurfaceCreated(null, null);
        }
        renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
        renderer.onDrawFrame(null);
      }
    });
  }

  @Implementation
  protected void queueEvent(Runnable task) {
    // Runs on the main looper, not on a separate GL thread as in GLSurfaceView.
    glThread.post(task);
  }
}
