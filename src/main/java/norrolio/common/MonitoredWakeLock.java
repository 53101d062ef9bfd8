/*
 * Wraps an Android PowerManager wake lock and serialises its calls on the instance. When
 * enableMonitoring is set, it logs each acquire and adds each hold time to per-name and overall
 * totals in a private SharedPreferences file named by TAG. Without a PowerManager the lock stays
 * null and every method does nothing or reports not held.
 */
package norrolio.common;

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
	 * Static and unsynchronized, so it affects every instance; if it is switched on between
	 * acquire and release, the recorded hold time is still measured from the acquire.
	 */
	public static boolean enableMonitoring = false;

	private PowerManager.WakeLock mWakeLock;
	private String mName;
	/**
	 * Set on every acquire, so after a repeated acquire the next recorded hold is measured from
	 * the latest acquire only.
	 */
	private long mTimeAcquiredMs = 0;
	private Context mContext;

	public MonitoredWakeLock(Context context, String name)
	{
		this(context, name, PowerManager.PARTIAL_WAKE_LOCK);
	}

	public MonitoredWakeLock(Context context, String name, int flags)
	{
		mName = name;
		mContext = context;
		PowerManager powManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (powManager != null)
		{
			mWakeLock = powManager.newWakeLock(flags, mName);
		}
	}

	private void outputAcquireStats()
	{
		mTimeAcquiredMs = System.currentTimeMillis();
		Log.d(TAG, AndroidUtils.usFormat("WakeLock %s acquired", mName));
	}

	/**
	 * A 90,500 ms hold added to a stored 30,000 ms gives 120,500 ms for this name, logged as 90 s
	 * and 120 s through integer division; commit writes synchronously.
	 */
	private void outputReleaseStats()
	{
		SharedPreferences prefs = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		long totalTotalHeldMs = prefs.getLong(mName, 0);
		long allHeldMs = prefs.getLong(PREF_TOTAL_TIME_ALL_HELD, 0);
		SharedPreferences.Editor edit = prefs.edit();

		long timeHeldMs = System.currentTimeMillis() - mTimeAcquiredMs;
		totalTotalHeldMs += timeHeldMs;
		edit.putLong(mName, totalTotalHeldMs);

		synchronized (MonitoredWakeLock.class)
		{
			allHeldMs += timeHeldMs;
			edit.putLong(PREF_TOTAL_TIME_ALL_HELD, allHeldMs);
		}

		Log.d(TAG, AndroidUtils.usFormat("WakeLock %s held for: %d sec (Total time held: %d sec, All time held: %d sec)",
				mName,
				timeHeldMs / 1000,
				totalTotalHeldMs / 1000,
				allHeldMs / 1000));

		edit.commit();
	}

	public void acquire()
	{
		synchronized(this)
		{
			if (mWakeLock != null)
			{
				// A second acquire is logged as an error but still goes through.
				if (mWakeLock.isHeld())
				{
					Log.e(TAG, AndroidUtils.usFormat("WakeLock %s acquired AGAIN", mName));
				}

				mWakeLock.acquire();
				mTimeAcquiredMs = System.currentTimeMillis();
				if (enableMonitoring)
				{
					outputAcquireStats();
				}
			}
		}
	}

	public boolean isHeld()
	{
		synchronized (this)
		{
			if (mWakeLock != null)
			{
				return mWakeLock.isHeld();
			}

			return false;
		}
	}

	public void release()
	{
		synchronized(this)
		{
			// The isHeld check turns releasing an unheld lock into a no-op; stats are recorded
			// before the release.
			if (mWakeLock != null && mWakeLock.isHeld())
			{
				if (enableMonitoring)
				{
					outputReleaseStats();
				}

				mWakeLock.release();
			}
		}
	}

	public void setReferenceCounted(boolean isRefCounted)
	{
		synchronized(this)
		{
			if (mWakeLock != null)
			{
				mWakeLock.setReferenceCounted(isRefCounted);
			}
		}
	}
}
