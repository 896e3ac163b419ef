/*
 * Reads SIM details through the platform TelephonyManager and exposes them as two script commands
 * that return strings. onCreate must run first, since both readers use the manager it stores.
 */
package com.teltavel.extend;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

public class SIMCard {

    private static TelephonyManager telephonyManager;

    public static void onCreate(Activity activity) {
        telephonyManager = (TelephonyManager) activity
                .getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getNativePhoneNumber() {
        return telephonyManager.getLine1Number();
    }

    public static String getProvidersName() {
        // Classifies the SIM by IMSI prefix. A null IMSI or any unmatched prefix falls back to
        // CMCC, so the result is never null. For example, an IMSI starting with 46001 yields CUCC.
        String ProvidersName = "CMCC";
        String IMSI = telephonyManager.getSubscriberId();
        if (IMSI == null) {
            ProvidersName = "CMCC";
        } else if (IMSI.startsWith("46000") || IMSI.startsWith("46002")
                || IMSI.startsWith("46007")) {
            ProvidersName = "CMCC";
        } else if (IMSI.startsWith("46001")) {
            ProvidersName = "CUCC";
        } else if (IMSI.startsWith("46003")) {
            ProvidersName = "CTCC";
        }

        return ProvidersName;
    }

    public static void onRegisterScript() {
        ScriptEngine.register("SIMCard.getNativePhoneNumber", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                // A null number is pushed as nil by pushString.
                engine.pushString(getNativePhoneNumber());
            }
        });

        ScriptEngine.register("SIMCard.getProvidersName", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                engine.pushString(getProvidersName());
            }
        });
    }
}
