/*
 * Describes one experience level: its name, rank, XP threshold, bonus percentage, icon URI and
 * whether reaching it should show a rate-us prompt. Plain getters and setters hold the values.
 */
package norrolio.gameconsole.core.models;

import com.dalrodex.utils.AndroidUtils;

import java.text.NumberFormat;

/**
 * An experience level
 */
public class ExperienceLevel {

	private String mName;
	private int mRank;
	private int mBonusPercent;
	private int mRequiredExperience;
	private String mIconUri;
	private boolean mShowRateUs = false;
	
	@Override
	public boolean equals(Object obj) {

	    // Equality covers the name, rank, required XP, bonus and the rate-us flag. The icon URI is
	    // ignored, so two levels that differ only in their icon are equal.
	    if ((obj instanceof ExperienceLevel)) {
	        ExperienceLevel other = (ExperienceLevel)obj;
	        return this.getName().equals(other.getName())
	                && this.getRank() == other.getRank() 
	                && this.getRequiredExperience() == other.getRequiredExperience()
                    && this.getBonusPercent() == other.getBonusPercent()
                    && this.isShowRateUs() == other.isShowRateUs()
                ;
	    }
	    return false;
	}
	
	public int getBonusPercent() {
		return mBonusPercent;
	}
	public String getIconUri() {
		return mIconUri;
	}
	public String getName() {
		return mName;
	}
	public int getRank() {
		return mRank;
	}
	public int getRequiredExperience() {
		return mRequiredExperience;
	}
	
	public boolean isShowRateUs() {
        return mShowRateUs;
    }

    public void setBonusPercent(int bonus) {
		this.mBonusPercent = bonus;
	}
	
	public void setIconUri(String uri) {
		this.mIconUri = uri;
	}
	public void setName(String mName) {
		this.mName = mName;
	}
	public void setRank(int rank) {
		this.mRank = rank;
	}
	public void setRequiredExperience(int requiredExperience) {
		this.mRequiredExperience = requiredExperience;
	}
	public void setShowRateUs(boolean rateUs) {
        this.mShowRateUs = rateUs;
    }
	
	@Override
	 public String toString() {
		// XP is formatted with the default locale's number format. In a US locale, a level with a
		// 10 percent bonus and 12500 XP prints "+10% bonus, needs 12,500 XP", because %% yields a
		// literal percent sign.
		return AndroidUtils.usFormat("%s (rank: %d) +%d%% bonus, needs %s XP [rate us: %s]", getName(), getRank(), getBonusPercent(), NumberFormat.getInstance().format(getRequiredExperience()), isShowRateUs() ? "yes" : "no");
	}

}
