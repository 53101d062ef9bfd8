// Stands for Google Play in-app billing, which is not here: a plain stand-in with only the members
// the SDK calls. It never finds a purchase, so everything stays unpaid.
package norrolio.common.billing;

import android.content.Context;

import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

public class GooglePlayBilling {
	private final Context mContext;
	private String mPublicKey;

	/**
	 * MoDi calls this constructor and supplies the Context through its mapper.
	 */
	@Inject
	public GooglePlayBilling(Context context) {
		mContext = context;
	}

	/**
	 * Call this before checkForUnconsumedItems, which otherwise only warns and returns.
	 */
	public void init(String publicKey) {
		mPublicKey = publicKey;
		Ln.d("GooglePlayBilling: initialised for %s (no store billing here)", mContext.getPackageName());
	}

	/**
	 * There is no store to ask, so no purchase is ever found and nothing is consumed.
	 */
	public void checkForUnconsumedItems() {
		// A null key means init was not called or was given null.
		if (mPublicKey == null) {
			Ln.w("GooglePlayBilling: checkForUnconsumedItems before init");
			return;
		}
		Ln.d("GooglePlayBilling: no unconsumed purchases found");
	}
}
