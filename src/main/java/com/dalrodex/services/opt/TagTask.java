/*
 * Sends one tag for one user to the tag API and reports the parsed reply. The Builder gathers
 * name, value and type into a map, and the constructor turns that map into JSON once with Gson.
 * run() sends the JSON with an HTTP PUT on whatever thread runs the task and reads the reply into
 * a TagResponse. It then posts the result to the main looper, where the delegate, held weakly,
 * gets both the task and the response, which is null when the reply is empty or unparsable.
 */
package com.dalrodex.services.opt;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.dalrodex.playscapeapp.DalrodexConfig;
import com.dalrodex.utils.HttpUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class TagTask implements Runnable {

    private final String TAG = TagTask.class.getSimpleName();

    /**
     * toString gives the spelling sent under "type"; for example, BOOL is sent as "bool".
     */
    public enum Type {
        STRING("string"), BOOL("bool"), NUMBER("number");

        private final String mValue;

        Type(String value) {
            mValue = value;
        }

        @Override
        public String toString() {
            return mValue;
        }
    }

    public static final String KEY_NAME = "name";
    public static final String KEY_VALUE = "value";
    public static final String KEY_TYPE = "type";
    public static final String KEY_ID = "id";
    public static final String KEY_USER_ID = "user_id";

    private final int TIME_OUT = 6000;

    // Headers
    public static final String HEADER_API_KEY = "X-API-Key";
    public static final String HEADER_CONTENT_TYPE_KEY = "Content-Type";

    public interface TagTaskDelegate {
        void onSubscritionCompleted(TagTask task, TagResponse response);
    }


    /**
     * Held weakly so a pending task does not keep its delegate alive; if the delegate is collected
     * before the reply arrives, the result is dropped.
     */
    private WeakReference<TagTaskDelegate> mWeakReference;

    /**
     * This is the same map object the Builder filled, so getValue sees later Builder changes while
     * mPostData, fixed at construction, does not.
     */
    private Map<String, Object> mPostMapData;
    private String mPostData;
    private String mUserId;
    private Handler mHandler;


    private TagTask(Builder builder) {
        mPostMapData = builder.mPostData;
        Gson gson = new Gson();
        mPostData = gson.toJson(builder.mPostData);
        this.mUserId = builder.mUserId;
        // Binds to the main looper so the delegate callback always runs on the main thread,
        // whatever thread calls run().
        mHandler = new Handler(builder.mContext.getMainLooper());
        mWeakReference = new WeakReference<TagTaskDelegate>(builder.mDelegate);
    }


    private TagResponse executeRequest() {
        String baseUrl = DalrodexConfig.getInstance().getTagApiUrl();
        // With base B and user id "42" this gives B + "/user/42/tag"; the Builder's default empty
        // id gives B + "/user//tag", and a null id makes concat throw.
        String url = baseUrl.concat("/user/").concat(mUserId).concat("/tag");
        Map<String, String> headers = new HashMap<>();
        headers.put(HEADER_API_KEY, DalrodexConfig.getInstance().getGameApiKey());
        headers.put(HEADER_CONTENT_TYPE_KEY, "application/json");


        HttpUtils.HttpDownloadResult<String> result =
        HttpUtils.downloadDataAsString(url, null, HttpUtils.HttpRequestType.PUT, null, headers, null,
                getPostData(), TIME_OUT);

        // A missing result or empty body becomes a null response for the delegate rather than an
        // error.
        if (result == null || TextUtils.isEmpty(result.getResult())) {
            return null;
        }

        Gson gson = new Gson();
        try {
            // Malformed JSON raises a JsonParseException subtype, so it also ends as a null
            // response.
            return gson.fromJson(result.getResult(), TagResponse.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    private String getPostData() {
        return mPostData;
    }

    /**
     * Lets a delegate read back what was sent, e.g. getValue(KEY_NAME) gives the tag name, or null
     * if none was set.
     */
    public Object getValue(String key) {
        return mPostMapData.get(key);
    }

    @Override
    public void run() {

        // The network call blocks the current thread; only the delegate notification moves to the
        // main thread.
        final TagResponse response = executeRequest();

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mWeakReference != null && mWeakReference.get() != null) {
                    mWeakReference.get().onSubscritionCompleted(TagTask.this, response);
                }
            }
        });

    }

    public static class Builder {

        private Map<String, Object> mPostData;
        private Context mContext;
        private TagTaskDelegate mDelegate;
        private String mUserId;


        public Builder(Context context) {
            mContext = context;
            mUserId = "";
            mPostData = new HashMap<String, Object>();
        }

        public Builder setTaskDelegate(TagTaskDelegate delegate) {
            mDelegate = delegate;
            return this;
        }

        /**
         * A null key or value is skipped silently, so that field is left out of the JSON; setting
         * the same key again overwrites it.
         */
        private Builder setKeyValue(String key, Object value) {
            if (key != null && value != null) {
                mPostData.put(key, value);
            }
            return this;
        }

        public Builder setName(String name) {
            return setKeyValue(KEY_NAME, name);
        }

        public Builder setValue(Object value) {
            return setKeyValue(KEY_VALUE, value);
        }

        /**
         * type must not be null: toString is called before setKeyValue can check for null.
         */
        public Builder setType(Type type) {
            return setKeyValue(KEY_TYPE, type.toString());
        }

        public Builder setUserId(String userId) {
            mUserId = userId;
            return this;
        }

        public TagTask build() {
            return new TagTask(this);
        }

    }
}
