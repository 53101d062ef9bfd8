/*
 * Lazily builds and caches the WebView user-agent string for the whole process, after setup has
 * stored the Application context. get first tries to build WebSettings through its declared
 * constructor by reflection. If that throws, it creates a real WebView on the main thread, and
 * when called from another thread it blocks on a two-party barrier until the main thread has
 * stored the value. Once a value is cached the context reference is dropped, and later calls
 * return the cached string without needing setup.
 */
package com.dalrodex.utils;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Constructor;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

public class UserAgentStringGetter {
    /**
     * volatile so the unsynchronised null checks in get see a value written by another thread
     * inside the lock.
     */
    private static volatile String  mUserAgentString    = null;
    private static volatile Context mContext            = null;
    private static Object           mSync               = new Object();

    public static String get() {
        // Throws only when neither a cached string nor a context exists, so once a value is
        // cached, setup is no longer required.
        if ((mContext == null) && (mUserAgentString == null)) {
            throw new RuntimeException("Attempted to user UserAgentGetter.get() prior to running UserAgentGetter.setup()");
        }

        if (mUserAgentString == null) {
            synchronized (mSync) {
                // Checked again inside the lock so only the first waiting thread computes the
                // value and the others reuse it.
                if (mUserAgentString == null) {
                    boolean success     = false;
                    try {
                        // Any exception from the lookup or the call, for example when the
                        // constructor is absent, leaves success false and falls through to the
                        // WebView path.
                        final Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
                        constructor.setAccessible(true);

                        try {
                            mUserAgentString = constructor.newInstance(mContext, null).getUserAgentString();
                        } finally {
                            // Restores the accessibility flag even when newInstance throws.
                            constructor.setAccessible(false);
                        }

                        success = true;

                    } catch (Exception e) {
                        // Fall back to creating a WebView below
                    }

                    if (!success) {
                        final Handler                   handler = new Handler(mContext.getMainLooper());
                        // Two parties, the calling thread and the posted runnable, so the caller
                        // resumes only after the main thread has assigned the string; interrupts
                        // and broken barriers are swallowed, and then get may return null.
                        final CyclicBarrier             cyclicBarrier   =   new CyclicBarrier(2);
                        // On the main thread, posting and then waiting would block forever,
                        // because the posted runnable could only run after this thread returns, so
                        // the WebView is created directly.
                        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mUserAgentString = new WebView(mContext).getSettings().getUserAgentString();
                                    try {
                                        cyclicBarrier.await();
                                    } catch (InterruptedException e) {
                                    } catch (BrokenBarrierException e) {
                                    }
                                }
                            });

                            try {
                                cyclicBarrier.await();
                            } catch (InterruptedException e) {
                            } catch (BrokenBarrierException e) {
                            }
                        } else {
                            mUserAgentString = new WebView(mContext).getSettings().getUserAgentString();
                        }
                    }
                }
            }

            // The context is released only after success; if no value was obtained it is kept so a
            // later call can try again.
            if (mUserAgentString != null) {
                mContext   =   null;
            }
        }

        return mUserAgentString;
    }

    public static void setup(Context context) {
        if (mUserAgentString == null) {
            // Requiring an Application ensures the long-lived static reference is the application
            // itself, not an Activity.
            if (!(context instanceof Application)) {
                throw new RuntimeException("Context must be an application context!");
            }

            mContext    =   context;
        }
    }
}
