/*
 * Bridges script commands to the Leiting SDK. Registration starts SDK initialization, then
 * installs one handler per command name in ScriptEngine's shared table. Most handlers read their
 * string arguments on the calling thread and hand the SDK call to Mod.postToUiThread. Those
 * results come back later through ModScript.postCallback under names such as
 * Leiting.onLoginResult, not as return values. Only hasInitialized, getPropertiesValue and
 * getDeviceInfo push a value straight back to the script. The static lifecycle methods let the
 * host activity relay its events to the SDK singleton.
 */
package com.teltavel.extend;

import android.app.Activity;
import android.content.Intent;

import com.leiting.sdk.LeitingSDK;
import com.leiting.sdk.callback.Callable;
import com.leiting.sdk.callback.ILeiTingCallback;
import com.teltavel.engine.Mod;
import com.teltavel.engine.ModScript;


public class Leiting {

    private static Activity activity = null;

    /**
     * Holds the last result the SDK reported through initCallback. It is false until that callback
     * runs, and false again if the callback reports failure; the Leiting.hasInitialized command
     * reads it.
     */
    private  static boolean initialized = false;

    /**
     * Receives the SDK's initialization result. The raw Callable's argument is cast to Boolean and
     * unboxed, so the SDK must pass a non-null Boolean. The result is both stored in initialized
     * and posted to scripts as Leiting.onInitialized.
     */
    private static Callable<Boolean> initCallback = new Callable(){
        @Override
        public void call(Object arg) {
            onInitialized((Boolean) arg);
        }
        public void onInitialized(Boolean success) {
            Leiting.initialized = success;
            ModScript.postCallback("Leiting.onInitialized", success.booleanValue());
        }
    };

    /**
     * One callback object is shared by initSDK and by most SDK calls below. Each event type is
     * relayed unchanged as its JSON string to a fixed script callback name, so scripts tell login,
     * pay, logout and quit results apart by callback name alone.
     */
    private static ILeiTingCallback sdkCallback = new ILeiTingCallback(){
        @Override
        public void loginCallBack(String json) {
            ModScript.postCallback("Leiting.onLoginResult", json);
        }

        @Override
        public void payCallBack(String json) {
            ModScript.postCallback("Leiting.onPayResult", json);
        }

        @Override
        public void loginOutCallBack(String json) {
            ModScript.postCallback("Leiting.onLogoutResult", json);
        }

        @Override
        public void quitCallBack(String json) {
            ModScript.postCallback("Leiting.onQuitResult", json);
        }
    };

