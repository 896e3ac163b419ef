package com.teltavel.extend;

import static com.teltavel.stubs.ShadowModScript.dispatched;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.teltavel.engine.ModHarness;
import com.teltavel.engine.ModScript;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class LeitingTest extends ModHarness {

  @Test
  public void initReportsThroughTheCallback() {
    // Resets the static flag so that an init from an earlier test in the same JVM can't already
    // have set it. Until the posted init callback runs, hasInitialized must push false.
    ReflectionHelpers.setStaticField(Leiting.class, "initialized", false);
    ModScript.onInit(mod);
    call("Leiting.hasInitialized");
    assertEquals("false", lastPushed());
    // initSDK posts its callback to the main looper, so the flag can only turn true once the
    // looper has been idled.
    idle();
    call("Leiting.hasInitialized");
    assertEquals("true", lastPushed());
    // ShadowModScript.dispatch records the callback name followed by its JSON, so the init result
    // is expected as onInitialized with [true].
    assertTrue(dispatched.contains("Leiting.onInitialized[true]"));
  }

  @Test
  public void accountAndPayResultsComeBackUnpaidAndSignedOut() throws Exception {
    // Cleared so that exactly these six results can be counted and indexed from 0.
    dispatched.clear();
    for (String command : asList("Leiting.login", "Leiting.qqLogin", "Leiting.wxLogin")) {
      call(command);
    }
    call("Leiting.pay", "{\"orderId\":\"42\"}");
    call("Leiting.logout");
    call("Leiting.quit");
    idle();
    // Three logins, pay, logout and quit are each expected to give exactly one dispatch, in call
    // order.
    assertEquals(6, dispatched.size());
    for (String login : dispatched.subList(0, 3)) {
      // Every stub login answers status fail with the message "not signed in", whichever login
      // type was asked for.
      assertTrue(login, login.startsWith("Leiting.onLoginResult[") && login.contains("not signed in"));
    }
    // Pay always answers "unpaid", with the order JSON carried back as its data.
    assertTrue(dispatched.get(3).startsWith("Leiting.onPayResult[") && dispatched.get(3).contains("unpaid"));
    assertTrue(dispatched.get(4).startsWith("Leiting.onLogoutResult["));
    assertTrue(dispatched.get(5).startsWith("Leiting.onQuitResult["));
  }

  @Test
  public void reportsReachTheSdkWithTheirArguments() {
    // The JSON argument travels as plain text and is logged verbatim.
    call("Leiting.eventReport", "level", "boss", "{\"win\":true}");
    call("Leiting.loginReport", "login-data");
    call("Leiting.createRoleReport", "role-data");
    call("Leiting.levelUpReport", "level-data");
    call("Leiting.helper", "faq", "/help", "help-data");
    call("Leiting.accountCenter");
    call("Leiting.activate");
    idle();
    // Log lines are the call name followed by Arrays.deepToString of the arguments, e.g.
    // helper[faq, /help, help-data]. The callback is not among them. Only the last seven lines are
    // compared, because lines from earlier calls stay in the log.
    List<String> log = logs("LeitingSDK");
    assertEquals(asList("eventReport[level, boss, {\"win\":true}]", "loginReport[login-data]",
        "createRoleReport[role-data]", "levelUpReport[level-data]", "helper[faq, /help, help-data]",
        "accountCenter[]", "activate[]"), log.subList(log.size() - 7, log.size()));
  }

  @Test
  public void webViewPropertiesAndDeviceInfo() throws Exception {
    call("Leiting.showWebView", "https://example.org/notice");
    idle();
    // showWebView starts an ACTION_VIEW intent on the activity that initSDK stored. Robolectric
    // records the intent rather than opening anything.
    Intent web = shadowOf(mod).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, web.getAction());
    assertEquals(Uri.parse("https://example.org/notice"), web.getData());

    // "channel" is expected to be found in the app's manifest meta-data as "default". For a name
    // with no entry, getPropertiesValue returns null, which must reach the stack as nil.
    call("Leiting.getPropertiesValue", "channel");
    assertEquals("default", lastPushed());
    call("Leiting.getPropertiesValue", "absent");
    assertEquals("nil", lastPushed());

    call("Leiting.getDeviceInfo");
    // getDeviceInfo builds its JSON from Build fields, so the model must match whatever
    // Build.MODEL is under Robolectric.
    assertEquals(Build.MODEL, new JSONObject(lastPushed()).getString("model"));
  }

  @Test
  public void channelExtInfoAndStartAnswerThroughCallbacks() throws Exception {
    dispatched.clear();
    call("Leiting.getChannelExtInfo", "ext-1", "https://example.org/ext");
    call("Leiting.start", "share", "start-data");
    idle();
    // getChannelExtInfo and start answer synchronously with JSON that echoes their ext and data
    // arguments, in the order they were called.
    assertTrue(dispatched.get(0).startsWith("Leiting.onChannelExtInfo[") && dispatched.get(0).contains("ext-1"));
    assertTrue(dispatched.get(1).startsWith("Leiting.onStart[") && dispatched.get(1).contains("start-data"));
  }
}
