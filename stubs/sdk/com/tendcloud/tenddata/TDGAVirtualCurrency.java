/*
 * Small working replacement for TalkingData Game Analytics' charges (not served): a request is
 * kept by its order id until onChargeSuccess completes it; both are logged as events.
 */
package com.tendcloud.tenddata;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class TDGAVirtualCurrency {
    private static final Map<String, Object[]> pending = new HashMap<String, Object[]>();

    public static void onChargeRequest(String orderId, String iapId, double currencyAmount, String currencyType,
            double virtualCurrencyAmount, String paymentType) {
        Object[] charge = {"orderId", orderId, "iapId", iapId, "currencyAmount", currencyAmount,
                "currencyType", currencyType, "virtualCurrencyAmount", virtualCurrencyAmount, "paymentType", paymentType};
        pending.put(orderId, charge);
        TalkingDataGA.send("chargeRequest", charge);
    }

    public static void onChargeSuccess(String orderId) {
        Object[] charge = pending.remove(orderId);
        if (charge == null) {
            Log.w(TalkingDataGA.TAG, "onChargeSuccess: no charge request for order " + orderId);
        } else {
            TalkingDataGA.send("chargeSuccess", charge);
        }
    }
}
