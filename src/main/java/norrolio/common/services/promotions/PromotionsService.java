/*
 * Keeps the promotions JSON in a FilePref store, parses it into a cached list of campaigns and
 * their banners, and keeps a local folder of banner files in step with it. init must run first,
 * because it sets the prefs, application and selection callback that the other methods read, and
 * it registers the sync adapter. setJson stores new JSON and empties the cache, and
 * loadCampaignsList rebuilds it. updateRepository reloads in prefetch mode, deletes banner files
 * that are no longer referenced, downloads missing or updated ones within a byte cap, and saves
 * the set of file names.
 */
package norrolio.common.services.promotions;

import android.app.Application;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Countdown;
import com.dalrodex.utils.FilePref;
import com.dalrodex.utils.FileUtils;
import com.dalrodex.utils.HttpUtils;
import com.dalrodex.utils.L;
import com.dalrodex.utils.MoDi;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import norrolio.common.services.sync.SyncAdapterProvider;
import norrolio.common.services.sync.SyncService;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionsService
{
	/**
	 * Prepended to each ImageID from the JSON to form the local banner file name, which is also
	 * what PREF_BANNERS_SET stores.
	 */
	static final String BANNER_FILE_NAME_PREFIX = "norrolio.promotion.banner.";
	
	static final String DELIM_PREF_BANNERS_SET = ":";
	
	static final String PREF_BANNERS_SET = "platforms.Android.promotions.AndroidPromotionsManager.banners_set";
	
	static final String PREF_DATA_FILE = "platforms.Android.promotions.AndroidPromotionsManager.data_file";
	
	static final String PREF_TIMESTAMP = "platforms.Android.promotions.AndroidPromotionsManager.timestamp";
	
	static final String PREF_REPOSITORY_UPDATE_DONE = "platforms.Android.promotions.AndroidPromotionsManager.RepositoryUpdateDone";
		
	private static FilePref sPrefs;
		 
	/**
	 * Cache filled by loadCampaignsList and emptied by setJson and by every return of
	 * updateRepository; within this class it is touched only under sCampaignListSync.
	 */
	public static ArrayList<Campaign> sCampaignsList = new ArrayList<Campaign>();

	
	/**
	 * Return codes of loadCampaignsList; NOT_READY means the selection callback threw
	 * BannersNotReadyException.
	 */
	public static final int LOAD_CAMPAIGNS_RESULT_NOT_READY = 0;
	
	public static final int LOAD_CAMPAIGNS_RESULT_FAIL = 1;
	
	public static final int LOAD_CAMPAIGNS_RESULT_OK = 2;
	
	/**
	 * Upper bound on the combined bytes of stored banner files; a download whose declared length
	 * would reach it is skipped.
	 */
	public static long sMaxBannerSizeBytes;
	
	private static Application sApp;
	
	private static SelectRequiredBannersCallback sSelectRequiredBannersCallback;

	/**
	 * Every entry of the JSON must carry this value in Version, or the whole load fails.
	 */
	private static final int SERVICE_VERSION = 1;

	private static final Object sCampaignListSync = new Object();
	
	
	/**
	 * Sums the length of each file named in the set, deletes the files not in updatedBanners,
	 * subtracts their lengths and drops them from the caller's set. Example: set {a: 100 bytes, b:
	 * 50 bytes} with updatedBanners [a] deletes b, leaves set {a} and returns 100. A file that
	 * getFile cannot return, or that fails to delete, stays in the set.
	 */
	private static long deleteOldBanners(Set<String> bannerImageFileNames, ArrayList<String> updatedBanners)
	{
		long totalBannersSize = 0;
		// Removals are applied after the loop so the set is not changed while it is being
		// iterated.
		List<String> banenrsToRemoveFromList = new ArrayList<String>();
		for (String bannerId : bannerImageFileNames)
		{
			File bannerFile = FileUtils.getFile(sApp, bannerId, true);
			if (bannerFile != null)
			{
				totalBannersSize += bannerFile.length();
			}
			
			if(! updatedBanners.contains(bannerId))
			{
				File fileToDelete = FileUtils.getFile(sApp, bannerId, true);
				if (fileToDelete != null)
				{
					long curFileLength = fileToDelete.length();
					if (fileToDelete.delete())
					{
						totalBannersSize -= curFileLength;
						banenrsToRemoveFromList.add(bannerId);
						L.d(AndroidUtils.usFormat("Succesfully Deleted banner file: %s", bannerId));
					}
					else
					{
						L.e(AndroidUtils.usFormat("Failed to delete banner file: %s", bannerId));
					}
							
				}
				else
				{
					L.d(AndroidUtils.usFormat("Failed opening file %s for deletion", bannerId));	
				}
				
			}
		}
		
		bannerImageFileNames.removeAll(banenrsToRemoveFromList);
		return totalBannersSize;
	}
	
	/**
	 * The copy is taken under the lock, so callers can iterate it without holding the lock; the
	 * Campaign objects themselves are shared.
	 */
	public static ArrayList<Campaign> getCampaignsList()
	{
	    synchronized (sCampaignListSync)
        {
            return new ArrayList<Campaign>(sCampaignsList);
        }
	}

	public static long getJsonTimestamp() {
		return sPrefs.getLong(PREF_TIMESTAMP, 0);
	}

    /**
     * The statics are assigned before loadCampaignsList(false) because that call reads sPrefs,
     * sApp and the callback; this first load drops banners whose files are missing.
     */
    public static void init(Application app, FilePref promotionsPreferences, SyncService syncService,
            String serviceUrl, SelectRequiredBannersCallback selectRequiredBannersCallback,
            long maxBannerSizeBytes) {
        
        sPrefs = promotionsPreferences;
        sApp = app;
        sSelectRequiredBannersCallback = selectRequiredBannersCallback;
        
        sMaxBannerSizeBytes = maxBannerSizeBytes;
        
        PromotionsSyncAdapter adapter = new PromotionsSyncAdapter(app, serviceUrl);
        MoDi.getInjector(app).getInstance(SyncAdapterProvider.class).registerSyncAdapter(adapter,
                SyncAdapterProvider.SyncAdapterCategory.Promotions);
        
        loadCampaignsList(false);
    }

	/**
	 * Checks the declared Content-Length against the cap, counting an unknown (negative) length as
	 * 0. Example: with a cap of 1000 and 700 bytes used, a length of 300 gives 1000 and is
	 * rejected, while 299 gives 999 and is accepted. The real size is added only after the file is
	 * written.
	 */
	private static boolean isDownloadedBannerValid(
			HttpUtils.HttpDownloadResult<HttpEntity> bannerDownloadResult,
			long currentBytesUsed) {
		boolean result = true;
		
		long downloadedSize = bannerDownloadResult.getResult().getContentLength();
		if (downloadedSize < 0)
		{
			downloadedSize = 0;
		}
		long totalBannersFolderSize = currentBytesUsed + downloadedSize;
		if (totalBannersFolderSize >= sMaxBannerSizeBytes)
		{
			result = false;
			if (L.isEnabled())
			{
				L.e(AndroidUtils.usFormat("Banners file size (%d bytes) surpassed maximum capacity: %d bytes.", 
							currentBytesUsed, 
							sMaxBannerSizeBytes));
			}
		}
				
		return result;
	}

	/**
	 * Rejects names containing '/' or the platform separator, and the names . and .., so each
	 * banner name is a single path component.
	 */
	private static boolean isPlainFileName(String name) {
		return name.indexOf('/') < 0
				&& name.indexOf(File.separatorChar) < 0
				&& !name.equals(".")
				&& !name.equals("..");
	}

	public static boolean isRepositoryUpdateDone() {
		return sPrefs.getBoolean(PREF_REPOSITORY_UPDATE_DONE, false);
	}
	
	/**
	 * With prefetchOnly false, banners whose file is missing are dropped; with true, all banners
	 * are kept so their files can be downloaded. With prefetchOnly false, a non-empty cached list
	 * is returned as OK without reparsing; with true, the list is reparsed and replaces the cache.
	 */
	public static int loadCampaignsList(boolean prefetchOnly) {
	    synchronized (sCampaignListSync)
        {
            // A non-prefetch call reuses a filled cache; setJson empties the cache so that new
            // data gets parsed.
            if (!prefetchOnly && sCampaignsList.size() > 0)
            {
                return LOAD_CAMPAIGNS_RESULT_OK;
            }
        }
		
	    // Campaigns are built into a local list so the lock is not held during parsing, file
	    // checks and the callback.
	    ArrayList<Campaign> localCampaignsList = new ArrayList<Campaign>();
		String jsonString = sPrefs.getString(PREF_DATA_FILE, null);
		if (jsonString == null) {
			L.d("There are no promotions json in SharedPrefs.");
			return LOAD_CAMPAIGNS_RESULT_FAIL;
		} else {
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				// Any missing key or wrong type below throws JSONException, which turns the whole
				// load into FAIL.
				JSONArray data = jsonObject.getJSONArray("d");
				int dataLength = data.length();
				// Ids count up across all campaigns and only for banners that are kept, so each
				// banner id is unique within one parse; the selection step matches banners by this
				// id.
				int currentBannerId = 0;
				int numBannersRequierd = 0;
				
				for (int i = 0; i < dataLength; i++) {
					final JSONObject current = data.getJSONObject(i);
					int version = current.getInt("Version");
					// A single mismatching entry discards everything parsed so far and leaves the
					// cache untouched.
					if (version != SERVICE_VERSION) {
						if (L.isEnabled())
						{
							L.e("Version is incompatbile, got: %d but supported: %d", version, SERVICE_VERSION);
						}
						return LOAD_CAMPAIGNS_RESULT_FAIL;
					}

					String packageName = current.getString("PackageName");
					// Campaigns whose package is already installed are skipped entirely, so
					// updateRepository also deletes their banner files.
					if (packageName != null
							&& AndroidUtils.isPackageInstalled(sApp,
									packageName)) {
						if (L.isEnabled())
						{
							L.d("The package: " + packageName
									+ " is installed, it's banner WILL NOT BE DOWNLOADED");
						}
						continue;
					} else {
						Campaign currentCampaign = new Campaign(packageName,
								current.getString("Url"),
								current.getInt("Weight"),
								current.getString("Name"));

						boolean isNeedsClientToUpdateBanner = current
								.getBoolean("IsUpdated");

						JSONArray banners = current.getJSONArray("Banners");
						int bannersCount = banners.length();
						for (int j = 0; j < bannersCount; j++) {
							JSONObject currentBanner = banners.getJSONObject(j);
							boolean bannerIsValid = true;
							String imageID = AndroidUtils.usFormat("%s%s", BANNER_FILE_NAME_PREFIX, currentBanner.getString("ImageID"));
							if (!isPlainFileName(imageID))
							{
								if (L.isEnabled())
								{
									L.e(AndroidUtils.usFormat("Ignoring banner with invalid image id: %s", imageID));
								}
								continue;
							}
							if (!prefetchOnly)
							{
								File bannerFile = FileUtils.getFile(sApp, imageID, true);
								if (bannerFile == null || !bannerFile.exists())
								{
									bannerIsValid = false;
								}
							}
							
							if (bannerIsValid)
							{
								Banner banner = new Banner(
										currentBannerId,
										currentBanner.getString("Url"),
										currentBanner.getInt("Width"),
										currentBanner.getInt("Height"),
										imageID,
										isNeedsClientToUpdateBanner);
										
								currentCampaign.banners.add(banner);
								currentBannerId++;
							}
						}
						
						// A campaign left with no banners is not added, but the callback is still
						// called; its index then points at the previous campaign, or is -1 if none
						// was added.
						if (currentCampaign.banners.size() > 0)
						{
							localCampaignsList.add(currentCampaign);
						}

						final ArrayList<Banner> selectedBanners;
						try {
							// The callback runs once per non-installed campaign and sees every
							// campaign added so far. If it throws, the load returns NOT_READY and
							// the cache is not changed.
							selectedBanners = sSelectRequiredBannersCallback
									.selectRequiredBanners(
											localCampaignsList.size() - 1,
											localCampaignsList);										
						} catch (BannersNotReadyException ex) {
							return LOAD_CAMPAIGNS_RESULT_NOT_READY;
						}

						// Null keeps all banners; otherwise each banner of the current campaign
						// whose id is not returned is removed. Example: ids 3, 4 and 5 with [4]
						// returned leave only 4. The campaign stays listed even if no banners
						// remain.
						if (selectedBanners != null) {
							ArrayList<Banner> bannersToRemove = new ArrayList<Banner>();
							for (int k = 0; k < currentCampaign.banners.size(); k++) 
							{
								boolean bannerIsRequired = false;
								for (int p = 0; p < selectedBanners.size(); p ++)
								{
									if (currentCampaign.banners.get(k).id == selectedBanners.get(p).id)
									{
										bannerIsRequired = true;
										numBannersRequierd ++;
										break;
									}
								}
								if (! bannerIsRequired) 
								{
									if (L.isEnabled() )
									{
										L.d("The banner: " + currentCampaign.banners.get(k).toString() + " is not required, removing it.");
									}
									bannersToRemove.add(currentCampaign.banners.get(k));
								}
							}
							currentCampaign.banners.removeAll(bannersToRemove);
						}
					}
				}
			
				// A prefetch replaces the cache; a normal load only fills an empty cache, so it
				// never replaces a list that another caller stored meanwhile.
				synchronized (sCampaignListSync)
                {
                    if (prefetchOnly || sCampaignsList.isEmpty())
                    {
                        sCampaignsList.clear();
                        sCampaignsList.addAll(localCampaignsList);
                    }
                }
				if (L.isEnabled())
				{
					L.d("numBannersRequierd = " + numBannersRequierd);
				}
			} catch (JSONException e) {
				if (L.isEnabled())
				{
					L.e(e, "Failed to parse promotions json");
				}
				return LOAD_CAMPAIGNS_RESULT_FAIL;
			}
		}
		
		return LOAD_CAMPAIGNS_RESULT_OK;
	}

    /**
     * Returns false and stores nothing when data is null or not a JSON object; otherwise it
     * commits data and timestamp together and empties the cache so the next load reparses.
     */
    public static boolean setJson(String data, long timestamp) {
        boolean success = false;
        try {
            if (data == null) {
                throw new JSONException("data is null!");
            }

            // Parsed only to validate the data
            new JSONObject(data);
            sPrefs.edit()
                    .putLong(PREF_TIMESTAMP, timestamp)
                    .putString(PREF_DATA_FILE, data)
                    .commit();

            synchronized (sCampaignListSync)
            {
                sCampaignsList.clear();
            }
            success = true;
        } catch (JSONException e) {
            L.e(e, "Json validation failed");
        }

        return success;
    }

	/**
	 * A banner is skipped only when its file name is already recorded and its campaign's IsUpdated
	 * is false; IsUpdated true forces a new download.
	 */
	private static boolean shouldDownloadBanner(
            Banner b,
            Set<String> bannerImageFileNames) {
        boolean result = true;
        
        if (bannerImageFileNames.contains(b.fileName) && !b.isClientNeedsToUpdateBanner)
        {
            L.d(AndroidUtils.usFormat("No need to download banner %s, file is updated.", b.url));
            result = false;
        }
        
        return result;
    }

	/**
	 * Empties the cache on every return and before throwing, because the prefetch load leaves
	 * banners without files in it, so the next normal load rebuilds it from disk. Returns false on
	 * a parse failure, a timeout or a failed save of the banner set; a failed single download is
	 * only logged.
	 */
	public static boolean updateRepository(Countdown cd) throws BannersNotReadyException {
		int loadResult = loadCampaignsList(true);
		if (loadResult == LOAD_CAMPAIGNS_RESULT_FAIL)
		{
			synchronized (sCampaignListSync) 
			{
				sCampaignsList.clear();
			}
			return false;
		}
		else if (loadResult == LOAD_CAMPAIGNS_RESULT_NOT_READY)
		{
			synchronized (sCampaignListSync) 
			{
				sCampaignsList.clear();
			}
			throw new BannersNotReadyException();
		}
		
		// File names of banners recorded as present on disk; the set is updated in place and saved
		// at the end.
		Set<String> bannerImageFileNames = sPrefs.getStringSet(PREF_BANNERS_SET);
		
		ArrayList<Banner> banners = new ArrayList<Banner>();
	    ArrayList<String> updatedBanners = new ArrayList<String>();
		
		synchronized (sCampaignListSync)
		{
    		for (Campaign rawCampaign : sCampaignsList)
    		{
    			for (Banner b : rawCampaign.banners)
    			{
    				banners.add(b);
    				updatedBanners.add(b.fileName);
    			}
    		}
		}

        long bannersFolderSize = deleteOldBanners(bannerImageFileNames, updatedBanners);

        for (Banner b : banners)
        {	
     		// A null countdown means no deadline, and the download is then given a timeout of 0.
     		if (cd != null && cd.expired())
			{
    	        L.d("Aborting - timeout expired");	
				synchronized (sCampaignListSync) 
				{
					sCampaignsList.clear();
				}
				return false;
			}
    		
    		if (shouldDownloadBanner(b, bannerImageFileNames))
    		{
                HttpUtils.HttpDownloadResult<HttpEntity> bannerDownloadResult = HttpUtils.downloadEntity(
    					b.url, 
    					null, 
    					HttpUtils.HttpRequestType.GET, 
    					null, 
    					null, 
    					null, 
    					null,
    					cd == null ? 0 : (int)cd.remaining());

    			// A failed or over-limit download leaves the name out of the set, so the next run
    			// tries it again.
    			if (bannerDownloadResult == null) {
    				if (L.isEnabled())
    				{
                        L.e(AndroidUtils.usFormat("Banner %s download has failed!", b.url));
    				}
                    continue;
                }
    			
    			if (isDownloadedBannerValid(bannerDownloadResult, bannersFolderSize))
    			{
                	if (L.isEnabled())
                	{
                		L.d(AndroidUtils.usFormat("Starting download of banner: %s", b.url));
                	}
                	InputStream bannerStream = null;
                    try {
    
                        bannerStream = new BufferedInputStream(
                                bannerDownloadResult.getResult().getContent());
    
                        if (FileUtils.writeFile(sApp, b.fileName, bannerStream, true)) {
                        	File bannerFile = FileUtils.getFile(sApp, b.fileName, true);
                        	boolean downloadFailed = (bannerFile == null);
                        	
                        	if (! downloadFailed)
                        	{
                            	// The byte count grows by the size of the file on disk, not by the
                            	// declared length.
                            	bannersFolderSize += bannerFile.length();
                            	bannerImageFileNames.add(b.fileName);              	
                            	if (L.isEnabled())
                            	{
                                    L.d(AndroidUtils.usFormat("Download succesful! of banner: %s, file size: %d", b.url, bannerFile.length()));
                            	}
                        	}
                        
                        	if (downloadFailed)
                        	{
                        		if (L.isEnabled())
                        		{
                                	L.e(AndroidUtils.usFormat("Failure downloading banner: %s due to file writeFile() failure!", b.url));
                        		}
                        	}
                        }
                    } catch (Exception e) {
                    	if (L.isEnabled())
                    	{
	                        L.e(e, AndroidUtils.usFormat("Failure downloading banner: %s", b));
                    	}
                    } finally {
                        if (bannerStream != null) {
                            try {
                                bannerStream.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }  
            }
        }

		try {

			// If the set cannot be saved, the done flag stays unset and false is returned.
			sPrefs
			.edit()
			.putStringSet(PREF_BANNERS_SET, bannerImageFileNames)
			.commit();
		} catch (FilePref.InvalidSetEntryException e) {
			L.e(e, "Failed writing currentBannerIdsAndTimestamps to shared prefs!");
			synchronized (sCampaignListSync) 
			{
				sCampaignsList.clear();
			}
			return false;
		}

		sPrefs
		.edit()
		.putBoolean(PREF_REPOSITORY_UPDATE_DONE, true)
		.commit();

		synchronized (sCampaignListSync) 
		{
			sCampaignsList.clear();
		}

		return true;
	}

	/**
	 * Throwing BannersNotReadyException aborts the load with NOT_READY; PromotionsSyncAdapter then
	 * stores the same JSON with timestamp 0.
	 */
	public interface SelectRequiredBannersCallback {
		/**
		 * 
		 * @param campaignIndex index of the last campaign in currentCampaignList
		 * @param currentCampaignList list of (partialy) loaded campaigns so far
		 * @return the required banners, or null to keep all banners
		 */
		public ArrayList<Banner> selectRequiredBanners(int campaignIndex, List<Campaign> currentCampaignList) throws BannersNotReadyException;
	}


	public static class BannersNotReadyException extends Exception
	{
		private static final long serialVersionUID = -4617867040140494215L;
	}
}
