/*
 * Reports periodically that the app is alive. Each handled intent either runs a report or is
 * skipped, based on a last-trigger time kept in private SharedPreferences and a delay taken from
 * DalrodexConfig. A report re-arms a one-shot RTC alarm that restarts this service with
 * ACTION_SYNC. It then logs an analytics line with the connection type and a running count, forces
 * a remote-log dump, and stores the trigger time.
 */
package com.norrolio.logger;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.dalrodex.playscapeapp.DalrodexConfig;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.L;

import java.util.Date;

public class IsAliveService extends IntentService
{

    private static final String PREF_COUNT = "count";
    private static final String PREF_LAST_TRIGGERED = "lastTimeTriggered";
    private static final String NAME = "IsAliveService";

    public IsAliveService()
    {
        super(NAME);
    }

    private PendingIntent createPendingIntentForAlarm()
    {
        Intent intent = new Intent();
        intent.setClass(this, this.getClass());
        intent.setAction(Intent.ACTION_SYNC);

        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on each call, so
        // setting the alarm again replaces the earlier alarm instead of adding a second one.
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void reportAlive(SharedPreferences settings)
    {
        // A missing count starts at 1, so the first report sends count=1 and stores 2.
        int count = settings.getInt(PREF_COUNT, 1);
        AndroidUtils.CONNECTION_TYPE type = AndroidUtils.getConnectionType(this);
        Log.d(NAME, "IsAliveServicereport alive");
        RemoteLogger.getFactory().getRemoteLogger().logAnalytics(
                "PS2/Sync/Timely/userDataUp=Blocked/" + "userDataDown=Blocked/catalog=Blocked/missions=Blocked/" +
                        "remote-vars=Blocked/cross-promotions=Blocked/notifications=Blocked/conn=%s/count=%d", type, count);

        RemoteLogger.getFactory().getRemoteLogger().dumpNow();

        settings.edit().putInt(PREF_COUNT, count + 1).commit();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            if (L.isEnabled()) 
            {
                L.d("%s service is awake!", NAME);
            }

            SharedPreferences settings = getSharedPreferences(NAME, Context.MODE_PRIVATE);

            long timeTriggered = settings.getLong(PREF_LAST_TRIGGERED, 0);
            DalrodexConfig config = DalrodexConfig.getInstance();
            long serviceRescheduleDelaySeconds = config.getIsAliveServiceRescheduleDelaySeconds();
            // Example: with a delay of 3600 s and the last trigger at T, a call at T+1800 s gives
            // timeFrame = T-1800 s, which is below T, so it is not time yet. With nothing stored,
            // timeTriggered is 0 and the first call triggers.
            long timeFrame = System.currentTimeMillis() - serviceRescheduleDelaySeconds * 1000;
            boolean timeToTrigger = timeFrame >= timeTriggered;
            // Intents fired by the alarm carry ACTION_SYNC and always report, even if the delay
            // has not fully passed.
            boolean fromSystem = Intent.ACTION_SYNC.equals(intent.getAction());

            if (timeToTrigger || fromSystem)
            {
                AlarmManager alarm;
                long triggerAtTime = System.currentTimeMillis();
                triggerAtTime += serviceRescheduleDelaySeconds * 1000;


                if (L.isEnabled()) 
                {
                    L.d("%s rescheduling to %s", NAME, new Date(triggerAtTime));
                }

                alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                alarm.set(AlarmManager.RTC, triggerAtTime, createPendingIntentForAlarm());

                reportAlive(settings);
                // Stored after the report, so the next intent without an action is measured from
                // this run.
                settings.edit().putLong(PREF_LAST_TRIGGERED, System.currentTimeMillis()).commit();
            }

        }
    }
}
