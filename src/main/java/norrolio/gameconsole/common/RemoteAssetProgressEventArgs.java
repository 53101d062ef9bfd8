/*
 * Progress event for a remote asset that adds its URL, total size and an optional data string,
 * left null by the three-argument constructor. Equality is inherited and compares progress only,
 * so events for different URLs with the same progress are equal.
 */
package norrolio.gameconsole.common;

public class RemoteAssetProgressEventArgs extends ProgressEventArgs
{
    private float mTotalSize;
    private String mUrl;
    private String mData = null;

    public RemoteAssetProgressEventArgs(String url, int totalProgress, float totalSize)
    {
        super(totalProgress);
        mUrl = url;
        mTotalSize = totalSize;
    }

    public RemoteAssetProgressEventArgs(String url, String data, int totalProgress, float totalSize)
    {
        super(totalProgress);
        mUrl = url;
        mData = data;
        mTotalSize = totalSize;
    }

    public String getData() { return mData; }
    public float getTotalSize()
    {
        return mTotalSize;
    }
    public String getUrl()
    {
        return mUrl;
    }
}
