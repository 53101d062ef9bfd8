/*
 * An award-category message with a level number, serialized under "level", whose text form is a
 * fixed dialog label.
 */
package norrolio.gameconsole.core.models.messages;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

import norrolio.common.components.mailslot.MailslotMessage;

public class ShowRateUsMessage extends MailslotMessage {
	private final static UUID MESSAGE_TYPE = UUID.fromString("55e74208-8dc8-42cf-884e-cf6d7ad9021f");
	
	@SerializedName("level")
	public int Level;
	
	@Override
	public boolean equals(Object obj) {
		// Any two ShowRateUsMessage objects are equal whatever their Level; null and other types
		// are not.
		if(obj instanceof ShowRateUsMessage){
			return true;
		}
		
		return false;
	}
	
	public static void init(){
		MailslotMessage.registerMessageType(MESSAGE_TYPE, ShowRateUsMessage.class);
	}

	@Override
	public UUID getCategory() {		
		return MessageCategories.AWARD_CATEGORY;
	}

	@Override
	public UUID getType() {		
		return MESSAGE_TYPE;
	}

	@Override
	public String toString() {
		return "Show 'Rate Us!' dialog";
	}	
}
