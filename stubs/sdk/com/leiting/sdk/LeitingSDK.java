/*
 * Stand-in for the Leiting SDK (sign-in and billing), which is not served: a plain replacement
 * with the members that the game calls. Init reports success; no one is ever signed in; pay always
 * answers unpaid; logout and quit answer done. Reports and the other calls are logged under
 * "LeitingSDK" with their arguments.
 */
package com.leiting.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.leiting.sdk.callback.Callable;
import com.leiting.sdk.callback.ILeiTingCallback;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class LeitingSDK {
    private static final String TAG = "LeitingSDK";
    private static final LeitingSDK instance = new LeitingSDK();
    private Activity activity;

    public static LeitingSDK getInstance() {
        return instance;
    }

    // init reports later on the main thread, as the SDK does once its setup is done
    public static void initSDK(Activity activity, ILeiTingCallback callback, final Callable<Boolean> initCallback) {
        instance.activity = activity;
        log("initSDK");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                initCallback.call(true);
            }
        });
    }

    public void login(ILeiTingCallback callback) {
        log("login");
        callback.loginCallBack(json("status", "fail", "message", "not signed in", "type", "login"));
    }

    public void qqLogin(ILeiTingCallback callback) {
        log("qqLogin");
        callback.loginCallBack(json("status", "fail", "message", "not signed in", "type", "qq"));
    }

    public void wxLogin(ILeiTingCallback callback) {
        log("wxLogin");
        callback.loginCallBack(json("status", "fail", "message", "not signed in", "type", "wx"));
    }

    public void pay(String data, ILeiTingCallback callback) {
        log("pay", data);
        callback.payCallBack(json("status", "fail", "message", "unpaid", "data", data));
    }

    public void logout(ILeiTingCallback callback) {
        log("logout");
        callback.loginOutCallBack(json("status", "success"));
    }

    public void quit(ILeiTingCallback callback) {
        log("quit");
        callback.quitCallBack(json("status", "success"));
    }

    public void eventReport(String type, String key, String data) {
        log("eventReport", type, key, data);
    }

    public void loginReport(String extData, ILeiTingCallback callback) {
        log("loginReport", extData);
    }

    public void createRoleReport(String extData, ILeiTingCallback callback) {
        log("createRoleReport", extData);
    }

    public void levelUpReport(String extData, ILeiTingCallback callback) {
        log("levelUpReport", extData);
    }

    public void helper(String type, String urlPath, String extData, ILeiTingCallback callback) {
        log("helper", type, urlPath, extData);
    }

    public void accountCenter(ILeiTingCallback callback) {
        log("accountCenter");
    }

    public void activate(ILeiTingCallback callback) {
        log("activate");
    }

    public void showWebView(String url) {
        log("showWebView", url);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    // the application's <meta-data> value, or null when it has none of that name
    public String getPropertiesValue(String name) {
        try {
            ApplicationInfo info = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Object value = info.metaData == null ? null : info.metaData.get(name);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getDeviceInfo() {
        return json("brand", Build.BRAND, "model", Build.MODEL, "manufacturer", Build.MANUFACTURER,
                "os", "android", "osVersion", Build.VERSION.RELEASE, "sdkInt", String.valueOf(Build.VERSION.SDK_INT));
    }

    public void getChannelExtInfo(String ext, String url, Callable<String> callback) {
        log("getChannelExtInfo", ext, url);
        callback.call(json("ext", ext, "url", url));
    }

    public void start(String type, Callable<Object> callback, String data) {
        log("start", type, data);
        callback.call(json("type", type, "data", data));
    }

    public void onStart() {
        log("onStart");
    }

    public void onResume() {
        log("onResume");
    }

    public void onPause() {
        log("onPause");
    }

    public void onStop() {
        log("onStop");
    }

    public void onDestroy() {
        log("onDestroy");
    }

    public void onRestart() {
        log("onRestart");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        log("onActivityResult", requestCode, resultCode, data);
    }

    public void onNewIntent(Intent intent) {
        log("onNewIntent", intent);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        log("onRequestPermissionsResult", requestCode, permissions, grantResults);
    }

    private static void log(String call, Object... args) {
        Log.i(TAG, call + Arrays.deepToString(args));
    }

    // keys and values in turn
    private static String json(String... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                object.put(pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object.toString();
    }
}
