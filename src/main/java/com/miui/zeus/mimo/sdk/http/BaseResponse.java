/*
 * Parses the common envelope of a JSON response (status, message and code), then hands the same
 * root object to the subclass for its own fields.
 */
package com.miui.zeus.mimo.sdk.http;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseResponse {
    /**
     * Defaults to -1, so a body lacking "status" is never treated as OK; only an explicit 0 passes
     * isOk.
     */
    private int status = -1;
    private int code = 0;
    private String message;

    protected BaseResponse(String jsonString) throws JSONException {
        // Text that is not a JSON object makes this throw JSONException out of the constructor.
        JSONObject root = new JSONObject(jsonString);
        this.status = root.optInt("status", -1);
        this.message = root.optString("message", "");
        this.code = root.optInt("code", 0);
        // This runs inside the base constructor, before the subclass's own field initializers, so
        // a value parseExtra stores can be overwritten by such an initializer.
        this.parseExtra(root);
    }


    protected abstract void parseExtra(JSONObject jsonObject);

    public abstract boolean hasContent();

    public final boolean isOk() {
        return this.status == 0;
    }

    public final String getMessage() {
        return this.message;
    }

    public final int getCode() {
        return this.code;
    }
}
