/*
 * A data-model-category message holding a mission id under the JSON key "mission". It equals
 * another NewMissionMessage only when their ids match.
 */
package norrolio.gameconsole.core.models.messages;

import com.google.gson.annotations.SerializedName;
import com.dalrodex.utils.AndroidUtils;

import java.util.UUID;

import norrolio.common.components.mailslot.MailslotMessage;

public class NewMissionMessage extends MailslotMessage {
	private final static UUID MESSAGE_TYPE = UUID.fromString("bb81eb45-54f7-414e-ac19-ffee59046f9b");
	
	@SerializedName("mission")
	public long MissionId;

	@Override
	public boolean equals(Object obj) {
		// A MissionUpdatedMessage with the same id is not equal, because the instanceof test is on
		// this class.
		if(obj instanceof NewMissionMessage){
			NewMissionMessage msg = (NewMissionMessage)obj;
			return (MissionId == msg.MissionId);
		}
		
		return false;
	}
	
	public static void init(){
		MailslotMessage.registerMessageType(MESSAGE_TYPE, NewMissionMessage.class);
	}

	@Override
	public UUID getCategory() {
		return MessageCategories.DATAMODEL_CATEGORY;
	}

	@Override
	public UUID getType() {
		return MESSAGE_TYPE;
	}

	@Override
	public String toString() {
		// The long id fills %d, so id 7 gives "NewMissionMessage [7]".
		return AndroidUtils.usFormat("NewMissionMessage [%d]", MissionId);
	}	
}
