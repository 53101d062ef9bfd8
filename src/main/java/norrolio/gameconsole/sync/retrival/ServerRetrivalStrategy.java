/*
 * Fetches sync data over HTTP. Each getter first builds its URL with getUrl, which adds the last
 * sync timestamp as a query parameter and, when requested, a no-cache marker. JSON getters
 * download text through getUrlAsString; images download as bytes through getUrlAsData. Only
 * getUrlAsString records the server's current time, which getServerCurrentTimestamp later returns.
 * That value is therefore shared, mutable state that reflects just the most recent JSON fetch.
 */
package norrolio.gameconsole.sync.retrival;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Countdown;
import com.dalrodex.utils.HttpUtils;
import com.dalrodex.utils.Ln;
import com.dalrodex.utils.StreamUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

public class ServerRetrivalStrategy implements SyncDataRetrivalStrategy {
    private final String mCategoriesUrl;
    private final String mResolutionsUrl;
    private final String mCatalogUrl;
    private final String mMissionsUrl;
    /**
     * Sent as the timestamp query parameter on every request, image URLs included.
     */
    private final long mLastSyncTimestamp;
    /**
     * When true, getUrl also passes each URL through HttpUtils.dontCacheUrl.
     */
    private final boolean mBypassNetworkCache;
    /**
     * Written only by getUrlAsString. It holds the server time from the last string download, or 0
     * if that download returned null.
     */
    private long mLastServerCurrentTimestamp = 0;

    public ServerRetrivalStrategy(long lastSyncTimestamp, boolean bypassNetworkCache,
            String categoriesUrl, String resolutionsUrl, String catalogUrl, String missionsUrl) {
        mLastSyncTimestamp = lastSyncTimestamp;
        mBypassNetworkCache = bypassNetworkCache;
        mCategoriesUrl = categoriesUrl;
        mResolutionsUrl = resolutionsUrl;
        mCatalogUrl = catalogUrl;
        mMissionsUrl = missionsUrl;
    }

    @Override
    public String getCatalogJson(CatalogSize size, int connectionTimeout) {
        // mCatalogUrl is a format template filled with width then height before getUrl runs. For
        // example, a template ending in %s/%s with a 480 by 800 size gives a URL ending in
        // 480/800.
        String url = getUrl(AndroidUtils.usFormat(mCatalogUrl, size.Width, size.Height));
        Ln.d("Retrieving catalog from: %s", url);
        return getUrlAsString(url, connectionTimeout);
    }

    @Override
    public String getCategoriesJson(int connectionTimeout) {
        String url = getUrl(mCategoriesUrl);
        Ln.d("Retrieving categories from: %s", url);
        return getUrlAsString(url, connectionTimeout);
    }

    @Override
    public byte[] getImage(String imageUrl, boolean modified, int connectionTimeout) {
        String url = getUrl(imageUrl);
        byte[] result = null;
        // The download receives timer.remaining() narrowed to int rather than connectionTimeout
        // itself.
        Countdown timer = new Countdown(connectionTimeout);
        Ln.d("Retrieving image from: %s", url);
        Ln.d("Checking if URL modified sine last sync");
        // The caller decides freshness. When modified is false no request is made and null is
        // returned, the same value a failed download gives, so null alone cannot tell the two
        // apart.
        if (modified) {
            Ln.d("Modified or no-cache - downloading newer version");
            result = getUrlAsData(url, (int) timer.remaining());
        } else {
            Ln.d("No change - skipping download");
        }
        return result;
    }

    @Override
    public String getMissionsJson(int connectionTimeout) {
        String url = getUrl(mMissionsUrl);
        Ln.d("Retrieving missions from: %s", url);
        return getUrlAsString(url, connectionTimeout);
    }

    @Override
    public String getResolutionsJson(int connectionTimeout) {
        String url = getUrl(mResolutionsUrl);
        Ln.d("Retrieving supported resolutions from: %s", url);
        return getUrlAsString(url, connectionTimeout);
    }

    protected String getUrl(String url) {
        // dontCacheUrl is applied to the URL that already carries the timestamp. A last sync of 0
        // sends the string "0".
        String result = HttpUtils.addQueryParam(url, "timestamp", Long.toString(mLastSyncTimestamp));
        if (mBypassNetworkCache) {
            result = HttpUtils.dontCacheUrl(result);
        }
        return result;
    }

    protected String getUrlAsString(String url, int connectionTimeout) {
        String result;
        HttpUtils.HttpDownloadResult<String> downloaded =
                HttpUtils.downloadDataAsString(url, null, HttpUtils.HttpRequestType.GET, null, null,
                        null, null, connectionTimeout);
        if (downloaded != null) {
            // Overwritten on every successful call, so after getCatalogJson then getCategoriesJson
            // the stored value comes from the categories response.
            mLastServerCurrentTimestamp = downloaded.getServerCurrentTimestamp();
            result = downloaded.getResult();
        } else {
            // Reset so a time from an earlier request is not reported after this one returns
            // nothing.
            mLastServerCurrentTimestamp = 0;
            result = null;
        }
        return result;
    }

    protected byte[] getUrlAsData(String url, int connectionTimeout) {
        byte[] result = null;
        HttpUtils.HttpDownloadResult<HttpEntity> donloaded =
                HttpUtils.downloadEntity(url, null, HttpUtils.HttpRequestType.GET, null, null, null,
                        null, connectionTimeout);
        // A null download and a stream failure both leave result null; IllegalStateException and
        // IOException are logged, not thrown.
        if (donloaded != null) {
            InputStream s = null;
            try {
                s = donloaded.getResult().getContent();
                result = StreamUtils.readAllBytes(s);
            } catch (IllegalStateException e) {
                Ln.e(e);
            } catch (IOException e) {
                Ln.e(e);
            }
        }
        return result;
    }

    @Override
    public long getServerCurrentTimestamp() {
        // Read this right after the JSON fetch whose server time is wanted, since each later
        // getUrlAsString call replaces it.
        return mLastServerCurrentTimestamp;
    }

}
