/*
 * Errors go to the Android log first; the remote report then runs on a fresh thread per error, so
 * a slow or failing server never delays the caller.
 */
package com.teltavel.engine;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The engine's log, under one tag. Once a crash reporter URL is set, every error is also sent
 * there as plain text, off the calling thread.
 */
public class ModLog {
  private static final String TAG = "Mod";
  private static String crashReporter = null;

  public static void i(String message) {
    Log.i(TAG, message);
  }

  public static void e(String message, Throwable error) {
    Log.e(TAG, message, error);
    // Read once into a local so a concurrent setCrashReporter cannot switch the URL between the
    // null check and the send.
    final String url = crashReporter;
    if (url != null) {
      // The report is the message, a newline, then the stack trace, which is how the crash test
      // recognizes its first line.
      final String report = message + "\n" + Log.getStackTraceString(error);
      new Thread(new Runnable() {
        @Override
        public void run() {
          send(url, report);
        }
      }).start();
    }
  }

  public static void setCrashReporter(String url) {
    crashReporter = url;
  }

  // a failed report is only logged here, so that it does not report itself again
  private static void send(String url, String report) {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
      OutputStream out = connection.getOutputStream();
      out.write(report.getBytes("UTF-8"));
      out.close();
      // Reading the response code makes the request complete before the connection is dropped.
      connection.getResponseCode();
      connection.disconnect();
    } catch (IOException ex) {
      Log.e(TAG, "ModLog crash report to " + url + " failed", ex);
    }
  }
}
