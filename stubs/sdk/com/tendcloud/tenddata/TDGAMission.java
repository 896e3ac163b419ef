/*
 * Small working replacement for TalkingData Game Analytics' missions (not served): logged as events.
 */
package com.tendcloud.tenddata;

public class TDGAMission {
    public static void onBegin(String missionId) {
        TalkingDataGA.send("mission", "missionId", missionId, "status", "begin");
    }

    public static void onCompleted(String missionId) {
        TalkingDataGA.send("mission", "missionId", missionId, "status", "completed");
    }

    public static void onFailed(String missionId, String cause) {
        TalkingDataGA.send("mission", "missionId", missionId, "status", "failed", "cause", cause);
    }
}
