/*
 * Holds the display state of one app: metadata copied from an Application plus view flags for
 * availability, category label, flipped mode and swipe on init. equals compares the id, these
 * flags, availability, state and the text fields. hasSameContent compares only the metadata.
 * hashCode uses only the id, which equal objects share.
 */
package norrolio.gameconsole.controllers;

import android.net.Uri;

import java.util.Date;

import norrolio.gameconsole.common.StringUtils;
import norrolio.gameconsole.core.models.Application;

public class AppPresentation {
	
    // State
    private long mID;
    private String mName;
    private String mPackageName;
    private Application.State mState;
    private Uri mImage;
    private Boolean mIsFree;
    private String mCaption;
    private Boolean mNew;
    private Date mLastUsed = null;
    private String mDescription;
    /**
     * Display flags default to showing the category label, not flipped and no swipe on init; the
     * constructor leaves them at these defaults.
     */
    private Boolean mShowCategoryLabel = true;
    private Boolean mInFlippedMode = false;
    private Boolean mShowSwipeOnInit = false;
    private Availability mAvailability;

    public AppPresentation(String name, String packageName, long id,
                           Availability availability,
                           Application.State state, Boolean free, Boolean isNew,
                           Date lastUsed, String description) {
        this.mName = name;
        this.mPackageName = packageName;
        mID = id;
        mAvailability = availability;
        mState = state;
        mIsFree = free;
        mNew = isNew;
        mLastUsed = lastUsed;
        mDescription = description;
    }

    /**
     * Availability and state come from the caller, not from the Application, so the presentation's
     * state can differ from a.getState().
     */
    public static AppPresentation fromApplication(Application a, Availability availability, Application.State state) {
        AppPresentation presentation=new AppPresentation(a.getName(), a.getPackage(), a.getID(), availability,
        		                                         state, a.isFree(), a.isNew(), a.getLastUsed(), a.getDescription());
        return presentation;
    }
    
    @Override
    public boolean equals(Object obj) {

        if (obj instanceof AppPresentation) {
            final AppPresentation that = (AppPresentation) obj;
            
            // mIsFree, mNew and mInFlippedMode are not part of this comparison, so two
            // presentations that differ only in those count as equal.
            boolean fieldsEqual = this.getID() == that.getID() && 
                    this.getShowCategoryLabel() == that.getShowCategoryLabel() &&
                    this.getShowSwipeOnInit() == that.getShowSwipeOnInit() &&
                    this.getAvailability() == that.getAvailability() &&
                    StringUtils.isNullOrEquals(this.getCaption(), that.getCaption()) &&
                    StringUtils.isNullOrEquals(this.getDescription(), that.getDescription()) &&
                    StringUtils.isNullOrEquals(this.getImage(), that.getImage()) &&
                    StringUtils.isNullOrEquals(this.getLastUsed(), that.getLastUsed()) &&
                    StringUtils.isNullOrEquals(this.getName(), that.getName()) &&
                    StringUtils.isNullOrEquals(this.getPackageName(), that.getPackageName()) &&
                    this.getState() == that.getState();
            
            return fieldsEqual;
        } 
        
        else {
            return false;
        }
    }

    public Availability getAvailability() {
        return mAvailability;
    }

    public String getCaption() {
        return mCaption;
    }

    public String getDescription() {
        return mDescription;
    }

    public long getID() {
        return mID;
    }

    public Uri getImage() {
        return mImage;
    }

    public Date getLastUsed() {
        return mLastUsed;
    }

    public String getName() {
        return mName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public Boolean getShowCategoryLabel() {
        return mShowCategoryLabel;
    }

    public Boolean getShowSwipeOnInit() {
        return mShowSwipeOnInit;
    }

    public Application.State getState() {
        return mState;
    }

    /**
     * Checks if the metadata of this app (name, id etc) is the same as the metadata of the <b>other</b>
     * {@linkplain AppPresentation}.
     */
    public boolean hasSameContent(AppPresentation other) {
        // Compares only id, free, new, name and description. The Boolean fields are compared by
        // reference, and a null name or description equals only another null.
        return  (mID == other.mID)
                // Booleans
                && (mIsFree == other.mIsFree)
                && (mNew == other.mNew)

                // Strings
                && (mName == null ? other.mName == null : mName.equals(other.mName))
                && (mDescription == null ? other.mDescription == null : mDescription.equals(other.mDescription));
    }

    @Override
    public int hashCode() {
        // Casting the long id keeps its low 32 bits, so ids 1 and 4294967297 both hash to 1. This
        // agrees with equals, which requires equal ids.
        return (int) mID;
    }

    public boolean isFree() {
        return mIsFree;
    }

    public Boolean isInFlippedMode() {
        return mInFlippedMode;
    }

    public Boolean isNew() {
        return mNew;
    }

    public void setDescription(String desc) {
        mDescription = desc;
    }

    public void setFlippedMode(Boolean flippedMode) {
        mInFlippedMode = flippedMode;
    }

    public void setFree(boolean free) {
        mIsFree = free;
    }

    public void setLastUsed(Date lastUsed) {
        mLastUsed = lastUsed;
    }

    public void setNew(Boolean aNew) {
        mNew = aNew;
    }

    public void setState(Application.State state) {
        mState = state;
    }

    public void setShowCategoryLabel(Boolean showCategoryLabel) {
        mShowCategoryLabel = showCategoryLabel;
    }

    public void setShowSwipeOnInit(Boolean showSwipeOnInit) {
        mShowSwipeOnInit = showSwipeOnInit;
    }

    /**
     * Sets the availability. The application state is set through setState.
     */
    public void setAvailability(Availability availability) {
        this.mAvailability = availability;
    }

    public enum Availability {
        Available, Locked
    }

}
