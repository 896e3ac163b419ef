package com.teltavel.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.teltavel.engine.ModHarness;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class ThinkingAnalyticsTest extends ModHarness {

  /**
   * Parses the newest SDK log line. It is only an event when the last SDK call logged one;
   * setNetworkType, for one, logs plain text instead.
   */
  private static JSONObject lastEvent() throws JSONException {
    return new JSONObject(lastLog("ThinkingAnalyticsSDK"));
  }

  // each test has an SDK instance of its own
  private static void init(String appId) {
    call("ThinkingAnalytics.init", appId, "https://receiver.example.org");
  }

  @Test
  public void tracksWithSuperPropertiesAndDurations() throws Exception {
    // With sdk null, any call that uses the instance, such as track, is expected to fail with a
    // NullPointerException.
    ReflectionHelpers.setStaticField(ThinkingAnalytics.class, "sdk", null);
    call("ThinkingAnalytics.track", "early");
    assertTrue(loggedError("ModScript.onCall(ThinkingAnalytics.track)") instanceof NullPointerException);

    init("track");
    call("ThinkingAnalytics.setSuperProperties", "{\"channel\":\"store\",\"vip\":1}");
    call("ThinkingAnalytics.track", "stage", "{\"stage\":3}");
    JSONObject event = lastEvent();
    assertEquals("stage", event.getString("#event_name"));
    // The SDK merges super properties first and then the event's own, so a same-named event
    // property would overwrite a super one. Comparing the whole string relies on JSONObject
    // keeping keys in insertion order.
    assertEquals("{\"channel\":\"store\",\"vip\":1,\"stage\":3}", event.getJSONObject("properties").toString());

    call("ThinkingAnalytics.unsetSuperProperty", "vip");
    call("ThinkingAnalytics.timeEvent", "stage");
    // Text that does not parse is expected to be dropped, leaving only the super properties. The
    // pending timeEvent adds #duration in seconds and is removed from the timers by this track.
    call("ThinkingAnalytics.track", "stage", "{broken");
    JSONObject bare = lastEvent().getJSONObject("properties");
    assertEquals("store", bare.getString("channel"));
    assertFalse(bare.has("vip") || bare.has("stage"));
    assertTrue(bare.has("#duration"));

    call("ThinkingAnalytics.clearSuperProperties");
    call("ThinkingAnalytics.track", "stage");
    // clearSuperProperties replaces the object, so a track with no properties logs an empty one.
    assertEquals(0, lastEvent().getJSONObject("properties").length());
  }

  @Test
  public void loginIdentifyAndLogoutMarkTheEvents() throws Exception {
    init("ids");
    call("ThinkingAnalytics.login", "account-1");
    // A second argument "true" is expected to route the id to identify, so it sets the distinct id
    // and leaves the account id alone.
    call("ThinkingAnalytics.login", "device-1", "true");
    call("ThinkingAnalytics.track", "open");
    assertEquals("account-1", lastEvent().getString("#account_id"));
    assertEquals("device-1", lastEvent().getString("#distinct_id"));
    call("ThinkingAnalytics.logout");
    call("ThinkingAnalytics.track", "open");
    // logout sets the account id to null. JSONObject.put with a null value removes the key, so
    // #account_id is absent rather than null.
    assertFalse(lastEvent().has("#account_id"));
  }

  @Test
  public void userProfileOperations() throws Exception {
    init("user");
    String[] operations = {"user_set", "user_setOnce", "user_add", "user_append"};
    // Each operation's name must come back as #type in its log line.
    for (String operation : operations) {
      call("ThinkingAnalytics." + operation, "{\"coins\":5}");
      assertEquals(operation, lastEvent().getString("#type"));
      assertEquals(5, lastEvent().getJSONObject("properties").getInt("coins"));
    }
    // Name and number arrive as text. The number is sent through user_add as a one-key object, so
    // "2.5" is logged as coins 2.5.
    call("ThinkingAnalytics.user_add_one", "coins", "2.5");
    assertEquals(2.5, lastEvent().getJSONObject("properties").getDouble("coins"), 0);
    call("ThinkingAnalytics.user_delete");
    // The delete operation is logged with #type "user_del", not user_delete.
    assertEquals("user_del", lastEvent().getString("#type"));
  }

  @Test
  public void networkTypeTrackingSwitchAndCalibratedTime() throws Exception {
    // sdk is cleared to show that calibrateTime works before init, since the offset is static in
    // the SDK.
    ReflectionHelpers.setStaticField(ThinkingAnalytics.class, "sdk", null);
    // A server clock one hour behind gives an offset of about -3600000 ms. Later #time values
    // should therefore land within a few seconds of serverTime.
    long serverTime = System.currentTimeMillis() - 3600000;
    call("ThinkingAnalytics.calibrateTime", String.valueOf(serverTime));

    init("switch");
    call("ThinkingAnalytics.setNetworkType", "NETWORKTYPE_WIFI");
    assertEquals("setNetworkType NETWORKTYPE_WIFI", lastLog("ThinkingAnalyticsSDK"));
    call("ThinkingAnalytics.setNetworkType", "CABLE");
    // CABLE is no ThinkingdataNetworkType constant, so parsing it is expected to throw
    // IllegalArgumentException.
    assertTrue(loggedError("ModScript.onCall(ThinkingAnalytics.setNetworkType)") instanceof IllegalArgumentException);

    call("ThinkingAnalytics.track", "open");
    assertTrue(Math.abs(lastEvent().getLong("#time") - serverTime) < 5000);
    // The offset is static and would shift every later test's times, so it is set back to about
    // zero.
    call("ThinkingAnalytics.calibrateTime", String.valueOf(System.currentTimeMillis()));

    // With tracking off, send returns before logging, so neither the track nor the user_set below
    // may add a line. The count is taken after enableTracking has logged its own line.
    call("ThinkingAnalytics.enableTracking", "false");
    int before = logs("ThinkingAnalyticsSDK").size();
    call("ThinkingAnalytics.track", "open");
    call("ThinkingAnalytics.user_set", "{\"coins\":1}");
    assertEquals(before, logs("ThinkingAnalyticsSDK").size());
  }
}
