package com.bytedance.sdk.Utils;

/**
 * The errors AdvertHttps reports, each with the code and message it logs.
 */
public enum MessageInfo {
    DATA_NULL(1001, "empty reply"),
    DATA_CALLBACK_NULL(1002, "no callback"),
    DATA_DECODE_FAIL(1003, "reply could not be decoded"),
    DATA_JSON_FAIL(1004, "reply has no data"),
    NETWORK_RESULT_ERROR(1005, "server returned an error code"),
    DATA_JSON_ERROR(1006, "reply is not valid JSON"),
    NETWORK_FAIL(1007, "network request failed");

    private final int code;
    private final String message;

    MessageInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
