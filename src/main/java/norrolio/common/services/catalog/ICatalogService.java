package norrolio.common.services.catalog;

import android.content.Intent;

/**
 * Builds the intents that open the console screens (catalog, game page, promotion page) inside
 * the app.
 */
public interface ICatalogService {
	public Intent getCatalogIntent();

	/**
	 * packageName names the game whose page the intent opens.
	 */
	public Intent getGamePageIntent(String packageName, String launchEvent);

	public Intent getPromotionPageIntent(String url);

	public Intent getTargetIntentFromLaunchIntent(Intent launchIntent);

	public boolean isAppInCatalog(String packageName);
}
