/*
 * An award-category mailslot message carrying a game and a badge as strings, which Gson reads and
 * writes under the keys "game" and "badge".
 */
package norrolio.gameconsole.core.models.messages;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

import norrolio.common.components.mailslot.MailslotMessage;

public class BadgeUnlockedMessage extends MailslotMessage {
	public final static UUID MESSAGE_TYPE = UUID.fromString("886b226b-d959-4ab4-96f4-d91a1752b115");	
	
	@SerializedName("game")
	public String Game;
	
	@SerializedName("badge")
	public String Badge;
    
	/**
	 * Passes MESSAGE_TYPE and this class to MailslotMessage.registerMessageType; getType reports
	 * the same id for every instance.
	 */
	public static void init(){
		MailslotMessage.registerMessageType(MESSAGE_TYPE, BadgeUnlockedMessage.class);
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
