/*
 * Runs the base sync in ReadOnly mode: it posts local coin and XP deltas and completed missions,
 * keeps its own sent values as the baseline, and never applies the server's totals or unlocks.
 */
package norrolio.gameconsole.sync;

import android.content.Context;

import com.dalrodex.utils.IHttpClientFactory;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.core.repositories.TutorialStateRepo;
import norrolio.gameconsole.services.BootstrapService;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.IConnectivityMonitor;

public class UserDataUpSyncAdapter extends UserDataSyncAdapterBase {
	
	@Inject
	public UserDataUpSyncAdapter(
			Context context,
			IConnectivityMonitor connMon,
			IAwardsManager awardsManager,
			IMissionRepository missionRepository,
			IHttpClientFactory httpFactory,
			IAppManager appManager,
			TutorialStateRepo gtStateRepo,
			BootstrapService bootstrapService) {
		super(context, connMon, awardsManager, missionRepository, httpFactory,
				appManager, gtStateRepo, bootstrapService);
		
		if (Ln.isVerboseEnabled())
			Ln.v("UserDataUpSyncAdapter created");
		
		// Set after the base constructor has already registered its repository observer, so this
		// adapter also queues completed missions into the shared preference set.
		mAdapterType = SyncAdapterType.ReadOnly;
	}
	
	@Override
	public String getAdapterName() {
		return "userDataUp";
	}
}
