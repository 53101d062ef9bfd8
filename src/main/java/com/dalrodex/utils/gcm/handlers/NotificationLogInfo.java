/*
 * Builds the log line for a notification event (rejected, displayed or clicked) from a Message
 * plus a package name, event and optional reason supplied by the caller. buildUpon(Message) is the
 * only public way to get a Builder, and it pre-fills icon, campaign, action and destination. The
 * caller then sets package name and event, build() checks every required field, and toString
 * renders the slash-separated line.
 */
package com.dalrodex.utils.gcm.handlers;

import android.text.TextUtils;

import com.dalrodex.utils.gcm.data.Message;
import com.dalrodex.utils.gcm.data.MessageExecution;

public class NotificationLogInfo {

	/**
	 * The format's slots are package name, event and reason, in that order.
	 */
	public static final String INVALID_JSON_MSG = "%s/notification/event=%s/reason=%s";

	private String mPackageName;
	private Event mEvent;
	private Action mAction;
	private String mDestination;
	private String mIconName;
	private Campaign mCampaign;
	private Reason mReason;

	private NotificationLogInfo() { }

	public static class Builder {
		/**
		 * The builder writes straight into this single instance, and build() returns that same
		 * object, so later setter calls still change it.
		 */
		private NotificationLogInfo mNotificationLogInfo = new NotificationLogInfo();

		private Builder() { }

        /**
         * Pre-fills fields from the message but never sets package name or event, so build() fails
         * unless the caller sets both.
         */
        private Builder(Message m) {
            this();
            setIconName(m.getIcon());
            setCampaign(new Campaign(m.getCampaignName(), m.getCampaignId()));
            MessageExecution exec = m.getExecution();
            if (exec != null) {
                // The action is matched case-insensitively. An action outside the three keywords
                // leaves mAction null, which build() then rejects.
                String action = exec.getAction().toLowerCase();
                if (MessageExecution.ACTION_MARKET.equals(action)) {
                    setAction(Action.MARKET);
                } else
                if (MessageExecution.ACTION_LAUNCH.equals(action)) {
                    // The keyword launch maps to LAUNCH, which prints as launch_game in the log
                    // line.
                    setAction(Action.LAUNCH);
                } else
                if (MessageExecution.ACTION_OPEN_URL.equals(action)) {
                    setAction(Action.OPEN_URL);
                }
                setDestionation(exec.getDestination());
            }
        }

		public NotificationLogInfo build() {

			String npe = "Package name == null\n";
			// Each missing field adds its own line, so a single NullPointerException lists all the
			// gaps at once.
			StringBuilder sb = new StringBuilder();

			if (TextUtils.isEmpty(mNotificationLogInfo.mPackageName))
				sb.append(npe);

			npe = "Package action == null\n";
			if (mNotificationLogInfo.mAction == null)
				sb.append(npe);

			npe = "Package event == null\n";
			if (mNotificationLogInfo.mEvent == null)
				sb.append(npe);

			npe = "Package destionation == null\n";
			if (TextUtils.isEmpty(mNotificationLogInfo.mDestination))
				sb.append(npe);

			npe = "Package icon name == null\n";
			if (TextUtils.isEmpty(mNotificationLogInfo.mIconName))
				sb.append(npe);

			npe = "Package campaign == null\n";
			if (mNotificationLogInfo.mCampaign == null || mNotificationLogInfo.mCampaign.isEmpty())
				sb.append(npe);

			// Reason is not checked because it is optional; toString prints it as an empty string
			// when it is null.
			if  (sb.length() > 0)
				throw new NullPointerException(sb.toString());

			return mNotificationLogInfo;
		}

		public Builder setAction(Action action) {
			mNotificationLogInfo.mAction = action;
			return this;
		}

		public Builder setCampaign(Campaign campaign) {
			mNotificationLogInfo.mCampaign = campaign;
			return this;
		}

		public Builder setDestionation(String destionation) {
			mNotificationLogInfo.mDestination = destionation;
			return this;
		}

		public Builder setEvent(Event event) {
			mNotificationLogInfo.mEvent = event;
			return this;
		}

		public Builder setIconName(String iconName) {
			mNotificationLogInfo.mIconName = iconName;
			return this;
		}

		public Builder setPackageName(String packageName) {
			mNotificationLogInfo.mPackageName = packageName;
			return this;
		}

		public Builder setReason(Reason reason) {
			mNotificationLogInfo.mReason = reason;
			return this;
		}
	}

	public static class Campaign {

		public String mID;
		public String mName;

		/**
		 * Arguments come name first, then id, which is the reverse of the field order.
		 */
		public Campaign(String name, String id) {
			this.mName = name;
			this.mID = id;
		}

		/**
		 * Both name and id are needed; if either is null or empty, the campaign counts as empty.
		 */
		public boolean isEmpty() {
			return TextUtils.isEmpty(mName) || TextUtils.isEmpty(mID);
		}
	}

	public static NotificationLogInfo.Builder buildUpon(Message message) {
		return new NotificationLogInfo.Builder(message);
	}

	public enum Event {
		REJECTED("rejected"),
		DISPLAYED("displayed"),
		CLICKED("clicked");
        private String mName;
        private Event(String name) {
			mName = name;
		}
        /**
         * Prints the lower-case wire name rather than the constant name, which the log line
         * depends on.
         */
        @Override public String toString() { return mName; }
	}

	public enum Action {
		MARKET("market"),
		LAUNCH("launch_game"),
		OPEN_URL("open_url");

        private String mName;

		private Action(String actionName) {
			this.mName = actionName;
		}

		@Override
		public  String toString(){ return mName; }
	}

	public enum Reason {

		/**
		 * user has installed the application
		 */
		APP_INSTALLED("app_installed"),

		/**
		 * user has not installed the application
		 */
		APP_MISSING("app_missing"),

		/**
		 * was rejected because the minimum delay in hours since activation has not passed yet
		 */
		MIN_DELAY_FROM_ACTIVATION("min_delay_from_activation"),

		/**
		 * was rejected because the delay in hours since the last displayed notification has not passed yet
		 */
		MIN_DELAY_FROM_NOTIFICATION("min_delay_from_notification"),

		/**
		 * the same message was received twice
		 */
		DUPLICATE("duplicate"),

		/**
		 * Some json property is wrong
		 */
		INVALID_JSON("invalid_json");

		private String mName;
		private Reason(String name) {
			this.mName = name;
		}
		@Override
		public String toString() { return mName; }
	}

	@Override
    public String toString() {
		// Relies on build() having ensured mCampaign is non-null. Example: package com.app, event
		// DISPLAYED, action MARKET, destination com.x, icon ic, campaign Spring with id 42 and no
		// reason give
		// com.app/notification/event=displayed/action=market/destination=com.x/icon=ic/campaign_name=Spring/campaign_id=42/reason=
		return String.format("%s/notification/event=%s/action=%s/destination=%s/icon=%s/campaign_name=%s/campaign_id=%s/reason=%s",
				mPackageName, mEvent, mAction, mDestination, mIconName, mCampaign.mName, mCampaign.mID,
				mReason == null ? "" : mReason);
	}
}
