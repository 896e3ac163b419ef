/*
 * Exposes Android services to scripts as functions registered under App.* names: mail and share
 * intents, arbitrary intents, store links, local alarm notifications, clipboard access, APK
 * entries and manifest meta-data. onRegisterScript must run first because each function uses the
 * activity it stores. Functions with a result push it back through the engine, while
 * getClipboardData answers later through the App.onClipboardData callback. runIntent, download and
 * the clipboard functions do their work on the UI thread.
 */
package com.teltavel.extend;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.teltavel.engine.Mod;
import com.teltavel.engine.ModLocalNotificationReceiver;
import com.teltavel.engine.ModLog;
import com.teltavel.engine.ModScript;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class App {
  /**
   * Returned to scripts as is by App.getHostVersion.
   */
  public static String version = "1.6.0";
  /**
   * Set by onRegisterScript; every method below uses it, so registration has to happen first.
   */
  private static Activity activity = null;

  public static void onRegisterScript(Activity hostActivity) {
    activity = hostActivity;
  
    ScriptEngine.register("App.sendMail", new ScriptFunction() {
      @Override
      public void call(ScriptEngine args) {
        String emailTo = args.nextString();
        String emailSubject = args.nextString();

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // Only the recipient goes into the mailto URI; the subject travels as an extra.
        intent.setData(Uri.parse("mailto:" + emailTo));
        intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        activity.startActivity(intent);
      }
    });

    ScriptEngine.register("App.shareText", new ScriptFunction() {
      @Override
      public void call(final ScriptEngine args) {
        String text = args.nextString();
        String title = args.nextString();

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        // Wrapped in a chooser titled with the second argument, so the user picks the target app.
        activity.startActivity(Intent.createChooser(sendIntent, title));
      }
    });

    ScriptEngine.register("App.shareImage", new ScriptFunction() {
      @Override
      public void call(final ScriptEngine args) {
        String imageName = args.nextString();
        String title = args.nextString();

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("image/*");
        // The first argument is treated as a file-system path and shared as a file URI.
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageName)));
        activity.startActivity(Intent.createChooser(sendIntent, title));
      }
    });

    ScriptEngine.register("App.exit", new ScriptFunction() {
      @Override
      public void call(final ScriptEngine args) {
        System.exit(args.nextInt());
      }
    });

    ScriptEngine.register("App.notify", new ScriptFunction() {
      @Override
      public void call(final ScriptEngine args) {
        // Arguments are the delay in seconds, a bundle of extras, and an optional repeat interval
        // that defaults to 0, which means one shot.
        App.notify(args.nextInt(), args.nextBundle(), args.nextIntOr(0));
      }
    });

    ScriptEngine.register("App.runIntent", new ScriptFunction() {
      @Override
      public void call(final ScriptEngine args) {
        runIntent(args.nextString(), args.nextString());
      }
    });
    
    ScriptEngine.register("App.setCrashReporter", new ScriptFunction() {
      @Override
      public void call(final ScriptEngine args) {
        ModLog.setCrashReporter(args.nextString());
      }
    });
    
    ScriptEngine.register("App.getRawFile", new ScriptFunction() {
      @Override
      public void call(final ScriptEngine args) {
        // Pushes null back when the entry is missing, empty or unreadable.
        args.pushString(getRawFile(args.nextString()));
      }
    });
    
    ScriptEngine.register("App.download", new ScriptFunction() {
      @Override
      public void call(final ScriptEngine args) {
        download(args.nextString());
      }
    });

    ScriptEngine.register("App.getHostVersion", new ScriptFunction() { @Override public void call(final ScriptEngine args) { args.pushString(version); } });
    ScriptEngine.register("App.getActivityMetaData", new ScriptFunction() { @Override public void call(ScriptEngine engine) { engine.pushString(getActivityMetaData(engine.nextString())); }});
    ScriptEngine.register("App.getApplicationMetaData", new ScriptFunction() { @Override public void call(ScriptEngine engine) { engine.pushString(getApplicationMetaData(engine.nextString())); }});
    ScriptEngine.register("App.setClipboardData", new ScriptFunction() { @Override public void call(ScriptEngine engine) { setClipboardData(engine.nextString()); }});
    // Pushes nothing; the clipboard text arrives later through the App.onClipboardData callback.
    ScriptEngine.register("App.getClipboardData", new ScriptFunction() { @Override public void call(ScriptEngine engine) { getClipboardData(); }});
	
	ScriptEngine.register("App.openMarket", new ScriptFunction() {
	@Override
	public void call(ScriptEngine args) {
	  try {
	    // The first argument names the store app that must handle the link; the optional second is
	    // the listing id, which defaults to this app's own package.
	    String packageName = args.nextString();
		String appName = args.nextStringOr(activity.getPackageName());
		Uri uri = Uri.parse("market://details?id="+appName);
		Intent goToMarket = new Intent(Intent.ACTION_VIEW,uri);
		goToMarket.setPackage(packageName);
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(goToMarket);
		} catch (Exception e) {
		// Any failure, such as no installed activity able to handle the intent, is logged instead
		// of reaching the script.
		ModLog.e("App.openMarket", e);
		}
		}
	  });


  }

  public static void runIntent(final String action, final String uri) {
    // Posted to the UI thread, unlike sendMail and the share functions, which start activities on
    // the calling thread.
    Mod.postToUiThread(new Runnable() {
      @Override
      public void run() {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.setData(Uri.parse(uri));
        activity.startActivity(intent);
      }
    });
    
  }

  public static void download(final String url) {
    Mod.postToUiThread(new Runnable() {
      @Override
      public void run() {
        DownloadDialog.download(url);
      }
    });
  }

  public static void notify(int seconds, Bundle bundle, int interval) {
    ModLog.i("Mod localNotificationInSeconds: Adding notification alarm");
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(System.currentTimeMillis());
    // The first trigger is wall-clock now plus the delay; for example, seconds = 60 fires one
    // minute after the call.
    calendar.add(Calendar.SECOND, seconds);
    long timeInMilliseconds = calendar.getTimeInMillis();
    Intent intent = new Intent(activity, ModLocalNotificationReceiver.class);
    
    for (String key: bundle.keySet())
      intent.putExtra(key, bundle.get(key).toString());
    
    // Request code 0 with the same receiver yields the same PendingIntent on every call, since
    // extras do not count in intent matching, so each call replaces the alarm scheduled before;
    // FLAG_UPDATE_CURRENT puts this call's extras in it.
    PendingIntent broadcast = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    AlarmManager alarm = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
    
    if (interval > 0) {
      // the calendar is reused to turn the interval in seconds into milliseconds
      calendar.setTimeInMillis(0);
      calendar.add(Calendar.SECOND, interval);
      // Example: interval = 3600 gives 3,600,000 ms, so after the first trigger the alarm repeats
      // hourly.
      alarm.setRepeating(AlarmManager.RTC_WAKEUP, timeInMilliseconds, calendar.getTimeInMillis(), broadcast);
    } else {
      // With an interval of 0 or less, the alarm fires once.
      alarm.set(AlarmManager.RTC_WAKEUP, timeInMilliseconds, broadcast);
    }
  }
  
  // reads a text entry straight out of the installed APK
  public static String getRawFile(String name) {
    String value = null;
    // sourceDir is the path of the installed APK, which is opened here as a zip archive.
    String fileName = activity.getApplicationInfo().sourceDir;
    ZipFile zipFile = null;

    try {
      zipFile = new ZipFile(fileName);

      Enumeration<? extends ZipEntry> entries = zipFile.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        // Names must match the archive path exactly, and the scan stops at the first match.
        if (entry.getName().equals(name)) {
          int size = (int)entry.getSize();
          // Entries whose size is 0 or unknown (-1) leave value null.
          if (size > 0) {
            char[] data = new char[size];
            // Decoded with the platform default charset, which is UTF-8 on Android.
            InputStreamReader isr = new InputStreamReader(zipFile.getInputStream(entry));
            // Decoded text has at most as many chars as the entry has bytes; reads go on to the end.
            int count = 0;
            for (int n; (n = isr.read(data, count, size - count)) > 0; ) count += n;
            isr.close();
            // Example: a 10-byte entry holding one 3-byte UTF-8 character and 7 ASCII characters
            // reads back as 8 chars, so only data[0..8) is used.
            value = String.valueOf(data, 0, count);
          }
          break;
        }
      }
    } catch (IOException ex) {
      // An I/O failure is logged and null is returned.
      ModLog.e("App.getRawFile", ex);
    } finally {
      // Runs on every path, so the archive is closed whether or not the entry was found.
      if (zipFile != null) {
        try {
          zipFile.close();
        } catch (IOException ex) {
          ModLog.e("App.getRawFile close failed", ex);
        }
      }
    }
    return value;
  }

  public static String getActivityMetaData(String key) {
    String value = null;
    try {
      PackageManager manager = activity.getPackageManager();
      ActivityInfo activityInfo = manager.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
      if (activityInfo.metaData != null) {
        // A key that is absent or holds a non-string value yields null.
        value = activityInfo.metaData.getString(key);
      }
    } catch (PackageManager.NameNotFoundException nameNotFoundException) {
    }
    // A failed component lookup is ignored and also yields null.
    return value;
  }

  public static String getApplicationMetaData(String key) {
    String value = null;
    try {
      PackageManager manager = activity.getPackageManager();
      ApplicationInfo info = manager.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
      if (info.metaData != null) {
        // Same lookup as getActivityMetaData, but it reads the meta-data of the application
        // element.
        value = info.metaData.getString(key);
      }
    } catch (PackageManager.NameNotFoundException nameNotFoundException) {
    }
    return value;
  }

  public static void setClipboardData(final String value) {
    Mod.postToUiThread(new Runnable() {
      @Override
      public void run() {
        ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is fixed; only the text comes from the script.
        clipboard.setPrimaryClip(ClipData.newPlainText("label", value));
      }
    });
  }
  
  public static void getClipboardData() {
    Mod.postToUiThread(new Runnable() {
      @Override
      public void run() {
        ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (!clipboard.hasPrimaryClip()) {
          // No clip, or a first item without text, produces the callback with no argument, so
          // scripts must handle both forms.
          ModScript.postCallback("App.onClipboardData");
        } else {
          ClipData data = clipboard.getPrimaryClip();
          // Only the first item of the clip is read.
          CharSequence text = data.getItemAt(0).getText();
          if (text == null) {
            ModScript.postCallback("App.onClipboardData");
          } else {
            ModScript.postCallback("App.onClipboardData", text.toString());
          }
        }
      }
    });
  }

  public static Activity getActivity() {
    return activity;
  }
}
