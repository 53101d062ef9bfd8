/*
 * Keeps sync adapters grouped by category, with one list per category created up front in the
 * constructor so lookups never hit a missing key. Registering, removing, clearing and looking up
 * all lock on the instance, so the lists are only read or changed under that one monitor. A lookup
 * merges the requested categories into one list without duplicates. It returns a read-only view of
 * that fresh copy, so callers can iterate it while others register or unregister.
 */
package norrolio.common.services.sync.impl;

import com.dalrodex.utils.Inject;
import com.dalrodex.utils.L;
import com.dalrodex.utils.Ln;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import norrolio.common.services.sync.SyncAdapter;
import norrolio.common.services.sync.SyncAdapterProvider;
import norrolio.gameconsole.common.StringUtils;

public class SyncAdapterProviderImpl implements SyncAdapterProvider {

    @Inject
    public SyncAdapterProviderImpl() {
        for (SyncAdapterCategory category : SyncAdapterCategory.values()) {
            mAdaptersByCategory.put(category, new ArrayList<SyncAdapter>());
        }
    }


    /**
     * Field initializers run before the constructor body, so this map already exists when the
     * constructor fills it, even though it is declared later.
     */
    private Map<SyncAdapterCategory, List<SyncAdapter>> mAdaptersByCategory = new HashMap<SyncAdapterCategory, List<SyncAdapter>>();

    @Override
    public void registerSyncAdapter(SyncAdapter adapter,
                                    SyncAdapterCategory... categories) {
    	
    	if (Ln.isDebugEnabled())
  		L.d("SyncAdapterProviderImpl: Attempting to register sync adapter: %s to categories: %s",
  				adapter == null ? null : adapter.getClass().getName(),
  				StringUtils.join(Arrays.asList(categories), ", ")
  		); 
    	
        // A null adapter is still logged above, but it is then ignored without touching any
        // category.
        if (adapter != null) {
            synchronized (this) {
                for (SyncAdapterCategory category : categories) {
                    List<SyncAdapter> adaptersInCategory = mAdaptersByCategory.get(category);
                    // Registering the same adapter twice in one category is ignored, so each list
                    // holds an adapter at most once, compared with equals.
                    if (!adaptersInCategory.contains(adapter)) {
                        adaptersInCategory.add(adapter);
                    }
                }
            }
        }
    }

    @Override
    public void unregisterSyncAdpater(SyncAdapter adapter,
                                      SyncAdapterCategory... categories) {
        synchronized (this) {
            for (SyncAdapterCategory category : categories) {
                List<SyncAdapter> adaptersInCategory = mAdaptersByCategory.get(category);
                boolean success = adaptersInCategory.remove(adapter);
                if (L.isEnabled()) {
                    L.d("SyncAdapterProviderImpl:  Unreigstering adapter: %s from category: %s success=%b", adapter, category, success);
                }
            }
        }
    }

    @Override
    public void clearAllSyncAdapters() {
        synchronized (this) {
            for (List<SyncAdapter> adapters : mAdaptersByCategory.values()) {
                adapters.clear();
            }
        }
    }

    @Override
    public Collection<SyncAdapter> getAdapters(
            SyncAdapterCategory... categories) {
        synchronized (this) {
            List<SyncAdapter> result = new ArrayList<SyncAdapter>();

            for (SyncAdapterCategory category : categories) {
                for (SyncAdapter adapter : mAdaptersByCategory.get(category)) {
                    // An adapter listed under two requested categories appears once, at the
                    // position where the first of those categories yields it.
                    if (!result.contains(adapter)) {
                        result.add(adapter);
                    }
                }
            }
            return Collections.unmodifiableList(result);
        }
    }
}
