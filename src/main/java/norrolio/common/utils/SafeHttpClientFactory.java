/*
 * Produces SafeHttpClient instances that share the injected connectivity monitor and user agent
 * provider, each with its own timeout.
 */
package norrolio.common.utils;

import com.dalrodex.utils.IHttpClient;
import com.dalrodex.utils.IHttpClientFactory;
import com.dalrodex.utils.Inject;

import norrolio.gameconsole.services.IConnectivityMonitor;
import norrolio.gameconsole.services.IUserAgentProvider;

public class SafeHttpClientFactory implements IHttpClientFactory {
	
	private final IConnectivityMonitor mConMon;
	private final IUserAgentProvider mUserAgentProvider;
	
	@Inject
	public SafeHttpClientFactory(IConnectivityMonitor pConMon, IUserAgentProvider userAgentProvider) {
		this.mConMon = pConMon;
		this.mUserAgentProvider = userAgentProvider;
	}
	
	@Override
	public IHttpClient create(int timeout) {
		// A non-positive timeout is accepted here, but every request on the resulting client then
		// throws.
		return new SafeHttpClient(mConMon,mUserAgentProvider, timeout);
	}
}
