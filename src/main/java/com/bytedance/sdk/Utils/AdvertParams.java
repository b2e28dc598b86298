package com.bytedance.sdk.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the form-encoded parameter strings AdvertHttps posts, and holds the reply keys.
 * Each string names its request in "type".
 */
public class AdvertParams {

    private static final String KEY = "advert";
    private static final String SW_KEY = "advert_sw";
    private static final String SDK_VERSION = "1";

    public static String getKey() {
        return KEY;
    }

    public static String getSwKey() {
        return SW_KEY;
    }

    public static String requestParamsForResource(String imei) {
        return params("type", "resource", "imei", imei);
    }

    public static String requestStartForResource(String imei) {
        return params("type", "start", "imei", imei);
    }

    public static String requestParamsForSw(String imei) {
        return params("type", "sw", "imei", imei);
    }

    public static String requestParamsForAppInstallReport(String imei, String tag) {
        return params("type", "install", "imei", imei, "tag", tag);
    }

    public static String requestParamsForAppOpenReport(String imei, String packageName) {
        return params("type", "open", "imei", imei, "packageName", packageName);
    }

    public static String requestParamsForExposureReport(String imei, String appName) {
        return params("type", "exposure", "imei", imei, "appName", appName);
    }

    public static String requestParamsForAdvertShowReport(String imei, String packageName, String appName) {
        return params("type", "show", "imei", imei, "packageName", packageName, "appName", appName);
    }

    public static String requestParamsForAdvertClickReport(String imei, String packageName, String appName) {
        return params("type", "click", "imei", imei, "packageName", packageName, "appName", appName);
    }

    public static String requestParamsForAdvertSuccess(String imei, String packageName, String appName, int paType) {
        return params("type", "success", "imei", imei, "packageName", packageName, "appName", appName,
                "paType", String.valueOf(paType));
    }

    public static String requestParamsForSDKVersionReport() {
        return params("type", "version", "version", SDK_VERSION);
    }

    /** Joins name/value pairs as name=value&amp;..., URL-encoding each value. */
    private static String params(String... pairs) {
        StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(pairs[i]).append('=').append(URLEncoder.encode(String.valueOf(pairs[i + 1]), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }
}
