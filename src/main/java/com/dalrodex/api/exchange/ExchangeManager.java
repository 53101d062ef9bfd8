/*
 * Keeps one process-wide instance that starts SDK initialization as a Future and, when the catalog
 * is requested, waits for that Future on the supplied executor before showing the catalog on the
 * main thread. Call init before showCatalog, because showCatalog uses mExecutor and mInitTask,
 * which only init sets. mIsInit and mResult are shared between the caller's thread and the
 * executor thread. Once mIsInit is true, later calls skip the wait and show the catalog directly.
 */
package com.dalrodex.api.exchange;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.TimeFormatException;

import com.dalrodex.playscapeapp.DalrodexConfig;
import com.dalrodex.utils.L;
import com.dalrodex.utils.Ln;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import norrolio.common.DalrodexSdk;
import norrolio.common.DalrodexSdk.DalrodexInitResult;
import norrolio.common.services.sync.SyncAdapterProvider.SyncAdapterCategory;

public class ExchangeManager {
    private static ExchangeManager sExchangeManager = null;
    private static Object sLockObject = new Object();

    private Context mContext;
    private ExecutorService mExecutor;

    Future<DalrodexInitResult> mInitTask = null;
    boolean mIsInit = false;
    DalrodexInitResult mResult;

    private ExchangeManager() {};

    /**
     * Creates the singleton lazily. The second null check inside the lock stops two threads that
     * both saw null from each building an instance.
     */
    public static ExchangeManager getInstance() {
        if (sExchangeManager == null) {
            synchronized (sLockObject) {
                if (sExchangeManager == null) {
                    sExchangeManager = new ExchangeManager();
                }
            }
        }
        return sExchangeManager;
    }

    public void init(Application app, Context context, ExecutorService executor) {
        mContext = context;
        mExecutor = executor;

        // Every SyncAdapterCategory value is handed to the SDK.
        List<SyncAdapterCategory> syncCategories = Arrays.asList(SyncAdapterCategory.values());

        try { DalrodexConfig.getInstance().getCPInitTimeout(); }
        catch (Exception e) { L.e(e, "could not read dalrodex init timeout from conifugration"); }

        // The returned Future is kept so showCatalog can block on it later; init itself never
        // waits for initialization to finish.
        mInitTask = DalrodexSdk.init(app, 1000, syncCategories);
    }

    public void showCatalog() {
        if (mIsInit) {
            showCatalog_internal();
        } else {
            // Waiting on the Future blocks, so the wait runs on the executor and not on the
            // caller's thread.
            mExecutor.execute(new Runnable(){
				@Override
                public void run() {
                    try {
                        // Checked again because an earlier queued task may already have finished
                        // the wait while this one sat in the executor queue.
                        if (!mIsInit) {
	                        mResult = mInitTask.get();
	                        mIsInit = true;
                        }
                    }
                    catch (TimeFormatException e) {
                        // Each failure path still sets mIsInit with a non-success result. The
                        // catalog is then shown anyway, and later calls no longer wait.
                        mResult = DalrodexInitResult.TIMEOUT;
                        mIsInit = true;
                        Ln.w("Cross promotion sdk has timed out");
                    } catch (InterruptedException e) {
                        // We actually got the task and started listening to it via get, therefore it is done
                        // and we are okay talking to mResult directly
                        mResult = DalrodexInitResult.INTERRUPTED;
                        mIsInit = true;
                        Ln.w( e, "get() interrupted but task was done!");
                    } catch (ExecutionException e) {
                        mResult = DalrodexInitResult.FAILURE;
                        mIsInit = true;
                        Ln.e(e, "SDK initialization failed");
                    }
                    // The flag is true here after the successful get or any of the three caught
                    // exceptions.
                    if (mIsInit) {
	                    showCatalog_internal();
                    }
                }
            });
        }
    }

    private void showCatalog_internal() {
        // If this is already the main thread, the catalog is shown at once; otherwise the same
        // call is posted to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            DalrodexSdk.showCatalog(mContext, null, Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    DalrodexSdk.showCatalog(mContext, null, Intent.FLAG_ACTIVITY_NEW_TASK);
                }
            });
        }
    }
}
