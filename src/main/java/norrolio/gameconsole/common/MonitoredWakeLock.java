/*
 * Wraps a PowerManager wake lock, created on the given level and flags. Every public method
 * synchronizes on the instance and does nothing, or reports not held, if no PowerManager was
 * available. When the static enableMonitoring flag is on, each release adds the time held since
 * the latest acquire to a per-name total and an all-locks total. Both totals live in a
 * SharedPreferences file named after TAG.
 */
package norrolio.gameconsole.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

import com.dalrodex.utils.AndroidUtils;

public class MonitoredWakeLock
{
	private static final String TAG = "MonitoredPartialWakeLock";
    private static final String PREF_TOTAL_TIME_ALL_HELD = "totalTimeAllHeld";
    /**
     * Static, so it switches monitoring for every instance at once and is checked at each acquire
     * and release.
     */
    public static boolean enableMonitoring = false;

	private PowerManager.WakeLock mWakeLock;
	private String mName;
	/**
	 * Set on every acquire, monitoring or not, so a release measures from the latest acquire even
	 * if monitoring was switched on in between.
	 */
	private long mTimeAcquiredMs = 0;
	
	private Context mContext;
	private SharedPreferences mSharedPrefs;
	
	public MonitoredWakeLock(Context context, String name) {
		this(context, name, PowerManager.PARTIAL_WAKE_LOCK);
	}

	public MonitoredWakeLock(Context context, String name, int levelAndFlags)
    {
		mName = name;
		mContext = context;
        // getSystemService can return null; then mWakeLock stays null and every method skips the
        // lock.
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        if (pm != null)
        {
            mWakeLock = pm.newWakeLock(levelAndFlags, mName);
        }
	}
	
	private void outputAcquireStats()
	{
		mTimeAcquiredMs = System.currentTimeMillis();

        Log.d(TAG, AndroidUtils.usFormat("WakeLock %s acquired", mName));
	}
	
	private void outputReleaseStats()
	{
		// The preferences file is opened lazily on the first monitored release and then reused.
		if (null == mSharedPrefs)
		{
			mSharedPrefs = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		}
		
		// Example: a stored 30000 ms, acquire at 1000 and release at 6000 give a delta of 5000 and
		// a new total of 35000, logged as 5 and 35 sec.
		long currentTime = mSharedPrefs.getLong(mName, 0);
        long totalTimeAllHeld = mSharedPrefs.getLong(PREF_TOTAL_TIME_ALL_HELD, 0);

        SharedPreferences.Editor editor = mSharedPrefs.edit();
		long deltaTime = System.currentTimeMillis() - mTimeAcquiredMs;
        long totalTimeHeld = currentTime + deltaTime;

		editor.putLong(mName, totalTimeHeld);

        synchronized (MonitoredWakeLock.class) {
            totalTimeAllHeld += deltaTime;
            editor.putLong(PREF_TOTAL_TIME_ALL_HELD, totalTimeAllHeld);
        }

        Log.d(TAG, AndroidUtils.usFormat("WakeLock %s held for: %d sec (Total time held: %d sec, All time held: %d sec)",
                mName, deltaTime / 1000, totalTimeHeld / 1000, totalTimeAllHeld / 1000));
		editor.commit();
	}
	
	public void acquire() {
        synchronized (this)
        {
            if (mWakeLock != null)
            {
                // A second acquire is logged as an error but still goes ahead, so with reference
                // counting (the Android default) it needs its own release.
                if (mWakeLock.isHeld()) {
                    Log.e(TAG, AndroidUtils.usFormat("WakeLock %s acquired AGAIN", mName));
                }
                mWakeLock.acquire();
                mTimeAcquiredMs = System.currentTimeMillis();
                if (enableMonitoring) outputAcquireStats();
            }
        }
	}

    public boolean isHeld()
    {
        synchronized (this)
        {
            return mWakeLock != null ? mWakeLock.isHeld() : false;
        }
    }

	public void release() {
        synchronized (this)
        {
            // Releasing an unheld lock does nothing; stats are recorded before the lock is let go.
            if (mWakeLock != null && mWakeLock.isHeld())
            {
                if (enableMonitoring) outputReleaseStats();
                mWakeLock.release();
            }
        }
	}
	
	public void setReferenceCounted(boolean value) {
        synchronized (this)
        {
            if (mWakeLock != null)
            {
                mWakeLock.setReferenceCounted(value);
            }
        }
	}
}
