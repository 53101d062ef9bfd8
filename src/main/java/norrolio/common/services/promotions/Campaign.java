package norrolio.common.services.promotions;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.L;

import java.util.ArrayList;

/**
 * One promoted app parsed from the promotions JSON; banners is mutable so the loader can add and
 * then prune entries after construction.
 */
public final class Campaign {

    /**
     * A list of banners which are relevent for this campaign.
     */
    public final ArrayList<Banner> banners = new ArrayList<Banner>();

    /**
     * The value to search for when trying to detect if the app is installed on
     * the device.
     */
    public final String packageName;

    public final String url;

    /**
     * Weight comes straight from the JSON and is not interpreted in this class.
     */
    public final int weight;

    public final String name;

    public Campaign(String packageName, String urlToApp, int weight, String cmapaignName) {
        this.packageName = packageName;
        this.url = urlToApp;
        this.weight = weight;
        this.name = cmapaignName;

        if (L.isEnabled()) {
            L.d(AndroidUtils.usFormat("Creating promotion %s", this.toString()));
        }
    }

    public String toString() {
        return AndroidUtils.usFormat("Campaign: packageName: %s, url: %s, weight: %d, name: %s",
                this.packageName, this.url, this.weight, this.name);
    }
}
