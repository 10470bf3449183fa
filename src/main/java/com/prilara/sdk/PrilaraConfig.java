/*
 * Public fields with no checks of their own; ChecksTest expects empty IDs to be logged, not
 * rejected here.
 */
package com.prilara.sdk;

/**
 * Settings that a game hands to PrilaraManager.init.
 */
public class PrilaraConfig {
    public boolean useLogger = false;//打印日志
    public boolean useOpen = false;//用 setOpenId 的 ID 作为用户ID
    public String baseUrl;
    public String gameId;
    public String channelId;
}
