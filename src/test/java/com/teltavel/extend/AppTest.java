/*
 * Drives the App, download, notification and SIM card commands through ModHarness.call and checks
 * their effects on Android: intents started, alarms set and the notification they post, values
 * pushed, callbacks dispatched, and files and crash reports sent over HTTP. A local HTTP server
 * answers the download and report requests.
 */
package com.teltavel.extend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;
import com.teltavel.engine.ModHarness;
import com.teltavel.engine.ModLog;
import com.teltavel.stubs.ShadowModScript;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

public class AppTest extends ModHarness {
  private HttpServer server;

  @After
  public void stopServer() {
    // The crash reporter URL is static, so it is cleared here, or later tests would post to a
    // stopped server.
    ModLog.setCrashReporter(null);
    if (server != null) server.stop(0);
  }

  // a server on this machine that answers GET with the body, and passes each POST body on
  private String serve(final byte[] body, final BlockingQueue<String> posts) throws IOException {
    // Port 0 lets the system pick a free port, read back below to build the returned base URL.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      if (exchange.getRequestMethod().equals("POST")) {
        // posts may be null for tests that only download, since only a POST touches it.
        posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      }
      // A null body answers 404 with no body (length -1), which the failed download test relies
      // on; otherwise the answer is 200 with the body.
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  // runs the main looper until the download dialog closes, then answers the activity started
  private Intent awaitDownload() throws InterruptedException {
    idle();
    // Polls up to 100 times at 50 ms, so about 5 seconds, idling each time so the worker's posted
    // dismiss can run.
    for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().isShowing(); i++) {
      Thread.sleep(50);
      idle();
    }
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    return shadowOf(mod).getNextStartedActivity();
  }

  @Test
  public void sendMailAndShareStartTheirIntents() {
    call("App.sendMail", "player@example.com", "Hello");
    Intent mail = shadowOf(mod).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    assertEquals(Uri.parse("mailto:player@example.com"), mail.getData());
    assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));

    call("App.shareText", "my score", "Share");
    Intent chooser = shadowOf(mod).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
    // shareText wraps an ACTION_SEND intent in a chooser whose title is the second argument.
    Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, text.getAction());
    assertEquals("my score", text.getStringExtra(Intent.EXTRA_TEXT));

    call("App.shareImage", "/sdcard/shot.png", "Picture");
    Intent image = shadowOf(mod).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("image/*", image.getType());
    assertEquals(Uri.parse("file:///sdcard/shot.png"), image.getParcelableExtra(Intent.EXTRA_STREAM));
  }

  @Test
  public void notifySetsOneAlarmWhoseReceiverPostsTheNotification() throws Exception {
    ShadowAlarmManager alarms = shadowOf(mod.getSystemService(AlarmManager.class));
    long now = System.currentTimeMillis();
    // Arguments are a delay in seconds, a JSON object of extras and an optional repeat interval in
    // seconds, so 60 and 3600 become a trigger 60000 ms from now, within a 5 s tolerance, and a
    // 3600000 ms interval.
    call("App.notify", "60", "{\"title\":\"Hi\",\"message\":\"Back!\"}", "3600");
    ShadowAlarmManager.ScheduledAlarm repeating = alarms.getNextScheduledAlarm();
    assertTrue(Math.abs(repeating.getTriggerAtMs() - now - 60000) < 5000);
    assertEquals(3600000, repeating.getIntervalMs());

    call("App.notify", "10", "{\"title\":\"Hi\",\"message\":\"Again!\"}");
    // A second notify replaces the first alarm rather than adding one, and without an interval it
    // fires once, shown as interval 0.
    assertEquals(1, alarms.getScheduledAlarms().size());
    ShadowAlarmManager.ScheduledAlarm once = alarms.getNextScheduledAlarm();
    assertEquals(0, once.getIntervalMs());

    PendingIntent operation = once.operation;
    // Sending the alarm's PendingIntent and idling delivers the broadcast; the receiver's
    // notification carries the second call's title and text and opens Mod.
    operation.send();
    idle();
    Notification notification = shadowOf(mod.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    assertEquals("Hi", shadowOf(notification).getContentTitle());
    assertEquals("Again!", shadowOf(notification).getContentText());
    Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(mod.getComponentName(), opened.getComponent());
  }

  @Test
  public void runIntentStartsTheActionOnTheUri() {
    call("App.runIntent", Intent.ACTION_DIAL, "tel:123");
    // The intent is checked only after idle(), so the command may start it from a task posted to
    // the UI thread.
    idle();
    Intent intent = shadowOf(mod).getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, intent.getAction());
    assertEquals(Uri.parse("tel:123"), intent.getData());
  }

  @Test
  public void getRawFileReadsAnEntryOfTheApk() throws IOException {
    File apk = File.createTempFile("app", ".apk");
    // A temporary zip with one entry is written and sourceDir points at it, so getRawFile reads
    // its entries; the non-ASCII text checks UTF-8 decoding, and a missing entry pushes nil.
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
      zip.putNextEntry(new ZipEntry("assets/level1.txt"));
      zip.write("stage one – café".getBytes(StandardCharsets.UTF_8));
    }
    mod.getApplicationInfo().sourceDir = apk.getPath();
    call("App.getRawFile", "assets/level1.txt");
    assertEquals("stage one – café", lastPushed());
    call("App.getRawFile", "assets/none.txt");
    assertEquals("nil", lastPushed());
  }

  @Test
  public void downloadSavesTheFileAndOpensIt() throws Exception {
    byte[] body = "apk bytes".getBytes(StandardCharsets.UTF_8);
    String url = serve(body, null);
    // The file is named after the URL's last segment, game.apk, so open gives it the
    // package-archive type.
    call("App.download", url + "/files/game.apk");
    Intent intent = awaitDownload();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("application/vnd.android.package-archive", intent.getType());
    File file = new File(intent.getData().getPath());
    assertEquals("game.apk", file.getName());
    assertArrayEquals(body, Files.readAllBytes(file.toPath()));
  }

  @Test
  public void failedDownloadIsLoggedAndClosesTheDialog() throws Exception {
    String url = serve(null, null);
    call("App.download", url + "/files/missing.zip");
    assertNull(awaitDownload());
    // The 404 from serve(null, null) reaches the log through fetch's "HTTP 404" message.
    assertTrue(loggedError("DownloadDialog.download").getMessage().contains("404"));
  }

  @Test
  public void metaDataCommandsReadTheManifest() {
    // Expected values come from the test manifest; an absent key pushes nil.
    call("App.getActivityMetaData", "orientation");
    assertEquals("landscape", lastPushed());
    call("App.getApplicationMetaData", "channel");
    assertEquals("default", lastPushed());
    call("App.getApplicationMetaData", "absent");
    assertEquals("nil", lastPushed());
  }

  @Test
  public void clipboardDataComesBackThroughTheCallback() {
    call("App.setClipboardData", "copied");
    idle();
    call("App.getClipboardData");
    idle();
    mod.getSystemService(ClipboardManager.class).clearPrimaryClip();
    call("App.getClipboardData");
    idle();
    // Getting the clipboard answers through the App.onClipboardData callback: the copied text as a
    // JSON string, and an empty array once the clip is cleared.
    assertEquals("App.onClipboardData[\"copied\"]", ShadowModScript.dispatched.get(ShadowModScript.dispatched.size() - 2));
    assertEquals("App.onClipboardData[]", ShadowModScript.dispatched.get(ShadowModScript.dispatched.size() - 1));
  }

  @Test
  public void openMarketSendsTheAppToTheStore() {
    // With activity checks on, starting an intent that nothing resolves throws
    // ActivityNotFoundException, which openMarket logs instead of throwing.
    shadowOf(mod.getApplication()).checkActivities(true);
    call("App.openMarket", "com.android.vending");
    assertTrue(loggedError("App.openMarket") instanceof ActivityNotFoundException);

    Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.other.game"))
        .setPackage("com.android.vending");
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = "com.android.vending";
    info.activityInfo.name = "Store";
    // Registering a resolver for the store's view intent lets the two-argument call start it for
    // the given package.
    shadowOf(mod.getPackageManager()).addResolveInfoForIntent(store, info);
    call("App.openMarket", "com.android.vending", "com.other.game");
    Intent started = shadowOf(mod).getNextStartedActivity();
    assertTrue(started.filterEquals(store));

    shadowOf(mod.getApplication()).checkActivities(false);
    call("App.openMarket", "com.android.vending");
    // With only the store argument, the details URI names the app's own package.
    assertEquals(Uri.parse("market://details?id=com.teltavel.engine"), shadowOf(mod).getNextStartedActivity().getData());
  }

  @Test
  public void crashReporterReceivesTheFailureOfACommand() throws Exception {
    BlockingQueue<String> reports = new ArrayBlockingQueue<String>(4);
    call("App.setCrashReporter", serve(new byte[0], reports) + "/crash");
    // "soon" is not a number, so notify throws NumberFormatException, which onCall logs through
    // ModLog.e and so posts to the reporter.
    call("App.notify", "soon");
    // The report is sent from its own thread, so the test waits up to 5 seconds for it.
    String report = reports.poll(5, TimeUnit.SECONDS);
    assertNotNull(report);
    assertTrue(report.startsWith("ModScript.onCall(App.notify)\n"));
    assertTrue(report.contains("NumberFormatException"));
  }

  @Test
  public void simCardAnswersTheNumberAndTheProvider() {
    ShadowTelephonyManager telephony = shadowOf(mod.getSystemService(TelephonyManager.class));
    telephony.setLine1Number("13800000000");
    call("SIMCard.getNativePhoneNumber");
    assertEquals("13800000000", lastPushed());
    telephony.setLine1Number(null);
    call("SIMCard.getNativePhoneNumber");
    assertEquals("nil", lastPushed());

    // The last two cases, an id that matches none of the others and a null id, expect the same
    // answer as the first.
    String[][] cases = {{"460020000000000", "CMCC"}, {"460010000000000", "CUCC"}, {"460030000000000", "CTCC"},
        {"310260000000000", "CMCC"}, {null, "CMCC"}};
    for (String[] c : cases) {
      telephony.setSubscriberId(c[0]);
      call("SIMCard.getProvidersName");
      assertEquals(c[0], c[1], lastPushed());
    }
  }
}
