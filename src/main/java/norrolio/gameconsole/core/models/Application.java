/*
 * Holds one application entry for the console: its name, package, install state, APK location,
 * thumbnail, flags, category sort orders and last-use time. Identity rests on the external ID
 * alone, which both equals and hashCode use; the numeric ID inherited from Entity plays no part in
 * it. Sort order is kept twice, once globally and once per category in a map from category name to
 * position, so lists can be ordered either way.
 */
package norrolio.gameconsole.core.models;

import android.net.Uri;

import com.dalrodex.utils.AndroidUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Application extends Entity {

    public enum State
    {
        Installed,
        Downloaded,
        Remote;
    }
	private Uri mAPKPath = null;
    private String mName, mPackage;
    /**
     * A new entry starts out Downloaded, with a null APK path, an empty thumbnail URI, an empty
     * description and external ID, and the construction time as its last use.
     */
    private State mState = State.Downloaded;
    private Uri mThumbnailUrl = Uri.EMPTY;
    byte[] mThumbnailData; // transient thumbnail content
    private boolean mFree = false;
    private boolean mViewable = true;
    private boolean mNew = false;
    private Map<String, Integer> mCategories = new HashMap<String, Integer>(); // Category->Sort order
    private Date mLastUsed = new java.util.Date();
    private String mDescription = "";
    private String mExternalId = "";
    private int mSortOrder;

    /**
     * Copies every field except the Entity ID by plain assignment, so the category map, the
     * thumbnail bytes and the last-used Date become shared with other. A later setCategory on
     * either object shows in both.
     */
    public void CopyFrom(Application other) {
        mAPKPath = other.mAPKPath;
        mName = other.mName;
        mPackage = other.mPackage;
        mState = other.mState;
        mThumbnailData = other.mThumbnailData;
        mFree = other.mFree;
        mNew = other.mNew;
        mViewable = other.mViewable;
        mCategories = other.mCategories;
        mThumbnailUrl = other.mThumbnailUrl;
        mLastUsed = other.mLastUsed;
        mDescription = other.mDescription;
        mExternalId = other.mExternalId;
        mSortOrder = other.mSortOrder;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Application)) {
            return false;
        }

        Application other = (Application)obj;
        // Two applications with the same external ID are equal even if their names, states or
        // numeric IDs differ; hashCode uses the same key, so hashed collections stay consistent.
        return this.getExternalId().equals(other.getExternalId());
    }

    @Override
    public int hashCode() {
        return getExternalId().hashCode();
    }

	public Uri getAPKPath() {
		return mAPKPath;
	}

    public Map<String, Integer> getCategories() {
        return mCategories;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getExternalId() {
        return mExternalId;
    }

    public Date getLastUsed() {
        return mLastUsed;
    }

	public String getName() {
		return mName;
	}

	public String getPackage() {
		return mPackage;
	}

    /**
     * The sort order among all applications
     */
    public int getSortOrder() {
        return mSortOrder;
    }

    /**
     * Get the sort order for this application within the category specified
     * @param category The category name
     * @return The sort order, or Integer.MAX_VALUE if the category is unknown
     */
    public int getSortOrder(String category) {
        // Callers sorting in ascending order therefore see entries from outside the category after
        // the ranked ones.
        if (mCategories.containsKey(category)) {
            return mCategories.get(category);
        }

        return Integer.MAX_VALUE;
    }

    public State getState() {
		return mState;
	}

    public Uri getThumbnailUrl() {
        return mThumbnailUrl;
    }

    public byte[] getTransientThumbnail() {
        return mThumbnailData;
    }

    public boolean isFree() {
        return mFree;
    }

    public Boolean isLocal() {
		// Only a null path counts as not local. setAPKPath(String) with null stores Uri.EMPTY, so
		// such an entry reports itself as local.
		return mAPKPath != null;
	}

    public boolean isMarketApp() {
        // True only for Uri.EMPTY. A fresh entry with a null path gives false here and false from
        // isLocal, while setAPKPath((String) null) makes both true.
        return Uri.EMPTY.equals(this.getAPKPath());
    }

    public Boolean isNew() {
        return mNew;
    }

    public boolean isViewable() {
        return mViewable;
    }

    public void setAPKPath(Uri apk) {
        mAPKPath = apk;
    }

    public void setAPKPath(String apk) {
        // Null maps to Uri.EMPTY rather than to null, which marks the entry as a market app.
        setAPKPath((apk != null) ? Uri.parse(apk) : Uri.EMPTY);
    }

    public void setCategories(Map<String, Integer> categories) {
        mCategories = categories;
    }

    public void setCategory(String category, int sortOrder) {
        mCategories.put(category, sortOrder);
    }

    public void setDescription(String desc) {
        mDescription = desc;
    }

    public void setExternalId(String id) {
        mExternalId = id;
    }

	public void setFree(boolean value) {
        mFree = value;
    }

    public void setLastUsed(Date lastUsed) {
        mLastUsed = lastUsed;
    }

    public void setName(String name) {
		mName = name;
	}

    public void setNew(Boolean value) {
        mNew = value;
    }

    public void setPackage(String packagE) {
		mPackage = packagE;
	}

    /**
     * The sort order among all applications
     */
    public void setSortOrder(int sortOrder) {
        mSortOrder = sortOrder;
    }

	public void setState(State status) {
		mState = status;
	}

    public void setThumbnail(byte[] transientThumbnail) {
        mThumbnailData = transientThumbnail;
    }

    public void setThumbnailUrl(Uri uri) {
        mThumbnailUrl = uri;
    }

    public void setThumbnailUrl(String uri) {
        mThumbnailUrl = Uri.parse(uri);
    }

    public void setViewable(boolean value) {
        mViewable = value;
    }

	public String toString() {
		return AndroidUtils.usFormat("Application: %s; %d", mName, getID());
	}
}
