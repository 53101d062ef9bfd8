package norrolio.common.components.mailslot;

import java.util.UUID;

/**
 * What a dequeue answers when the mailslot holds no message. It belongs to no category.
 */
public class MailslotIsEmptyMessage extends MailslotMessage {
	/**
	 * No fields, so Gson writes its message part as an empty JSON object.
	 */
	public MailslotIsEmptyMessage() {
	}

	@Override
	public UUID getCategory() {
		return null;
	}

	@Override
	public UUID getType() {
		return EMPTY_MESSAGE_TYPE;
	}
}
