/*
 * Download side of user-data sync as a thin subclass: the constructor passes every dependency to
 * UserDataSyncAdapterBase and then sets the adapter type, and getAdapterName returns
 * "userDataDown". MissionsSyncAdapter gets it from the injector to read, check and clear its set
 * of unlocked missions that did not yet exist locally.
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

public class UserDataDownSyncAdapter extends UserDataSyncAdapterBase {

	/********** Methods **********/

	@Inject
	public UserDataDownSyncAdapter(Context context, IConnectivityMonitor connMon, IAwardsManager awardsManager,
                                   IMissionRepository missionsR, IHttpClientFactory httpFactory,
                                   IAppManager mAppManager, TutorialStateRepo stateRepo,
                                   BootstrapService service) {
		
		super(context, connMon, awardsManager, missionsR, httpFactory, mAppManager, stateRepo, service);
        
		if (Ln.isVerboseEnabled()){
			Ln.v("UserDataDownSyncAdapter created");
		}
		
        // Assigned after the base constructor has run, so this value replaces any type the base
        // set during construction.
        mAdapterType = SyncAdapterType.ReadWrite;
	}
	
	@Override
	public String getAdapterName() {
		// The name this adapter reports through SyncAdapter.
		return "userDataDown";
	}

}
