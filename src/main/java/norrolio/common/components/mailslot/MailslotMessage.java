package norrolio.common.components.mailslot;

import com.dalrodex.utils.Ln;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Base of every message that travels through a mailslot. A message is stored as UTF-8 JSON:
 * its type id under "type" and its own fields (written by Gson) under "message". A type id is
 * turned back into its class through the types registered with registerMessageType.
 */
public abstract class MailslotMessage {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * Gson writes and reads every non-transient field of the subclass, so each such field must
	 * survive a round trip.
	 */
	private static final Gson GSON = new Gson();

	/**
	 * The type of MailslotIsEmptyMessage. It is kept here, not in that class, so it is set before
	 * the registration below whichever of the two classes is loaded first.
	 */
	static final UUID EMPTY_MESSAGE_TYPE = UUID.fromString("3c0e4b8a-5f4d-4d5e-9a57-0d6a2f1e7b21");

	private static final Map<UUID, Class<? extends MailslotMessage>> sMessageTypes =
			new HashMap<UUID, Class<? extends MailslotMessage>>();

	static {
		// The service itself answers an empty mailslot with this message, so it is always known.
		registerMessageType(EMPTY_MESSAGE_TYPE, MailslotIsEmptyMessage.class);
	}

	/**
	 * The category mailslots filter on.
	 */
	public abstract UUID getCategory();

	/**
	 * The id that maps a stored message back to its class.
	 */
	public abstract UUID getType();

	public static void registerMessageType(UUID type, Class<? extends MailslotMessage> messageClass) {
		// Registration and lookup may run on different threads, so both lock the map.
		synchronized (sMessageTypes) {
			// Registering a type id again replaces the class it maps to.
			sMessageTypes.put(type, messageClass);
		}
	}

	public byte[] serialize() {
		JsonObject envelope = new JsonObject();
		// getType must not return null, or this throws NullPointerException.
		envelope.addProperty("type", getType().toString());
		envelope.add("message", GSON.toJsonTree(this));
		return envelope.toString().getBytes(UTF8);
	}

	/**
	 * Returns null when the data is null or not a message, or when its type was never
	 * registered.
	 */
	public static MailslotMessage deserialize(byte[] data) {
		if (data == null) {
			return null;
		}
		try {
			// Malformed JSON, a non-object, or a missing or non-UUID type all throw
			// RuntimeException and end in the catch below.
			JsonObject envelope = JsonParser.parseString(new String(data, UTF8)).getAsJsonObject();
			UUID type = UUID.fromString(envelope.get("type").getAsString());
			Class<? extends MailslotMessage> messageClass;
			synchronized (sMessageTypes) {
				messageClass = sMessageTypes.get(type);
			}
			if (messageClass == null) {
				Ln.w("MailslotMessage: unknown message type: %s", type);
				return null;
			}
			JsonElement message = envelope.get("message");
			// A missing "message" member makes Gson return null rather than throw.
			return GSON.fromJson(message, messageClass);
		} catch (RuntimeException e) {
			Ln.e(e, "MailslotMessage: cannot deserialize message");
			return null;
		}
	}
}
