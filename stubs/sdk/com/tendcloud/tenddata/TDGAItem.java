/*
 * Small working replacement for TalkingData Game Analytics' items (not served): logged as events.
 */
package com.tendcloud.tenddata;

public class TDGAItem {
    public static void onPurchase(String item, int itemNumber, double priceInVirtualCurrency) {
        TalkingDataGA.send("purchase", "item", item, "itemNumber", itemNumber, "priceInVirtualCurrency", priceInVirtualCurrency);
    }

    public static void onUse(String item, int itemNumber) {
        TalkingDataGA.send("use", "item", item, "itemNumber", itemNumber);
    }
}
