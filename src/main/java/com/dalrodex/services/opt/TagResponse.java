/*
 * Holds the tag API reply as Gson fills it from JSON: the success flag comes from "success" and
 * the error text from "message".
 */
package com.dalrodex.services.opt;

import com.google.gson.annotations.SerializedName;

public class TagResponse {

    public static final String KEY_SUCCESS = "success";
    public static final String KEY_ERROR = "message";

    @SerializedName(KEY_SUCCESS)
    private boolean mSuccess;

    @SerializedName(KEY_ERROR)
    private String mError = "";


    public String getErrorMessage () {
        return mError;
    }

    public boolean getStatus() {
        return mSuccess;
    }

    @Override
    public String toString() {
        return "TagResponse{" +
                "success=" + mSuccess +
                ", error='" + mError + '\'' +
                 '}';
    }
}
