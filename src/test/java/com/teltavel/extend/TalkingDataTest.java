package com.teltavel.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.teltavel.engine.ModHarness;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class TalkingDataTest extends ModHarness {

  /**
   * Parses the newest TalkingDataGA log line, so each check must come right after the call whose
   * event it reads.
   */
  private static JSONObject lastEvent() throws JSONException {
    return new JSONObject(lastLog("TalkingDataGA"));
  }

  @Test
  public void initAndAStableDeviceId() throws Exception {
    // Init is expected to log an event of type "init" that carries the app id and the device id.
    call("TalkingData.init", "app-1", "store");
    JSONObject init = lastEvent();
    assertEquals("init", init.getString("type"));
    assertEquals("app-1", init.getString("appId"));
    call("TalkingData.getDeviceId");
    String first = lastPushed();
    // Asking twice must give the same id, and it must equal the deviceId already put on the init
    // event.
    call("TalkingData.getDeviceId");
    assertEquals(first, lastPushed());
    assertEquals(first, init.getString("deviceId"));
  }

  @Test
  public void accountLevelAndServerGoOnTheEvents() throws Exception {
    // With no account set, setLevel has no account to set the level on, so it is expected to fail
    // with a NullPointerException.
    ReflectionHelpers.setStaticField(TalkingData.class, "account", null);
    call("TalkingData.setLevel", "3");
    assertTrue(loggedError("ModScript.onCall(TalkingData.setLevel)") instanceof NullPointerException);

    call("TalkingData.setAccount", "player-1");
    assertEquals("player-1", lastEvent().getString("accountId"));
    // With two arguments, the first names a TDGAAccount.AccountType and the second is the id. With
    // one argument, only the id is set.
    call("TalkingData.setAccount", "REGISTERED", "player-2");
    call("TalkingData.setLevel", "7");
    call("TalkingData.setServer", "s1");
    // TDGAAccount.setAccount makes a fresh account each time, so level and server are set after
    // the last setAccount to show up here. The level arrives as text "7" and is logged as the
    // number 7.
    call("TalkingData.onBegin", "boss");
    JSONObject event = lastEvent();
    assertEquals("player-2", event.getString("accountId"));
    assertEquals("REGISTERED", event.getString("accountType"));
    assertEquals(7, event.getInt("level"));
    assertEquals("s1", event.getString("gameServer"));

    // WIZARD is no AccountType constant, so parsing it is expected to throw
    // IllegalArgumentException. The asserts below show the account had already been replaced by
    // player-3, which is left without a type.
    call("TalkingData.setAccount", "WIZARD", "player-3");
    assertTrue(loggedError("ModScript.onCall(TalkingData.setAccount)") instanceof IllegalArgumentException);
    assertEquals("player-3", lastEvent().getString("accountId"));
    assertFalse(lastEvent().has("accountType"));
  }

  @Test
  public void chargeRequestIsCompletedByItsOrder() throws Exception {
    // Arguments are order id, iap id and amount. The event is expected to default the currency to
    // CNY and the payment type to Unknown.
    call("TalkingData.onChargeRequest", "order-9", "gems", "6");
    JSONObject request = lastEvent();
    assertEquals("chargeRequest", request.getString("type"));
    assertEquals("CNY", request.getString("currencyType"));
    assertEquals("Unknown", request.getString("paymentType"));
    // Success finds the request by its order id and repeats its iapId. The request is then used
    // up, so a second success for order-9 logs only a plain text line, not an event.
    call("TalkingData.onChargeSuccess", "order-9");
    JSONObject success = lastEvent();
    assertEquals("chargeSuccess", success.getString("type"));
    assertEquals("gems", success.getString("iapId"));
    call("TalkingData.onChargeSuccess", "order-9");
    assertEquals("onChargeSuccess: no charge request for order order-9", lastLog("TalkingDataGA"));
  }

  @Test
  public void itemsMissionsAndEvents() throws Exception {
    call("TalkingData.onAddItem", "sword", "2", "30");
    // The price "30" is logged as the number 30 under priceInVirtualCurrency.
    assertEquals(30, lastEvent().getDouble("priceInVirtualCurrency"), 0);
    call("TalkingData.onUseItem", "potion", "1");
    assertEquals("use", lastEvent().getString("type"));
    call("TalkingData.onCompleted", "boss");
    assertEquals("completed", lastEvent().getString("status"));
    call("TalkingData.onFailed", "boss", "timeout");
    assertEquals("timeout", lastEvent().getString("cause"));

    // Valid JSON becomes eventData. Text that does not parse, such as "{broken", still logs the
    // event, just without eventData.
    call("TalkingData.onEvent", "stage", "{\"stage\":2}");
    assertEquals(2, lastEvent().getJSONObject("eventData").getInt("stage"));
    call("TalkingData.onEvent", "stage", "{broken");
    assertFalse(lastEvent().has("eventData"));
    // An error is expected to be logged as an event with id "error", its text under
    // eventData.message.
    call("TalkingData.onError", "out of memory");
    assertEquals("error", lastEvent().getString("eventId"));
    assertEquals("out of memory", lastEvent().getJSONObject("eventData").getString("message"));
  }
}
