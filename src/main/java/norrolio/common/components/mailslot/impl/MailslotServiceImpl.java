/*
 * Turns mailslot operations into explicit intents for MailslotIntentService. Each method sets
 * MAILSLOT_ACTION, a command extra and its arguments, then calls startService, so every operation
 * runs later on the service's worker and returns before that work is done. Dequeue results come
 * back through the caller's ResultReceiver, and the extract methods turn the reply Bundle back
 * into MailslotMessage objects. getIntentFilter matches the broadcast the service sends after each
 * enqueue.
 */
package norrolio.common.components.mailslot.impl;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import java.util.ArrayList;
import java.util.UUID;

import norrolio.common.components.mailslot.MailslotMessage;
import norrolio.common.components.mailslot.MailslotService;

public class MailslotServiceImpl implements MailslotService {

    /**
     * Context used to start the service for every call.
     */
    protected Context mContext;

    @Inject
    public MailslotServiceImpl(Context context) {
        this.mContext = context;
    }

    /**
     * The UUID filter travels as its string form in the category extra, and the service later
     * compares it with each enqueued message's category string. A null filter omits the extra and
     * creates an unfiltered mailslot.
     */
    @Override
    public void createMailslot(final String mailslotName, final UUID filter) {

        Intent mailnotIntent = new Intent();
        mailnotIntent.setClass(mContext, MailslotIntentService.class);
        mailnotIntent.setAction(MailslotIntentService.MAILSLOT_ACTION);

        mailnotIntent.putExtra(MailslotIntentService.COMMAND_EXTRA, MailslotIntentService.CREATE_MAILSLOT_COMMAND);
        mailnotIntent.putExtra(MailslotIntentService.MAILSLOT_EXTRA, mailslotName);

        if (filter != null) {
            mailnotIntent.putExtra(MailslotIntentService.CATEGORY_EXTRA, filter.toString());
        }

        mContext.startService(mailnotIntent);
    }

    @Override
    public void deleteMailslot(final String mailslotName) {

        Intent mailnotIntent = new Intent();
        mailnotIntent.setClass(mContext, MailslotIntentService.class);
        mailnotIntent.setAction(MailslotIntentService.MAILSLOT_ACTION);

        mailnotIntent.putExtra(MailslotIntentService.COMMAND_EXTRA, MailslotIntentService.DELETE_MAILSLOT_COMMAND);
        mailnotIntent.putExtra(MailslotIntentService.MAILSLOT_EXTRA, mailslotName);

        mContext.startService(mailnotIntent);
    }

    /**
     * A non-null filter limits the dequeue to that category. Without a receiver the service still
     * removes the oldest matching message but sends it nowhere.
     */
    @Override
    public void dequeue(final String mailslot, final UUID filter, ResultReceiver receiver) {

        Intent mailnotIntent = new Intent();
        mailnotIntent.setClass(mContext, MailslotIntentService.class);
        mailnotIntent.setAction(MailslotIntentService.MAILSLOT_ACTION);

        mailnotIntent.putExtra(MailslotIntentService.COMMAND_EXTRA, MailslotIntentService.DEQUEUE_COMMAND);
        mailnotIntent.putExtra(MailslotIntentService.MAILSLOT_EXTRA, mailslot);

        if (filter != null) {
            mailnotIntent.putExtra(MailslotIntentService.CATEGORY_EXTRA, filter.toString());
        }

        if (receiver != null) {
            mailnotIntent.putExtra(MailslotIntentService.MAILSLOT_RECEIVER_EXTRA, receiver);
        }

        mContext.startService(mailnotIntent);
    }

    /**
     * Same as dequeue, but the reply uses code 1 and carries every matching message as a list,
     * oldest first.
     */
    @Override
    public void dequeueAll(final String mailslot, final UUID filter, ResultReceiver receiver) {
        Intent mailnotIntent = new Intent();
        mailnotIntent.setClass(mContext, MailslotIntentService.class);
        mailnotIntent.setAction(MailslotIntentService.MAILSLOT_ACTION);

        mailnotIntent.putExtra(MailslotIntentService.COMMAND_EXTRA, MailslotIntentService.DEQUEUE_ALL_COMMAND);
        mailnotIntent.putExtra(MailslotIntentService.MAILSLOT_EXTRA, mailslot);

        if (filter != null) {
            mailnotIntent.putExtra(MailslotIntentService.CATEGORY_EXTRA, filter.toString());
        }

        if (receiver != null) {
            mailnotIntent.putExtra(MailslotIntentService.MAILSLOT_RECEIVER_EXTRA, receiver);
        }

        mContext.startService(mailnotIntent);
    }

    /**
     * No mailslot name is sent: the service copies the message into every mailslot whose filter
     * matches the category, or which has no filter. A null message throws before any intent is
     * built.
     */
    @Override
    public void enqueue(final MailslotMessage message) {

        if (message == null)
            throw new IllegalArgumentException("message cannot be null");

        Intent mailnotIntent = new Intent();
        mailnotIntent.setClass(mContext, MailslotIntentService.class);
        mailnotIntent.setAction(MailslotIntentService.MAILSLOT_ACTION);

        // The guard skips the class-name lookup when debug logging is off.
        if (Ln.isDebugEnabled()) {
            Ln.d("MailslotService: enqueue (%s)", message.getClass().getSimpleName());
        }
        mailnotIntent.putExtra(MailslotIntentService.COMMAND_EXTRA, MailslotIntentService.ENQUEUE_COMMAND);
        mailnotIntent.putExtra(MailslotIntentService.CATEGORY_EXTRA, message.getCategory().toString());
        mailnotIntent.putExtra(MailslotIntentService.MESSAGE_EXTRA, message.serialize());
        mContext.startService(mailnotIntent);
    }

    /**
     * Reads the byte array from a code 0 reply; for an empty mailslot these bytes are a serialized
     * MailslotIsEmptyMessage rather than a queued message.
     */
    @Override
    public MailslotMessage extractBundledMessage(Bundle data) {
        byte[] msg = data.getByteArray(MailslotIntentService.MESSAGE_EXTRA);
        return MailslotMessage.deserialize(msg);
    }

    /**
     * Reads the list from a code 1 reply, keeping its order. Entries that deserialize to null are
     * logged and dropped, so the result can be shorter than the list that was sent.
     */
    @Override
    public ArrayList<MailslotMessage> extractBundledMessagesList(Bundle data) {
        ArrayList<byte[]> messages = (ArrayList<byte[]>) data.getSerializable(MailslotIntentService.MESSAGES_LIST_EXTRA);
        ArrayList<MailslotMessage> mailslotMessages = new ArrayList<MailslotMessage>();
        for (byte[] msg :  messages) {
            MailslotMessage deserialized = MailslotMessage.deserialize(msg);
            if (deserialized != null) {
                mailslotMessages.add(deserialized);
            } else {
                Ln.e("Deserialized message is null!, byte[] msg == null ? %b", msg == null);
            }
        }

        return mailslotMessages;
    }

    /**
     * Matches the action and DEFAULT category that the service sets on its enqueue broadcast, so a
     * receiver registered with this filter hears each enqueue and can then request a dequeue.
     */
    @Override
    public IntentFilter getIntentFilter() {
        IntentFilter messageEnqueuedFilter = new IntentFilter(
                MailslotIntentService.MAILSLOT_MESSAGES_ENQUEUED_NOTIFICATION);
        messageEnqueuedFilter.addCategory(Intent.CATEGORY_DEFAULT);
        return messageEnqueuedFilter;
    }
}
