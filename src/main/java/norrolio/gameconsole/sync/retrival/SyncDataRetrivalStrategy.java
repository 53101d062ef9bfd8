package norrolio.gameconsole.sync.retrival;

/**
 * Where catalog and mission data come from: the bundled assets on the first run, the server
 * afterwards. Each call gives null when the data cannot be had.
 */
public interface SyncDataRetrivalStrategy {
    /**
     * Returns null when the catalog cannot be had, so callers must check.
     */
    public String getCatalogJson(CatalogSize size, int connectionTimeout);

    public String getCategoriesJson(int connectionTimeout);

    public byte[] getImage(String imageUrl, boolean modified, int connectionTimeout);

    public String getMissionsJson(int connectionTimeout);

    public String getResolutionsJson(int connectionTimeout);

    /**
     * The server's clock, not the device's.
     */
    public long getServerCurrentTimestamp();
}
