/*
 * A data-model-category message naming one mission id under the JSON key "mission". Equality and
 * the text form both depend only on that id.
 */
package norrolio.gameconsole.core.models.messages;

import com.google.gson.annotations.SerializedName;
import com.dalrodex.utils.AndroidUtils;

import java.util.UUID;

import norrolio.common.components.mailslot.MailslotMessage;

public class MissionUpdatedMessage extends MailslotMessage {
	private final static UUID MESSAGE_TYPE = UUID.fromString("9687e97e-0994-4aec-932c-5548c7f65d77");
	
	@SerializedName("mission")
	public long MissionId;

	@Override
	public boolean equals(Object obj) {
		// A NewMissionMessage with the same id is not equal, because the type test is on this
		// class alone.
		if(obj instanceof MissionUpdatedMessage){
			MissionUpdatedMessage msg = (MissionUpdatedMessage)obj;
			return (MissionId == msg.MissionId);
		}
		
		return false;
	}
	
	public static void init(){
		MailslotMessage.registerMessageType(MESSAGE_TYPE, MissionUpdatedMessage.class);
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
		// The long id fills %d, so id 42 prints as "MissionUpdatedMessage [42]".
		return AndroidUtils.usFormat("MissionUpdatedMessage [%d]", MissionId);
	}	
}
