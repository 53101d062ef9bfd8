/*
 * Holds one pending retry: an error code, its string payload, how many retries have been made and
 * the current wait interval. It converts to and from a compact JSON object with keys "t", "d", "r"
 * and "i", so that the string from toString can be read back by the String constructor. backoff
 * advances the count and grows the interval, and resolveHandler looks up the Dispatcher registered
 * for the error code.
 */
package com.dalrito.sdk.events;

import com.dalrito.sdk.ErrorCode;
import com.dalrito.sdk.SdkApi;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class RetryEvent
{
    final ErrorCode type;
    final String data;
    int retries;
    int interval;
    
    /**
     * A new event always starts with zero retries.
     */
    RetryEvent(ErrorCode type, String data, int interval)
    {
        this.type = type;
        this.data = data;
        this.retries = 0;
        this.interval = interval;
    }
    
    /**
     * Rebuilds an event from the JSON that toString writes; every key must be present.
     */
    public RetryEvent(String source)
    {
        try
        {
            JSONObject tmp = new JSONObject(source);
            type = ErrorCode.fromCode(tmp.getInt("t"));
            data = tmp.getString("d");
            retries = tmp.getInt("r");
            interval = tmp.getInt("i");
        }
        catch(Throwable e)
        {
            // Parse errors or missing keys come out as the original exception, not a wrapped one.
            throw sneakyThrow(e);
        }
    }
    
    Dispatcher resolveHandler(SdkApi api)
    {
        return (Dispatcher)api.resolve(type);
    }
    
    void backoff()
    {
        ++retries;
        // The interval doubles and gains random jitter below the old interval, so 1000 becomes
        // 2000 to 2999. nextInt rejects an interval that is not positive.
        interval = interval * 2 + new Random().nextInt(interval);
    }
    
    @Override
    public String toString()
    {
        JSONObject tmp = new JSONObject();
        try
        {
            tmp.put("t", type.getCode());
            tmp.put("d", data);
            tmp.put("r", retries);
            tmp.put("i", interval);
        }
        catch(JSONException e)
        {
            throw new IllegalArgumentException(e);
        }
        return tmp.toString();
    }
    
    // Rethrows the given throwable unchanged, even if it is a checked exception
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }
}
