/*
 * Runs one promotions sync pass. If the device is connected, it requests the promotions JSON
 * changed since the adapter's saved timestamp, passes it to PromotionsService.setJson, then runs
 * updateRepository with the same countdown. The server's current timestamp is saved only when
 * every step succeeds, so any failure makes the next sync ask from the old timestamp again.
 */
package norrolio.common.services.promotions;

import android.app.Application;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Countdown;
import com.dalrodex.utils.HttpUtils;
import com.dalrodex.utils.L;
import com.dalrodex.utils.Ln;

import norrolio.common.services.sync.SyncAdapter;
import norrolio.gameconsole.sync.SyncAdaptersUtils;

public class PromotionsSyncAdapter implements SyncAdapter {

	private final Application mContext;
	private final SyncAdaptersUtils mAdapterUtil; 
	
	private static final String ADAPTER_NAME = "PromotionsSyncAdapter";
	
	private String mDownloadUri;
	
	public PromotionsSyncAdapter(Application context, String downloadUri)
	{
		mContext = context;
		mDownloadUri = downloadUri;
		mAdapterUtil = new SyncAdaptersUtils(mContext, ADAPTER_NAME);
	}

	@Override
	public String getAdapterName() {
		return "cross-promotions";
	}

	@Override
	public boolean isForActiveUsersOnly() {
		return true;
	}
	
	@Override
	public boolean sync(Countdown cd)
	{
		if (!AndroidUtils.isConnected(mContext))
			return false;
		
		final long timestampToCheck = mAdapterUtil.LoadAdapterTimestamp();
		
		if (Ln.isDebugEnabled())
			Ln.d("%s will use %d timestamp", ADAPTER_NAME, timestampToCheck);
		
		// cd is used here without a null check, so callers must pass a Countdown.
		final HttpUtils.HttpDownloadResult<String> promotionuserData = HttpUtils.downloadDataAsString(
				getUrl(mDownloadUri, timestampToCheck),
				null,
				HttpUtils.HttpRequestType.GET,
				null,
				null,
				null,
				null,
				(int)cd.remaining());
		
		// Data that arrives after the deadline is discarded before anything is stored.
		if (cd.expired())
		{
			if (L.isEnabled())
			{
				L.e("Aborting promotions sync, timeout expired.");
			}
			return false;
		}
		
		if (promotionuserData == null)
		{
			if (L.isEnabled())
			{
				L.e("Aborting promotions sync, see errors above.");
			}
			return false;
		}
		
		if (!PromotionsService.setJson(promotionuserData.getResult(), promotionuserData.getTimestamp()))
		{
			return false;
		}
		
		try {
			if (!PromotionsService.updateRepository(cd))
			{
				return false;
			}
		} catch (PromotionsService.BannersNotReadyException ex) {
			// The JSON is kept, but its stored timestamp is reset to 0.
			PromotionsService.setJson(promotionuserData.getResult(), 0);
			if (L.isEnabled())
			{
				L.e("Banners not ready, resetting promotions timestamp so next time will sync...");
			}
			return false;
		}
		
		if (Ln.isDebugEnabled())
			Ln.d("%s new timestamp %d retreived from server", ADAPTER_NAME, promotionuserData.getServerCurrentTimestamp());
		
		mAdapterUtil.SaveAdapterTimestamp(promotionuserData.getServerCurrentTimestamp());
		
		return true;
	}
	
	/**
	 * Adds a timestamp query parameter with the decimal value; for example, 1700 becomes
	 * timestamp=1700.
	 */
	private String getUrl(String url, long timestampToCheck) {
		return HttpUtils.addQueryParam(url, "timestamp", Long.toString(timestampToCheck));
	}

	/**
	 * The new URI is used from the next sync call on.
	 */
	public void setDownloadUri(String downloadUri) {
		mDownloadUri = downloadUri;
	}
}
