/*
 * Holds one push notification as parsed from JSON by Gson: campaign identity, text, title, icon,
 * the click behaviour (execution) and when it was received. Identity rests on campaignId alone,
 * because equals and hashCode both read only that field, so two messages of the same campaign
 * compare equal and hash alike. isEmpty is the validity check the receivers run before acting on a
 * parsed message.
 */
package com.dalrodex.utils.gcm.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The message object represents data received from Push
 */
public class Message {

    @Expose
    @SerializedName("campaign_id") private String campaignId;

    @Expose
    @SerializedName("campaign_name") private String campaignName;

    @Expose private MessageExecution execution;

    @Expose private String icon;

    @Expose private String message;

    @Expose private String title;

    @Expose
    @SerializedName("received_date") private long receivedDate;

    @Expose private boolean wasHandled;

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }
        if (obj == null || !(obj instanceof Message)) {
            return false;
        }

        Message other = (Message) obj;
        // A null campaignId equals only another null campaignId; title, text, execution and the
        // dates play no part in equality.
        if (campaignId == null ?
                other.campaignId != null : !campaignId.equals(other.campaignId)) {
            return false;
        }

        return true;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getCampaignName() {
        return campaignName;
    }

    public MessageExecution getExecution() {
        return execution;
    }

    public String getIcon() {
        return icon;
    }

    public long getReceivedDate() {
        return receivedDate;
    }

    public String getText() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((campaignId == null) ? 0 : campaignId.hashCode());
        return result;
    }

    public boolean isEmpty() {
        // A message is empty when campaignId or text is null or zero-length, or when execution is
        // null or itself empty; title and icon are not checked.
        return campaignId == null || message == null || execution == null ||
                campaignId.length() == 0 || message.length() == 0 || execution.isEmpty();
    }


    /**
     * receivedDate is the only field with a setter, so it can be stamped after the JSON has been
     * parsed.
     */
    public void setReceivedDate(long receivedDate) {
        this.receivedDate = receivedDate;
    }
}
