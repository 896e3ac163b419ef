/*
 * Exposes the ThinkingData analytics SDK to scripts as ThinkingAnalytics commands that run
 * directly on the calling thread and push nothing back. ThinkingAnalytics.init stores the SDK
 * instance in a static field. Every other command except calibrateTime calls through that field,
 * so init must come first. JSON properties arrive as strings and are parsed by the engine; a parse
 * failure is logged and leaves a null object.
 */
package com.teltavel.extend;

import android.app.Activity;

import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import org.json.JSONObject;

public class ThinkingAnalytics {

    private static Activity activity = null;
    /**
     * Set only by init; a later init replaces it with the result of sharedInstance for the new app
     * id and server URL.
     */
    private static ThinkingAnalyticsSDK sdk = null;

    public static void onRegisterScript(Activity activity) {
        ThinkingAnalytics.activity = activity;

        ScriptEngine.register("ThinkingAnalytics.init", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                String appId = engine.nextString();
                String serverUrl = engine.nextString();
                sdk = ThinkingAnalyticsSDK.sharedInstance(ThinkingAnalytics.activity, appId, serverUrl);
            }
        });

        ScriptEngine.register("ThinkingAnalytics.track", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                String eventName = engine.nextString();
                // Returns null when the second argument is missing or malformed, which selects the
                // track overload without properties.
                JSONObject properties = engine.nextJsonObject();
                if (properties == null) {
                    sdk.track(eventName);
                } else {
                    sdk.track(eventName, properties);
                }
            }
        });

        ScriptEngine.register("ThinkingAnalytics.timeEvent", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                String eventName = engine.nextString();
                sdk.timeEvent(eventName);
            }
        });

        ScriptEngine.register("ThinkingAnalytics.login", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                String accountId = engine.nextString();
                // Missing or non-true text reads as false, so the default path is login; passing
                // true calls identify instead.
                Boolean identify = engine.nextBoolean();
                if (identify) {
                    sdk.identify(accountId);
                } else {
                    sdk.login(accountId);
                }
            }
        });

        ScriptEngine.register("ThinkingAnalytics.logout", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                sdk.logout();
            }
        });

        ScriptEngine.register("ThinkingAnalytics.user_set", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                // The property object is passed on even when it is null after a missing or
                // malformed argument; the other JSON-taking commands below do the same.
                JSONObject properties = engine.nextJsonObject();
                sdk.user_set(properties);
            }
        });

        ScriptEngine.register("ThinkingAnalytics.user_setOnce", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                JSONObject properties = engine.nextJsonObject();
                sdk.user_setOnce(properties);
            }
        });

        ScriptEngine.register("ThinkingAnalytics.user_add", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                JSONObject properties = engine.nextJsonObject();
                sdk.user_add(properties);
            }
        });

        ScriptEngine.register("ThinkingAnalytics.user_add_one", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                String propertyName = engine.nextString();
                // A missing value reads as 0.0 and is boxed into a Double for the SDK.
                Double propertyValue = engine.nextDouble();
                sdk.user_add(propertyName, propertyValue);
            }
        });

        ScriptEngine.register("ThinkingAnalytics.user_append", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                JSONObject properties = engine.nextJsonObject();
                sdk.user_append(properties);
            }
        });

        ScriptEngine.register("ThinkingAnalytics.user_delete", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                sdk.user_delete();
            }
        });

        ScriptEngine.register("ThinkingAnalytics.setSuperProperties", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                JSONObject properties = engine.nextJsonObject();
                sdk.setSuperProperties(properties);
            }
        });

        ScriptEngine.register("ThinkingAnalytics.unsetSuperProperty", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                String name = engine.nextString();
                sdk.unsetSuperProperty(name);
            }
        });

        ScriptEngine.register("ThinkingAnalytics.clearSuperProperties", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                sdk.clearSuperProperties();
            }
        });

        ScriptEngine.register("ThinkingAnalytics.setNetworkType", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                String type = engine.nextString();
                // The name must match a ThinkingdataNetworkType constant exactly. Otherwise
                // valueOf throws IllegalArgumentException, which invoke catches and logs.
                sdk.setNetworkType(ThinkingAnalyticsSDK.ThinkingdataNetworkType.valueOf(type));
            }
        });

        ScriptEngine.register("ThinkingAnalytics.enableTracking", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                // Reads false when the argument is missing, so a call without arguments passes
                // false.
                Boolean enabled = engine.nextBoolean();
                sdk.enableTracking(enabled);
            }
        });

        ScriptEngine.register("ThinkingAnalytics.calibrateTime", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                // Parsed as a double and truncated to long, and a missing argument gives 0.
                // calibrateTime is static on the SDK class, so it does not depend on init.
                long timestamp = engine.nextLong();
                ThinkingAnalyticsSDK.calibrateTime(timestamp);
            }
        });
    }
}