    /**
     * Must run before any script calls a Leiting command, since it both starts initialization and
     * fills in the handler table. Calling it again re-runs initSDK and replaces each handler
     * registered under the same name.
     */
    public static void onRegisterScript(Activity activity) {

        Leiting.activity = activity;

        // Initialization starts before any handler exists, and its outcome arrives only through
        // initCallback. Scripts learn it by polling Leiting.hasInitialized or by handling
        // Leiting.onInitialized.
        LeitingSDK.initSDK(activity, sdkCallback, initCallback);

        ScriptEngine.register("Leiting.hasInitialized", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                // Runs synchronously, so the value counts in this invocation's results; before the
                // init callback fires it reports false.
                engine.pushBoolean(initialized);
            }
        });

        ScriptEngine.register("Leiting.eventReport", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                // All three arguments are read here, before posting, because the engine's argument
                // cursor belongs to this invocation; the Runnable captures the final strings
                // instead. A missing argument arrives as null.
                final String type = engine.nextString();
                final String key = engine.nextString();
                final String data = engine.nextString();

                Mod.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LeitingSDK.getInstance().eventReport(type, key, data);
                    }
                });
            }
        });

        ScriptEngine.register("Leiting.login", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                // Posting returns at once, so this command pushes nothing and the script sees zero
                // results. Any outcome is delivered later through sdkCallback.
                Mod.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LeitingSDK.getInstance().login(sdkCallback);
                    }
                });
            }
        });

        ScriptEngine.register("Leiting.qqLogin", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                Mod.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LeitingSDK.getInstance().qqLogin(sdkCallback);
                    }
                });
            }
        });

        ScriptEngine.register("Leiting.wxLogin", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                Mod.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LeitingSDK.getInstance().wxLogin(sdkCallback);
                    }
                });
            }
        });

        ScriptEngine.register("Leiting.pay", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                // The order payload is passed through as one opaque string. Its result goes
                // through sdkCallback, whose pay handler posts Leiting.onPayResult.
                final String data = engine.nextString();
                Mod.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LeitingSDK.getInstance().pay(data, sdkCallback);
                    }
                });
            }
        });

        ScriptEngine.register("Leiting.loginReport", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                // loginReport, createRoleReport and levelUpReport share one shape: a single
                // extData string is read now and forwarded, with sdkCallback, inside the posted
                // Runnable.
                final String extData = engine.nextString();
                Mod.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LeitingSDK.getInstance().loginReport(extData, sdkCallback);
                    }
                });
            }
        });

        ScriptEngine.register("Leiting.createRoleReport", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                final String extData = engine.nextString();
                Mod.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LeitingSDK.getInstance().createRoleReport(extData, sdkCallback);
                    }
                });
            }
        });


        ScriptEngine.register("Leiting.levelUpReport", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                final String extData = engine.nextString();
                Mod.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LeitingSDK.getInstance().levelUpReport(extData, sdkCallback);
                    }
                });
            }
        });

        ScriptEngine.register("Leiting.showWebView", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                // showWebView is posted without any callback, so nothing is reported back to the
                // script.
                final String url = engine.nextString();
                Mod.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LeitingSDK.getInstance().showWebView(url);
                    }
                });
            }
        });

        ScriptEngine.register("Leiting.logout", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                Mod.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LeitingSDK.getInstance().logout(sdkCallback);
                    }
                });
            }
        });

        ScriptEngine.register("Leiting.quit", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                Mod.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LeitingSDK.getInstance().quit(sdkCallback);
                    }
                });
            }
        });

        ScriptEngine.register("Leiting.getPropertiesValue", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                // Runs on the calling thread rather than being posted, because the value must be
                // pushed before invoke returns its result count. A null from the SDK becomes nil
                // through pushString.
                String name = engine.nextString();
                engine.pushString(LeitingSDK.getInstance().getPropertiesValue(name));
            }
        });

        ScriptEngine.register("Leiting.accountCenter", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                Mod.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LeitingSDK.getInstance().accountCenter(sdkCallback);
                    }
                });
            }
        });

        ScriptEngine.register("Leiting.activate", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                Mod.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LeitingSDK.getInstance().activate(sdkCallback);
                    }
                });
            }
        });

        ScriptEngine.register("Leiting.helper", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                // Three positional strings in script order: type, urlPath, extData; any missing
                // one is passed as null.
                final String type = engine.nextString();
                final String urlPath  = engine.nextString();
                final String extData  = engine.nextString();
                Mod.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LeitingSDK.getInstance().helper(type, urlPath, extData, sdkCallback);
                    }
                });
            }
        });

        ScriptEngine.register("Leiting.getChannelExtInfo", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {

                final String ext  = engine.nextString();
                final String url  = engine.nextString();
                Mod.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Uses its own callback instead of sdkCallback, so the result string goes
                        // to Leiting.onChannelExtInfo rather than to any of the login or pay
                        // callbacks.
                        LeitingSDK.getInstance().getChannelExtInfo(ext, url, new Callable<String>(){
                            @Override
                            public void call(String arg) {
                                onChannelExtInfo(arg);
                            }

                            public void onChannelExtInfo(String result) {
                                ModScript.postCallback("Leiting.onChannelExtInfo", result);
                            }
                        });
                    }
                });
            }
        });

        ScriptEngine.register("Leiting.getDeviceInfo", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                // Synchronous like getPropertiesValue; the device info string is this command's
                // only result.
                engine.pushString(LeitingSDK.getInstance().getDeviceInfo());
            }
        });

        ScriptEngine.register("Leiting.start", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                final String type  = engine.nextString();
                final String data = engine.nextString();
                Mod.postToUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The SDK's argument is converted with toString, so it must be non-null.
                        // Whatever object arrives reaches scripts in its string form as
                        // Leiting.onStart.
                        Callable<Object> callback = new Callable<Object>() {
                            @Override
                            public void call(Object arg) {
                                ModScript.postCallback("Leiting.onStart", arg.toString());

                            }
                        };
                        // The SDK takes the callback before the data string, unlike the script's
                        // argument order of type then data.
                        LeitingSDK.getInstance().start(type, callback, data);
                    }
                });
            }
        });
    }


    /**
     * Each lifecycle forwarder looks up the SDK singleton on every call. The host activity must
     * call them from its matching callbacks, because this class is the only path shown for those
     * events to reach the SDK.
     */
    public static  void onStart(){
        LeitingSDK.getInstance().onStart();
    }

    public static  void onResume(){
        LeitingSDK.getInstance().onResume();
    }

    public static  void onPause(){
        LeitingSDK.getInstance().onPause();
    }

    public static  void onStop(){
        LeitingSDK.getInstance().onStop();
    }

    public static  void onDestroy(){
        LeitingSDK.getInstance().onDestroy();
    }

    public static  void onRestart(){
        LeitingSDK.getInstance().onRestart();
    }

    /**
     * All three values are forwarded unchanged, with no filtering by requestCode, so every
     * activity result reaches the SDK.
     */
    public static  void onActivityResult(int requestCode, int resultCode, Intent data) {
        LeitingSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public static  void onNewIntent(Intent intent){
        LeitingSDK.getInstance().onNewIntent(intent);
    }

    /**
     * Forwarded unchanged, including the parallel permissions and grantResults arrays.
     */
    public static  void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        LeitingSDK.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
