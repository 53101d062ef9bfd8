/*
 * Models a mission tied to a game and a badge, with descriptions shown before and after
 * completion, coin and XP rewards, award dialog texts, an icon, and completion, deprecation and
 * sort state. The hash comes from the Entity ID alone, while equals also compares nearly every
 * field, so two copies of a mission compare equal only once their content matches. copyFrom brings
 * one instance up to date from another, including the ID.
 */
package norrolio.gameconsole.core.models;

import com.dalrodex.utils.AndroidUtils;

import java.util.Date;

import norrolio.gameconsole.common.StringUtils;

/**
 * A mission.
 */
public class Mission extends Entity {

    private String mGameId;
    private String mBadgeId;
    private String mBeforeDesc;
    private String mAfterDesc;
    private int mCoins;
    private int mXp;
    private Date mCreationDate;
    /**
     * Icon bytes held in memory. getTransientIcon and setIcon read and write them, and neither
     * equals nor the hash looks at them.
     */
    private byte[] mIcon;
    private boolean mCompleted;
    private boolean mDeprecated;
	private int mSortOrder;
	private String mTitle;
    private String mAwardDialogTitle;
    private String mAwardDialogSubtitle;
    private String mAwardDialogDescription;
    /**
     * Read and written only through its own accessors; equals and copyFrom both leave it out.
     */
    private boolean mIsClientNeeedToUpdateImages;

    @Override
    public boolean equals(Object obj) {
        // Strings and the creation date go through StringUtils.nullOrEquals, while the ID, XP,
        // coins, flags and sort order compare directly. The icon and the image-update flag are not
        // compared.
        if ((obj instanceof Mission)) {
            Mission other = (Mission)obj;
            return (this.getID() == other.getID())
                    &&
                  StringUtils.nullOrEquals(this.getGameId(), other.getGameId())
                    &&
                  StringUtils.nullOrEquals(this.getBadgeId(), other.getBadgeId())
                    &&
                  StringUtils.nullOrEquals(this.getBeforeDesc(), other.getBeforeDesc())
                    &&
                  StringUtils.nullOrEquals(this.getAfterDesc(), other.getAfterDesc())
                    &&
                   this.getXp() == other.getXp()
                    &&
                   this.getCoins() == other.getCoins()
                    &&
                   StringUtils.nullOrEquals(this.getCreationDate(), other.getCreationDate())
                    &&
                   this.isCompleted() == other.isCompleted()
                    &&
                   this.isDeprecated() == other.isDeprecated()
                    &&
                   this.getSortOrder() == other.getSortOrder()
                    &&
                   StringUtils.nullOrEquals(this.getTitle(), other.getTitle())
                    &&
                   StringUtils.nullOrEquals(this.getAwardDialogTitle(), other.getAwardDialogTitle())
                    &&
                   StringUtils.nullOrEquals(this.getAwardDialogSubtitle(), other.getAwardDialogSubtitle())
                    &&
                   StringUtils.nullOrEquals(this.getAwardDialogDescription(), other.getAwardDialogDescription())
                    ;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // The hash is derived only from the ID. Because equals requires matching IDs, equal
        // missions always hash alike, even after their other fields change.
        long id = getID();
        return (int) (id & 0xFFFFFFFF | id >> 32);
    }

    /**
     * Copy the properties of the mission provided
     */
    public void copyFrom(Mission mission) {
        // The ID is copied first, so the target takes on the source's identity. Every other field
        // follows except the image-update flag.
        this.setID(mission.getID());
        this.setGameId(mission.getGameId());
        this.setBadgeId(mission.getBadgeId());
        this.setBeforeDesc(mission.getBeforeDesc());
        this.setAfterDesc(mission.getAfterDesc());
        this.setXp(mission.getXp());
        this.setCoins(mission.getCoins());
        this.setCreationDate(mission.getCreationDate());
        // The icon array and the creation Date are assigned, not cloned, so both missions share
        // them afterwards.
        this.setIcon(mission.getTransientIcon());
        this.setCompleted(mission.isCompleted());
        this.setDeprecated(mission.isDeprecated());
        this.setSortOrder(mission.getSortOrder());
        this.setAwardDialogTitle(mission.getAwardDialogTitle());
        this.setAwardDialogSubtitle(mission.getAwardDialogSubtitle());
        this.setAwardDialogDescription(mission.getAwardDialogDescription());
        this.setTitle(mission.getTitle());
    }

    public String getAfterDesc() {
        return mAfterDesc;
    }

    public String getAwardDialogDescription() {
        return mAwardDialogDescription;
    }

    public String getAwardDialogSubtitle() {
        return mAwardDialogSubtitle;
    }

    public String getAwardDialogTitle() {
        return mAwardDialogTitle;
    }

    public String getBadgeId() {
        return mBadgeId;
    }
    public String getBeforeDesc() {
        return mBeforeDesc;
    }
    public int getCoins() {
        return mCoins;
    }
    public Date getCreationDate() {
        return mCreationDate;
    }
    public String getGameId() {
        return mGameId;
    }
    public boolean getIsClientNeeedToUpdateImages() {
        return mIsClientNeeedToUpdateImages;
    }
    public int getSortOrder() {
        return mSortOrder;
    }
    public String getTitle() {
        return mTitle;
    }
    public byte[] getTransientIcon() {
        return mIcon;
    }
    public int getXp() {
        return mXp;
    }

    public boolean isCompleted() {
        return mCompleted;
    }

    public boolean isDeprecated() {
        return mDeprecated;
    }

    public void setAfterDesc(String afterDesc) {
        this.mAfterDesc = afterDesc;
    }

    public void setAwardDialogDescription(String awardDialogDescription) {
        this.mAwardDialogDescription = awardDialogDescription;
    }

    public void setAwardDialogSubtitle(String awardDialogSubtitle) {
        this.mAwardDialogSubtitle = awardDialogSubtitle;
    }

    public void setAwardDialogTitle(String awardDialogTitle) {
        this.mAwardDialogTitle = awardDialogTitle;
    }
    public void setBadgeId(String badgeId) {
        this.mBadgeId = badgeId;
    }
    public void setBeforeDesc(String beforeDesc) {
        this.mBeforeDesc = beforeDesc;
    }
    public void setCoins(int coins) {
        this.mCoins = coins;
    }
    public void setCompleted(boolean completed) {
        this.mCompleted = completed;
    }
    public void setCreationDate(Date creationDate) {
        this.mCreationDate = creationDate;
    }
    public void setDeprecated(boolean isDeprecated) {
        this.mDeprecated = isDeprecated;
    }
    public void setGameId(String gameId) {
        this.mGameId = gameId;
    }

    public void setIcon(byte[] icon) {
        this.mIcon = icon;
    }
    public void setIsClientNeeedToUpdateImages(boolean isClientNeeedToUpdateImages) {
        this.mIsClientNeeedToUpdateImages = isClientNeeedToUpdateImages;
    }
    public void setSortOrder(int SortOrder) {
        this.mSortOrder = SortOrder;
    }
    public void setTitle(String title) {
        this.mTitle = title;
    }
    public void setXp(int xp) {
        this.mXp = xp;
    }

    public String toString() {
        // For example, a completed mission titled Gold Rush with ID 42 prints as "Mission: Gold
        // Rush, completed: true; 42".
        return AndroidUtils.usFormat("Mission: %s, completed: %s; %d", getTitle(), Boolean.toString(this.isCompleted()), getID());
    }
}
