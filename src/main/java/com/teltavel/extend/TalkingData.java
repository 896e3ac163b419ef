/*
 * Exposes analytics calls to scripts as TalkingData commands. Each one reads positional arguments
 * from the engine and calls the TalkingData game analytics SDK directly on the calling thread. The
 * registering activity is kept for init and getDeviceId. The account stored by setAccount is
 * shared by setLevel and setServer, so setAccount has to run before those two.
 */
package com.teltavel.extend;

import android.app.Activity;

import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAItem;
import com.tendcloud.tenddata.TDGAMission;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;

import java.util.HashMap;
import java.util.Map;

public class TalkingData {

    private static Activity activity = null;
    /**
     * Holds the last account returned by TDGAAccount.setAccount; it is null until
     * TalkingData.setAccount runs.
     */
    private static TDGAAccount account = null;
    public static void onRegisterScript(Activity activity) {
        TalkingData.activity = activity;

        ScriptEngine.register("TalkingData.init", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                String appId = engine.nextString();
                String channelId = engine.nextString();
                TalkingDataGA.init(TalkingData.activity, appId, channelId);
            }
        });

        ScriptEngine.register("TalkingData.getDeviceId", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                engine.pushString(TalkingDataGA.getDeviceId(TalkingData.activity));
            }
        });

        ScriptEngine.register("TalkingData.setAccount", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                // With fewer than two parameters the single one is the account id. Otherwise the
                // first is the account type name and the second is the id. The type must match an
                // AccountType constant name exactly, or valueOf throws and invoke logs it.
                if (engine.argCount() < 2) {
                    account = TDGAAccount.setAccount(engine.nextString());
                } else {
                    String type = engine.nextString();
                    account = TDGAAccount.setAccount(engine.nextString());
                    account.setAccountType(TDGAAccount.AccountType.valueOf(type));
                }
            }
        });

        ScriptEngine.register("TalkingData.setLevel", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                account.setLevel(engine.nextInt());
            }
        });

        ScriptEngine.register("TalkingData.setServer", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                account.setGameServer(engine.nextString());
            }
        });

        ScriptEngine.register("TalkingData.onChargeRequest", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                // Arguments come in this order: order id, item, amount, then an optional currency
                // that defaults to CNY and an optional payment type that defaults to Unknown.
                String orderId = engine.nextString();
                String item = engine.nextString();
                double amount = engine.nextDouble();
                String currency = engine.nextStringOr("CNY");
                // The fifth SDK argument is fixed at 0 and no script argument feeds it, so the
                // script's fifth argument is the payment type.
                double pay = 0;
                String payType = engine.nextStringOr("Unknown");
                TDGAVirtualCurrency.onChargeRequest(orderId, item, amount, currency, pay, payType);
            }
        });

        ScriptEngine.register("TalkingData.onChargeSuccess", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                TDGAVirtualCurrency.onChargeSuccess(engine.nextString());
            }
        });

        ScriptEngine.register("TalkingData.onAddItem", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                // Java evaluates arguments left to right, so the name and the two integers are
                // read in script order.
                TDGAItem.onPurchase(engine.nextString(), engine.nextInt(), engine.nextInt());
            }
        });

        ScriptEngine.register("TalkingData.onUseItem", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                TDGAItem.onUse(engine.nextString(), engine.nextInt());
            }
        });

        ScriptEngine.register("TalkingData.onEvent", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                // A missing or malformed JSON map reaches the SDK as null; nextMap logs the parse
                // error first.
                TalkingDataGA.onEvent(engine.nextString(), engine.nextMap());
            }
        });

        ScriptEngine.register("TalkingData.onBegin", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                TDGAMission.onBegin(engine.nextString());
            }
        });

        ScriptEngine.register("TalkingData.onCompleted", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                TDGAMission.onCompleted(engine.nextString());
            }
        });

        ScriptEngine.register("TalkingData.onFailed", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                // Both strings are read in script order before the call.
                TDGAMission.onFailed(engine.nextString(), engine.nextString());
            }
        });
        
        ScriptEngine.register("TalkingData.onError", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                final String errorMessage = engine.nextString();
                // The message is wrapped in a one-entry map under the key message and sent as an
                // event named error.
                Map message = new HashMap<String, String>();
                message.put("message", errorMessage);
                TalkingDataGA.onEvent("error", message);
            }
        });
    }
}
