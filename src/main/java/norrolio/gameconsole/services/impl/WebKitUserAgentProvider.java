package norrolio.gameconsole.services.impl;

import android.content.Context;

import com.dalrodex.utils.Inject;
import com.dalrodex.utils.UserAgentStringGetter;

import norrolio.gameconsole.services.IUserAgentProvider;

/**
 * The user agent of the device's WebKit, looked up once by UserAgentStringGetter.
 */
public class WebKitUserAgentProvider implements IUserAgentProvider {

	@Inject
	public WebKitUserAgentProvider(Context context) {
		// get reads what setup looked up, so setup runs here, before any call to getUserAgent.
		UserAgentStringGetter.setup(context);
	}

	@Override
	public String getUserAgent() {
		return UserAgentStringGetter.get();
	}
}
