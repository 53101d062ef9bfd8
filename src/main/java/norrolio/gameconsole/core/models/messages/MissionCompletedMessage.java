/*
 * An award-category message recording a completed mission id with the bonus percent and current
 * level. Gson maps these fields to the keys "mission", "bonus" and "level".
 */
package norrolio.gameconsole.core.models.messages;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

import norrolio.common.components.mailslot.MailslotMessage;

public class MissionCompletedMessage extends MailslotMessage {
	private final static UUID MESSAGE_TYPE = UUID.fromString("5eb51b1b-f5b5-4818-80a2-8ab08afc4c71");
	
	@SerializedName("mission")
	public long MissionId;
	
	@SerializedName("bonus")
	public int BonusPercent;
	
	@SerializedName("level")
	public int CurrentLevel;
	
	@Override
	public boolean equals(Object obj) {
		// Two messages are equal only when the mission id, bonus and level all match. Null or any
		// other type gives false.
		if(obj instanceof MissionCompletedMessage){
			MissionCompletedMessage msg = (MissionCompletedMessage)obj;
			return (MissionId == msg.MissionId) && (BonusPercent == msg.BonusPercent) &&
				   (CurrentLevel == msg.CurrentLevel);
		}
		
		return false;
	}
	
	/**
	 * Pairs MESSAGE_TYPE with this class through MailslotMessage.registerMessageType.
	 */
	public static void init(){
		MailslotMessage.registerMessageType(MESSAGE_TYPE, MissionCompletedMessage.class);
	}
	
	@Override
	public UUID getCategory() {
		return MessageCategories.AWARD_CATEGORY;
	}

	@Override
	public UUID getType() {		
		return MESSAGE_TYPE;
	}	
}
