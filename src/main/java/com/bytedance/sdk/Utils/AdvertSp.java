package com.bytedance.sdk.Utils;

/**
 * The ad server addresses. They are settings (system properties "advert.url" and "advert.sw.url"),
 * so a run or a test points them at its own server.
 */
public class AdvertSp {

    public static String getSpUrl() {
        return System.getProperty("advert.url");
    }

    public static String getSpSwUrl() {
        return System.getProperty("advert.sw.url");
    }
}
