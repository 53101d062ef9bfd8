/*
 * Reacts to each broadcast it receives by rescheduling periodic sync. In debug SDK builds, a
 * FORCE_SYNC broadcast with an "adapters" extra also forces an immediate sync of the named adapter
 * categories. It snapshots the blocked categories, unblocks the named ones and starts a sync under
 * a random id. A listener then waits for that id's success, failure or timeout, restores the
 * earlier block list and unregisters itself.
 */
package norrolio.gameconsole.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrodex.utils.CollectionUtils;
import com.dalrodex.utils.Ln;
import com.dalrodex.utils.MoDi;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.sync.SyncAdapterProvider.SyncAdapterCategory;
import norrolio.common.services.sync.SyncListener;
import norrolio.common.services.sync.SyncService;

public class ConnectivityChangedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent intent) {
        // Runs before any action check, so every broadcast reschedules periodic sync, not only
        // forced ones.
        DalrodexSdk.schedulePeriodicSync(context);
		if (Ln.isDebugEnabled())
		{
			Ln.d("Dalrodex wake up!");
		}

        if (DalrodexSdk.isDebug() && "FORCE_SYNC".equals(intent.getAction()))
        {
            String adapters = intent.getStringExtra("adapters");
            if (adapters != null)
            {
                // Names must match enum constants exactly: "A,B" gives "A" and "B", but "A, B"
                // gives " B", which valueOf rejects.
                String adaptersArr[] = adapters.split(",");
                final List<SyncAdapterCategory> categoriesToAllow = new ArrayList<SyncAdapterCategory>();
                for (String item : adaptersArr) {
                    try {
                        categoriesToAllow.add(SyncAdapterCategory.valueOf(item));
                    }
                    catch (Throwable ignore) {
                        Ln.w("The adapter category: %s is invalid", item);
                    }
                }

                final SyncService syncService = MoDi.getInjector(context).getInstance(SyncService.class);

                // Sized to the valid count so toArray fills this same array, whose length later
                // decides whether a sync runs.
                SyncAdapterCategory allowArray[] = new SyncAdapterCategory[categoriesToAllow.size()];
                // Snapshot taken before unblocking; this is the list restored once the forced sync
                // ends.
                final List<SyncAdapterCategory> blockedCategories = syncService.getBlockedCategories();
                syncService.allowSyncOf(categoriesToAllow.toArray(allowArray));
                // Snapshot taken after unblocking, used as the expected state when restoring.
                final List<SyncAdapterCategory> blockedForSync = syncService.getBlockedCategories();

                // With no valid names nothing is synced and no listener is added, even though
                // allowSyncOf was called with an empty array.
                if (allowArray.length > 0) {
                    // The random id lets the listener ignore events from any other sync running at
                    // the same time.
                    final int mySyncId = new Random().nextInt();
                    syncService.addListener(new SyncListener() {
                        private void restorePrevCategories() {
                            // Restores the old block list only if the blocked set is still the one
                            // allowSyncOf left, so changes made meanwhile by others are kept.
                            if (CollectionUtils.collectionsEqual(blockedForSync, syncService.getBlockedCategories())) {
                                SyncAdapterCategory blockArray[] = new SyncAdapterCategory[blockedCategories.size()];
                                syncService.disallowSyncOf(blockedCategories.toArray(blockArray));
                            }
                        }

                        @Override
                        public void onAdapterFailure(int syncId, Class<?> adapterClass) {
                        }

                        @Override
                        public void onAdapterStart(int syncId, Class<?> adapterClass) {
                        }

                        @Override
                        public void onAdapterSuccess(int syncId, Class<?> adapterClass) {
                        }

                        @Override
                        public void onSyncFailure(int syncId) {
                            // Each terminal event for this id restores the old blocks and removes
                            // the listener, so it acts only once.
                            if (syncId == mySyncId) {
                                restorePrevCategories();
                                syncService.removeListener(this);
                            }
                        }

                        @Override
                        public void onSyncStarted(int syncId) {
                        }

                        @Override
                        public void onSyncSuccess(int syncId) {
                            if (syncId == mySyncId) {
                                restorePrevCategories();
                                syncService.removeListener(this);
                            }
                        }

                        @Override
                        public void onSyncTimeout(int syncId) {
                            if (syncId == mySyncId) {
                                restorePrevCategories();
                                syncService.removeListener(this);
                            }
                        }
                    });
                    // The listener is registered before syncNow so a fast finish cannot be missed.
                    syncService.syncNow(mySyncId, true, Integer.MAX_VALUE);
                }
            }
        }
	}
}
