package com.bytedance.sdk.Utils;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.bytedance.sdk.Utils.networknew.MyHttpTool;
import com.bytedance.sdk.Utils.networknew.bean.Callback;
import com.bytedance.sdk.openadsdk.component.splash.u;
import com.belvotor.gamekeyboard2.Launcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that post requests and send every failure to the launcher screen. No method here
 * returns a result to its caller.
 */
public class AdvertHttps {

    public AdvertHttps() {
    }

    /**
     * Starts Launcher and finishes the current activity, so after any error the user lands there
     * and cannot go back.
     */
    public static void jumpToMainActivity(Activity activity) {
        Intent intent = new Intent(activity, Launcher.class);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void deilError(Activity activity, MessageInfo messageInfo) {
        deilError(activity, messageInfo.getCode(), messageInfo.getMessage());

    }

    /**
     * Every error path ends the same way: the code and message are logged, then the activity is
     * finished.
     */
    public static void deilError(Activity activity, int code, String msg) {
        MyLog.e(code + " ", msg);
        jumpToMainActivity(activity);


    }


    /**
     * Checks run in order: empty body, null callback, decoding, then JSON. The first failure
     * finishes the activity, and the callback is never called.
     */
    private static void deilResult(Activity activity, String result, boolean isSw, AdvertNetworkResultCallBack callBack) {
        if (TextUtils.isEmpty(result)) {
            deilError(activity, MessageInfo.DATA_NULL);
            return;
        }

        if (callBack == null) {
            deilError(activity, MessageInfo.DATA_CALLBACK_NULL);
            return;
        }
        // isSw selects the key: loadAdvertForSw's replies take the sw key.
        String key = isSw ? AdvertParams.getSwKey() : AdvertParams.getKey();

        // An empty result from u.decrypt counts as a decode failure.
        String decrypt = u.decrypt(result, key);
        if (TextUtils.isEmpty(decrypt)) {
            deilError(activity, MessageInfo.DATA_DECODE_FAIL);
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(decrypt);
            // getInt and getString throw JSONException when the field is missing, so that case
            // ends up in the catch below.
            int code = jsonObject.getInt("code");
            String msg = jsonObject.getString("msg");
            // Only code 200 reaches the callback. Any other code is logged with the server message
            // and handled as a result error.
            if (code == 200) {
                // The callback receives the data object as JSON text, not as a parsed object.
                // getJSONObject throws when data is absent or not an object.
                String data = jsonObject.getJSONObject("data").toString();
                if (TextUtils.isEmpty(data)) {
                    deilError(activity, MessageInfo.DATA_JSON_FAIL);
                    return;
                }
                callBack.success(data);

            } else {
                MyLog.e("平台接口返回错误" + code, msg);
                deilError(activity, MessageInfo.NETWORK_RESULT_ERROR);

            }

        } catch (JSONException e) {
            MyLog.e("JSONException", e.getMessage());
            deilError(activity, MessageInfo.DATA_JSON_ERROR);
        }


    }


    /**
     * The request runs asynchronously. The activity passed in is finished from the callback on any
     * failure.
     */
    public static void loadAdvertForSw(Activity activity, String imei, AdvertNetworkResultCallBack callBack) {
        String spUrl = AdvertSp.getSpSwUrl();
        MyHttpTool.build()
                .url(spUrl)
                .post()
                .addParamStr(AdvertParams.requestParamsForSw(imei))
                .enqueue(new Callback<String>() {
                    @Override
                    public void onSucceed(String result) {
                        deilResult(activity, result, true, callBack);
                    }

                    @Override
                    public void onFailed(Throwable t) {
                        MyLog.e("Throwable", t.getMessage());
                        deilError(activity, MessageInfo.NETWORK_FAIL);
                    }
                });

    }

    public static void loadSplashAdvert(Activity activity, String imei, AdvertNetworkResultCallBack callBack) {
        String spUrl = AdvertSp.getSpUrl();
        MyHttpTool.build()
                .url(spUrl)
                .post()
                .addParamStr(AdvertParams.requestStartForResource(imei))
                .enqueue(new Callback<String>() {
                    @Override
                    public void onSucceed(String result) {
                        deilResult(activity, result, false, callBack);
                    }

                    @Override
                    public void onFailed(Throwable t) {
                        MyLog.e("Throwable", t.getMessage());
                        deilError(activity, MessageInfo.NETWORK_FAIL);
                    }
                });
    }

    public static void loadAdvert(Activity activity, String imei, AdvertNetworkResultCallBack callBack) {
        String spUrl = AdvertSp.getSpUrl();

        MyHttpTool.build()
                .url(spUrl)
                .post()
                .addParamStr(AdvertParams.requestParamsForResource(imei))
                .enqueue(new Callback<String>() {
                    @Override
                    public void onSucceed(String result) {
                        deilResult(activity, result, false, callBack);
                    }

                    @Override
                    public void onFailed(Throwable t) {
                        MyLog.e("Throwable", t.getMessage());
                        deilError(activity, MessageInfo.NETWORK_FAIL);
                    }
                });


    }

    /**
     * Reports are fire-and-forget: they have no callback, and their results and failures are
     * ignored.
     */
    public static void reportInstall(String imei, String tag) {
        httpEnqueue(AdvertParams.requestParamsForAppInstallReport(imei, tag));
    }

    public static void reportOpen(String imei, String packageName) {
        httpEnqueue(AdvertParams.requestParamsForAppOpenReport(imei, packageName));
    }


    public static void reportExposure(String imei, String appName) {
        httpEnqueue(AdvertParams.requestParamsForExposureReport(imei, appName));

    }

    public static void reportShow(String imei, String packageName, String appName) {
        httpEnqueue(AdvertParams.requestParamsForAdvertShowReport(imei, packageName, appName));
    }

    public static void reportClick(String imei, String packageName, String appName) {

        httpEnqueue(AdvertParams.requestParamsForAdvertClickReport(imei, packageName, appName));
    }

    public static void reportSuccess(String imei, String packageName, String appName, int paType) {
        httpEnqueue(AdvertParams.requestParamsForAdvertSuccess(imei, packageName, appName, paType));
    }

    public static void reportVersion() {
        httpEnqueue(AdvertParams.requestParamsForSDKVersionReport());
    }

    /**
     * Every report posts to the getSpUrl address.
     */
    private static void httpEnqueue(String params) {
        MyHttpTool.build()
                .url(AdvertSp.getSpUrl())
                .post()
                .addParamStr(params)
                .enqueue();
    }

    public interface AdvertNetworkResultCallBack {
        void success(String data);
    }


}
