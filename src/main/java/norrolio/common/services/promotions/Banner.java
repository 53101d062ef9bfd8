/*
 * Immutable record of one promotional banner image: its id, source URL, pixel size, local file
 * name and whether the client must fetch it again. Construction logs the record through toString
 * when logging is enabled.
 */
package norrolio.common.services.promotions;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.L;

public final class Banner {

	public final int id;
	
	public final String url;
	
	public final int width;
	
	public final int height;
	
	public final String fileName;
	
	public final boolean isClientNeedsToUpdateBanner;
	
	public Banner(int id, 
			String bannerUrl,
			int width, 
			int height,
			String urlData,
			boolean isClientToUpdateBanner) {
		
		this.id = id;
		this.url = bannerUrl;
		this.width = width;
		this.height = height;
		// The urlData argument is the local file name, not a URL.
		this.fileName = urlData;
		this.isClientNeedsToUpdateBanner = isClientToUpdateBanner;
		if (L.isEnabled())
		{
			L.d(AndroidUtils.usFormat("Creating %s", this.toString()));
		}
	}

	@Override
	public final String toString() {
		return AndroidUtils.usFormat("Banner: id: %d, url: %s, size: %dx%d, fileName: %s",
				this.id, this.url, this.width, this.height, this.fileName);
	}
	
	
}
