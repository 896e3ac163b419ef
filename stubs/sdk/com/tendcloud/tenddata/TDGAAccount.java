/*
 * Small working replacement for TalkingData Game Analytics' account (not served): the current
 * account, its type, level and game server go on every event that TalkingDataGA logs.
 */
package com.tendcloud.tenddata;

public class TDGAAccount {
    public enum AccountType {
        ANONYMOUS, REGISTERED, SINA_WEIBO, QQ, QQ_WEIBO, ND91,
        TYPE1, TYPE2, TYPE3, TYPE4, TYPE5, TYPE6, TYPE7, TYPE8, TYPE9, TYPE10
    }

    static TDGAAccount current;
    final String accountId;
    AccountType accountType;
    int level;
    String gameServer;

    private TDGAAccount(String accountId) {
        this.accountId = accountId;
    }

    public static TDGAAccount setAccount(String accountId) {
        current = new TDGAAccount(accountId);
        TalkingDataGA.send("account");
        return current;
    }

    public void setAccountType(AccountType accountType) {
        this.accountType = accountType;
        TalkingDataGA.send("accountType");
    }

    public void setLevel(int level) {
        this.level = level;
        TalkingDataGA.send("level");
    }

    public void setGameServer(String gameServer) {
        this.gameServer = gameServer;
        TalkingDataGA.send("gameServer");
    }
}
