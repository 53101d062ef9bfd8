/*
 * Loads the url passed in the URL_BUNDLED_EXTRA extra into a full-window, JavaScript-enabled web
 * view and finishes as soon as the activity is paused. With no connectivity, or without that
 * extra, it finishes at once. The nested web view client intercepts navigation. A close url
 * finishes the activity, and store urls get a referral appended and open outside the web view. Two
 * marker urls switch notifications off or on through the manager fetched in onCreate.
 */
package norrolio.common.services.notifications;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.L;

import java.net.URLEncoder;

import norrolio.common.DalrodexSdk;

/**
 * Shows a promotion page in a web view and handles the special urls it
 * navigates to.
 */
public class PromotionActivity extends Activity{
	/**
	 * Extra key for the promotion url; CatalogServiceImpl uses this key when it builds the intent.
	 */
	public static final String URL_BUNDLED_EXTRA = "url.extra";
	/**
	 * Assigned only after a url has been loaded; the web view client uses it to toggle
	 * notifications.
	 */
	private GameNotificationsManager mManager;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!AndroidUtils.isConnected(this)) {
			Toast.makeText(this, "Not connected to the internet...", Toast.LENGTH_SHORT).show();
			finish();
		} else {
	
			WebView wv = new WebView(this);
			wv.getSettings().setJavaScriptEnabled(true);
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT, 0.5f);
			wv.setLayoutParams(lp);
			
			final Intent startIntent = getIntent();
			String urlToLoad = startIntent.getStringExtra(PromotionActivity.URL_BUNDLED_EXTRA);
			if (urlToLoad == null) {
				if (L.isEnabled()) {
					L.e("Cannot find promotion url! got null!");
				}
				finish();
			} else {
				if (L.isEnabled()) {
					L.d("Promotion page is now loadign url: " + urlToLoad);
				}
				wv.loadUrl(urlToLoad);
				
				LinearLayout ll = new LinearLayout(this);
				
				ll.setOrientation(LinearLayout.VERTICAL);
				ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
				ll.addView(wv);
				
				wv.setWebViewClient(new MyWebViewClient());
				
				setContentView(ll);
				
				mManager = DalrodexSdk.getNotificationsManager();
			}
		}
	}
	
	
	/**
	 * Finishing on pause closes the page whenever it leaves the foreground, including after a
	 * store link opens another activity.
	 */
	@Override
	public void onPause() {
		super.onPause();
		finish();
	}



	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true tells the web view this url was handled here and must not be loaded.
			// Urls that match none of the checks return false and load normally.
			boolean urlHandled = false;
			
			// All checks compare the lower-cased url. The close and toggle checks use contains, so
			// the marker may appear anywhere in the url. The checks run in this order and the
			// first match wins.
			if (url != null && url.toLowerCase().contains("www.close.com")) {
				urlHandled = true;
				finish();
			} else if (url != null && 
					   (url.toLowerCase().startsWith("market://") || 
					    url.toLowerCase().startsWith("amzn://"))) {
				
				urlHandled = true;
				
				// Example: for a shortened package name X, the referral becomes
				// utm_source=X_notification_prom&utm_campaign=notification&utm_medium=notification.
				// It is URL-encoded and appended as &referrer=..., and the leading '&' expects the
				// store url to already carry a query string.
				final String referralString = "utm_source=" + AndroidUtils.getShortenedPackageName(view.getContext().getPackageName()) + 
						"_notification_prom&utm_campaign=notification&utm_medium=notification";
				    			
				final String encodedReferralString = URLEncoder.encode(referralString);
				final String fullUrl = AndroidUtils.convertMarketUrl(getApplication(), url + "&referrer=" + encodedReferralString);
				
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl));
				
				if (L.isEnabled()) {
					L.d("Launching market with url: " + fullUrl);
				}
				
				// When no app can open the store url, only an error is logged; the activity still
				// finishes below.
				try {
					view.getContext().startActivity(intent);
				} catch (ActivityNotFoundException e) {
					if (L.isEnabled()) {
						L.e("No activity found to handle url: " + fullUrl);
					}
				}
				finish();
			} else if (url != null && url.toLowerCase().contains("www.disablenotifications.com")) {
				urlHandled = true;
				
				// Unlike the close and store urls, neither toggle url finishes the activity.
				mManager.setNotificationsEnabled(false);
				if (L.isEnabled()) {
					L.d("Promotion page has disabled notifications.");
				}
			} else if (url != null && url.toLowerCase().contains("www.enablenotifications.com")) {
				urlHandled = true;
				
				mManager.setNotificationsEnabled(true);
				if (L.isEnabled()) {
					L.d("Promotion page has enabled notifications.");
				}
			}
			
			return (urlHandled);
		}
	}



}
