/*
 * Serves sync data from files bundled in the app's assets instead of the network. Each JSON getter
 * reads one fixed asset path under the bootstrap folder through the resource helper and returns
 * its text. An absent asset (FileNotFoundException) yields null rather than an exception. Images
 * are read from assets using the given image string as the asset name. The reported server
 * timestamp is always zero.
 */
package norrolio.gameconsole.sync.retrival;

import android.content.Context;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Ln;

import java.io.FileNotFoundException;

import norrolio.gameconsole.common.IResourceHelper;

public class LocalAssetsRetrivalStrategy implements SyncDataRetrivalStrategy {
    /**
     * Single source of everything this strategy returns: the JSON getters read through readAsset
     * and images through readImageFromAssets.
     */
    private final IResourceHelper mResourceHelper;

    /**
     * Names a folder, not a file; getCatalogJson appends width and height segments to it, with no
     * extension.
     */
    private static final String BOOTSTRAP_CATALOG_PATH = "dalrodex_bootstrap/catalogs";
    private static final String DALRODEX_BOOTSTRAP_FOLDER = "dalrodex_bootstrap";
    /**
     * Resolves to "dalrodex_bootstrap/categories.json"; the missions and resolutions paths below
     * follow the same folder-plus-file pattern.
     */
    private static final String BOOTSTRAP_CATEGORIES_FILE = DALRODEX_BOOTSTRAP_FOLDER
            + "/categories.json";
    private static final String BOOTSTRAP_MISSIONS_FILE = DALRODEX_BOOTSTRAP_FOLDER
            + "/missions.json";
    private static final String BOOTSTRAP_RESOLUTIONS_FILE = DALRODEX_BOOTSTRAP_FOLDER
            + "/resolutions.json";

    public LocalAssetsRetrivalStrategy(Context c, IResourceHelper resourceHelper) {
        mResourceHelper = resourceHelper;
    }

    @Override
    public String getCatalogJson(CatalogSize size, int connectionTimeout) {
        // The catalog asset path is built from the catalog size, so a 480 by 800 size reads
        // "dalrodex_bootstrap/catalogs/480/800".
        String path = AndroidUtils.usFormat("%s/%s/%s", BOOTSTRAP_CATALOG_PATH, size.Width,
                size.Height);
        Ln.d("Retrieving catalog from: %s", path);
        // Stays null when no asset exists for this size, so callers get null rather than an
        // exception. Exceptions other than FileNotFoundException still propagate.
        String result = null;
        try {
            result = mResourceHelper.readAsset(path);
        } catch (FileNotFoundException e) {
            // DO NOTHING
        }
        return result;
    }

    @Override
    public String getCategoriesJson(int connectionTimeout) {
        Ln.d("Retrieving categories from: %s", BOOTSTRAP_CATEGORIES_FILE);
        // Same read-or-null pattern as getCatalogJson, but on a fixed path.
        String result = null;
        try {
            result = mResourceHelper.readAsset(BOOTSTRAP_CATEGORIES_FILE);
        } catch (FileNotFoundException e) {
            // DO NOTHING
        }
        return result;
    }

    @Override
    public byte[] getImage(String imageUrl, boolean modified, int connectionTimeout) {
        // imageUrl is handed over unchanged as the asset name, and nothing is caught here.
        // Whatever readImageFromAssets returns or throws for a missing asset reaches the caller as
        // is.
        return mResourceHelper.readImageFromAssets(imageUrl);
    }

    @Override
    public String getMissionsJson(int connectionTimeout) {
        Ln.d("Retrieving missions from: %s", BOOTSTRAP_MISSIONS_FILE);
        String result = null;
        try {
            result = mResourceHelper.readAsset(BOOTSTRAP_MISSIONS_FILE);
        } catch (FileNotFoundException e) {
            // DO NOTHING
        }
        return result;
    }

    @Override
    public String getResolutionsJson(int connectionTimeout) {
        Ln.d("Retrieving resolutions from: %s", BOOTSTRAP_RESOLUTIONS_FILE);
        String result = null;
        try {
            result = mResourceHelper.readAsset(BOOTSTRAP_RESOLUTIONS_FILE);
        } catch (FileNotFoundException e) {
            // DO NOTHING
        }
        return result;
    }

    /**
     * No timestamp from local retrievals
     */
    @Override
    public long getServerCurrentTimestamp() {
        // Zero means no server time is known; ServerRetrivalStrategy also reports zero after a
        // failed string download.
        return 0;
    }

}
