package norrolio.gameconsole.core.models.messages;

import java.util.UUID;

/**
 * The categories mailslot messages are filed under. A mailslot created with a category as its
 * filter receives only that category's messages, and the filters are stored, so the values must
 * not change.
 */
public class MessageCategories {
	/**
	 * Awards for the user: level-ups, completed missions, unlocked badges, rate-us requests.
	 */
	public static final UUID AWARD_CATEGORY = UUID.fromString("0f3a6c1e-2b7d-4e59-8a43-6d1c9e25b7a0");

	/**
	 * Changes to the console's data model: new and updated missions.
	 */
	public static final UUID DATAMODEL_CATEGORY = UUID.fromString("7b52d8e4-91c3-4f6a-b0d2-3e8f4a6c1d95");
}
