// Stand-in for the ad SDK's reply decoder (the SDK is not available). The stand-in ad server
// (stubs/adserver.py) sends its replies as plain JSON, so decrypt hands the text back unchanged.
package com.bytedance.sdk.openadsdk.component.splash;

public class u {

    public static String decrypt(String data, String key) {
        return data;
    }
}
