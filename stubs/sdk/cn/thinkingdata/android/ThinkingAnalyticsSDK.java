/*
 * Small working replacement for the ThinkingData Android SDK (cn.thinkingdata.android), which is
 * not served: the members that the game calls. Events and user profile operations are built here
 * (super properties merged in, timed durations, login and distinct ids, calibrated time) and logged
 * as one JSON line under "ThinkingAnalyticsSDK" instead of being uploaded.
 */
package cn.thinkingdata.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ThinkingAnalyticsSDK {
    public enum ThinkingdataNetworkType { NETWORKTYPE_DEFAULT, NETWORKTYPE_WIFI, NETWORKTYPE_ALL }

    private static final String TAG = "ThinkingAnalyticsSDK";
    private static final Map<String, ThinkingAnalyticsSDK> instances = new HashMap<String, ThinkingAnalyticsSDK>();
    private static long timeOffset = 0;

    private final String appId;
    private String distinctId = UUID.randomUUID().toString();
    private String accountId;
    private JSONObject superProperties = new JSONObject();
    private final Map<String, Long> eventStarts = new HashMap<String, Long>();
    private boolean enabled = true;

    private ThinkingAnalyticsSDK(String appId) {
        this.appId = appId;
    }

    // one instance for each app id
    public static synchronized ThinkingAnalyticsSDK sharedInstance(Context context, String appId, String serverUrl) {
        // The context is never used and serverUrl is only logged. The SDK itself sends its data to
        // that receiver.
        ThinkingAnalyticsSDK instance = instances.get(appId);
        if (instance == null) {
            instance = new ThinkingAnalyticsSDK(appId);
            instances.put(appId, instance);
            Log.i(TAG, "sharedInstance " + appId + " " + serverUrl);
        }
        return instance;
    }

    // from now on event times count from the given server time in milliseconds
    public static void calibrateTime(long timestamp) {
        timeOffset = timestamp - System.currentTimeMillis();
    }

    public void track(String eventName) {
        track(eventName, null);
    }

    public void track(String eventName, JSONObject properties) {
        JSONObject event = merge(merge(new JSONObject(), superProperties), properties);
        Long start = eventStarts.remove(eventName);
        if (start != null) {
            put(event, "#duration", (now() - start) / 1000.0);
        }
        send("track", eventName, event);
    }

    public void timeEvent(String eventName) {
        eventStarts.put(eventName, now());
    }

    public void login(String accountId) {
        this.accountId = accountId;
    }

    public void identify(String distinctId) {
        this.distinctId = distinctId;
    }

    public void logout() {
        accountId = null;
    }

    public void user_set(JSONObject properties) {
        send("user_set", null, properties);
    }

    public void user_setOnce(JSONObject properties) {
        send("user_setOnce", null, properties);
    }

    public void user_add(JSONObject properties) {
        send("user_add", null, properties);
    }

    public void user_add(String propertyName, Number propertyValue) {
        user_add(put(new JSONObject(), propertyName, propertyValue));
    }

    public void user_append(JSONObject properties) {
        send("user_append", null, properties);
    }

    public void user_delete() {
        send("user_del", null, new JSONObject());
    }

    public void setSuperProperties(JSONObject properties) {
        merge(superProperties, properties);
    }

    public void unsetSuperProperty(String name) {
        superProperties.remove(name);
    }

    public void clearSuperProperties() {
        superProperties = new JSONObject();
    }

    public void setNetworkType(ThinkingdataNetworkType type) {
        // Only logged here, whereas in the SDK the type decides on which networks data is
        // uploaded.
        Log.i(TAG, "setNetworkType " + type);
    }

    public void enableTracking(boolean enabled) {
        this.enabled = enabled;
        Log.i(TAG, "enableTracking " + enabled);
    }

    private static long now() {
        return System.currentTimeMillis() + timeOffset;
    }

    private void send(String type, String eventName, JSONObject properties) {
        if (!enabled) {
            return;
        }
        JSONObject data = new JSONObject();
        put(data, "#app_id", appId);
        put(data, "#type", type);
        put(data, "#time", now());
        put(data, "#distinct_id", distinctId);
        put(data, "#account_id", accountId);
        put(data, "#event_name", eventName);
        put(data, "properties", properties);
        Log.i(TAG, data.toString());
    }

    private static JSONObject merge(JSONObject into, JSONObject from) {
        if (from != null) {
            Iterator<String> keys = from.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                put(into, key, from.opt(key));
            }
        }
        return into;
    }

    private static JSONObject put(JSONObject object, String name, Object value) {
        try {
            return object.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
