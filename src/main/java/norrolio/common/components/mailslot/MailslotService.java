package norrolio.common.components.mailslot;

import android.content.IntentFilter;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Persistent message queues ("mailslots") kept by MailslotIntentService. A mailslot with a filter
 * receives only the messages of that category; dequeued messages come back through the given
 * ResultReceiver.
 */
public interface MailslotService {
	/**
	 * A null filter makes a mailslot with no category filter; the FILTER column allows null.
	 */
	public void createMailslot(String mailslotName, UUID filter);

	public void deleteMailslot(String mailslotName);

	public void dequeue(String mailslot, UUID filter, ResultReceiver receiver);

	public void dequeueAll(String mailslot, UUID filter, ResultReceiver receiver);

	/**
	 * The message's type must be registered, or it comes back as null when dequeued.
	 */
	public void enqueue(MailslotMessage message);

	public MailslotMessage extractBundledMessage(Bundle data);

	public ArrayList<MailslotMessage> extractBundledMessagesList(Bundle data);

	public IntentFilter getIntentFilter();
}
