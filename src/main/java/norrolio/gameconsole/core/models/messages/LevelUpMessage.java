/*
 * An award-category message describing a level change from FromLevel to ToLevel, along with the
 * new bonus percent. Its equals and toString look only at those three values, not at the
 * triggering mission id.
 */
package norrolio.gameconsole.core.models.messages;

import com.google.gson.annotations.SerializedName;
import com.dalrodex.utils.AndroidUtils;

import java.util.UUID;

import norrolio.common.components.mailslot.MailslotMessage;

public class LevelUpMessage extends MailslotMessage {
	private static final UUID MESSAGE_TYPE = UUID.fromString("bd42f493-124b-4770-9c13-ec775cfc30df");

	@SerializedName("from")
	public int FromLevel;
	
	@SerializedName("to")
	public int ToLevel;
	
	@SerializedName("bonus")
	public int NewBonusPercent;
	
	public long MissionIdThatTriggeredLevelUp;
	
	@Override
	public String toString() {
		// %% prints a literal percent sign. For example, FromLevel 2, ToLevel 3 and bonus 15 give
		// "Level-up from 2 to 3 with bonus: 15%".
		return AndroidUtils.usFormat("Level-up from %d to %d with bonus: %d%%", 
				FromLevel, ToLevel, NewBonusPercent);		
	}

	@Override
	public boolean equals(Object obj) {
		// Null and other types fail the instanceof test and so are unequal.
		if(obj instanceof LevelUpMessage){
			LevelUpMessage msg = (LevelUpMessage)obj;
			return (FromLevel == msg.FromLevel) && (ToLevel == msg.ToLevel) && 
				   (NewBonusPercent == msg.NewBonusPercent);
		}
		
		return false;
		
	}	
	
	public static void init(){
		MailslotMessage.registerMessageType(MESSAGE_TYPE, LevelUpMessage.class);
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
