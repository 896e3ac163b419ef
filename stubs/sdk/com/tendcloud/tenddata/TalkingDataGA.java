/*
 * Small working replacement for TalkingData Game Analytics (com.tendcloud.tenddata), which is not
 * served: the members that the game calls. Each event is built here from the calls (app, account,
 * level, server) and logged as one JSON line under "TalkingDataGA" instead of being uploaded.
 */
package com.tendcloud.tenddata;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class TalkingDataGA {
    static final String TAG = "TalkingDataGA";
    private static String appId;
    private static String channelId;

    public static void init(Context context, String appId, String channelId) {
        TalkingDataGA.appId = appId;
        TalkingDataGA.channelId = channelId;
        send("init", "deviceId", getDeviceId(context));
    }

    // made once at random and kept in the app's preferences
    public static String getDeviceId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        String deviceId = preferences.getString("deviceId", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString("deviceId", deviceId).commit();
        }
        return deviceId;
    }

    public static void onEvent(String eventId, Map<String, Object> eventData) {
        send("event", "eventId", eventId, "eventData", eventData == null ? null : new JSONObject(eventData));
    }

    // the event of the given type with its fields (names and values in turn) and the current account
    static void send(String type, Object... fields) {
        JSONObject event = new JSONObject();
        try {
            event.put("type", type);
            event.put("time", System.currentTimeMillis());
            event.put("appId", appId);
            event.put("channelId", channelId);
            TDGAAccount account = TDGAAccount.current;
            if (account != null) {
                event.put("accountId", account.accountId);
                event.put("accountType", account.accountType);
                event.put("level", account.level);
                event.put("gameServer", account.gameServer);
            }
            for (int i = 0; i < fields.length; i += 2) {
                event.put((String) fields[i], fields[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        Log.i(TAG, event.toString());
    }
}
