// Stand-in for Umeng share (com.umeng.socialize.PlatformConfig): accepts the platform keys; no
// share SDK here uses them.
package com.umeng.socialize;

public class PlatformConfig {
    public static void setWeixin(String appId, String appSecret) {
    }

    public static void setQQZone(String appId, String appKey) {
    }
}
